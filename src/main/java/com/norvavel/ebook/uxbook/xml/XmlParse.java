/*
 * Builds query URLs for a family of server JSP endpoints, fetches each response through
 * HttpConnector, and pulls selected tags into an Xml object that is then turned into Book or
 * Chapter results. Every public parse method first sets the url field and then calls getXmlObject.
 * getXmlObject reads that url and replaces the xml field, setting istimeout when nothing usable
 * came back. A converter such as initBookVec, initChapterVect, initBookContent or setCurrBook then
 * reads xml. Because url and xml are per-instance fields overwritten by each request, calls on one
 * instance must not overlap. The static U and para are rebuilt by every constructor and shared by
 * all instances.
 */
package com.norvavel.ebook.uxbook.xml;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.data.Chapter;
import com.norvavel.ebook.uxbook.data.Node;
import com.norvavel.ebook.uxbook.data.Xml;
import com.norvavel.ebook.uxbook.utility.GlobeState;
import com.norvavel.ebook.uxbook.utility.HttpConnector;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instance methods pair up as request then conversion; the converters only read what the most
 * recent getXmlObject left in xml.
 */
public class XmlParse {
    String tag = "XmlParse";
    public String url;
    public Xml xml;
    /**
     * Device model token sent as part of the u parameter, chosen by the constructor from
     * Build.MODEL.
     */
    public static String U;
    /**
     * Shared query prefix that ends in "wid=", so callers append getImei() right after it to give
     * wid its value.
     */
    public static String para;
    public static String strURL;
    public static String baseurl = "https://reader.example/ebook/client_ui/widget/";
    public String versionName;
    /**
     * Cached by versionName(); it keeps the last successful package lookup.
     */
    PackageInfo info;

    /**
     * Possible results of getOperatorType besides -1.
     */
    public static final int CMCC = 1;
    public static final int CT = 2;
    public static final int UM = 4;

    /**
     * Page number sent by parseDirlist; it starts at 1 and nothing in this class advances it.
     */
    public int dirlistPage = 1;

    Context ctx;

    /**
     * Each new instance overwrites the static U and para, so the last constructed instance decides
     * them for everyone.
     */
    public XmlParse(Context ctx) {
        this.ctx = ctx;
        // Model names are compared lowercased by substring, and the first match in this chain
        // wins. For example, a model "GT-S5830" reaches the "s5830" test and yields "S5830".
        // Models matching nothing get "unknown".
        if (android.os.Build.MODEL.toLowerCase().contains("i909".toLowerCase())) {
            U = "I909";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "i559".toLowerCase())) {
            U = "I559";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "i579".toLowerCase())) {
            U = "I579";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "i569".toLowerCase())) {
            U = "I569";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "i809".toLowerCase())) {
            U = "I809";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "i9088".toLowerCase())) {
            U = "I9088";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "i5508".toLowerCase())) {
            U = "I5508";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "s5830".toLowerCase())) {
            U = "S5830";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "w899".toLowerCase())) {
            U = "W899";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "s5570".toLowerCase())) {
            U = "S5570";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "i9003".toLowerCase())) {
            U = "I9003";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "s5670".toLowerCase())) {
            U = "S5670";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "s5660".toLowerCase())) {
            U = "S5660";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "p1000".toLowerCase())) {
            U = "P1000";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "gt-i9008l".toLowerCase())) {
            U = "GT-I9008L";
        } else if (android.os.Build.MODEL.toLowerCase().contains(
                "i9000".toLowerCase())) {
            U = "I9000";
        } else
            U = "unknown";
        // With U = "I909", URLEncoder.encode("|") gives "%7C", so para becomes
        // "c=583&u=I909%7C8&wid=".
        para = "c=" + "583" + "&u=" + U + URLEncoder.encode("|")
                + 8 + "&" + "wid=";
    }

    /**
     * Does not look at istimeout, so after a failed fetch it returns whatever a fresh Xml holds in
     * content.
     */
    public String parseHelp() {
        url = baseurl + "help.jsp";
        getXmlObject();
        return xml.content;
    }

    /**
     * Each argument acts as an include flag: a non-null value means the parameter is added. When
     * both c and u are given they are replaced by the fixed c value and U plus "%7C8". A non-null
     * wid or userid is replaced by the IMEI. The if-chain then picks the matching string. For
     * example, (null, null, null, 1) gives "&userid=<imei>", and (1, 1, 1, null) gives
     * "&c=583&u=I909%7C8&wid=<imei>". Combinations not listed, such as c with wid alone, give "".
     */
    public String addArgument(Object c, Object u, Object wid, Object userid) {
        String resstr = "";
        if (c != null && u != null) {
            c = "583";
            u = U + URLEncoder.encode("|") + 8;
        }
        // If getImei() returns null, the flag turns back into null at this point. (null, null,
        // null, 1) then falls through to "".
        if (wid != null)
            wid = getImei();
        if (userid != null)
            userid = getImei();

        // A c passed without u is not replaced, so it is appended exactly as the caller gave it.
        if (c != null && u != null && wid != null && userid != null) {
            resstr = "&c=" + c + "&u=" + u + "&wid=" + wid + "&userid=" + userid;
        } else if (c == null && u == null && wid == null && userid == null) {
            resstr = "";
        } else if (c != null && u == null && wid == null && userid == null) {
            resstr = "&c=" + c;
        } else if (c != null && u != null && wid == null && userid == null) {
            resstr = "&c=" + c + "&u=" + u;
        } else if (c != null && u != null && wid != null && userid == null) {
            resstr = "&c=" + c + "&u=" + u + "&wid=" + wid;
        } else if (c != null && u != null && wid == null && userid != null) {
            resstr = "&c=" + c + "&u=" + u + "&userid=" + userid;
        } else if (c == null && u == null && wid == null && userid != null) {
            resstr = "&userid=" + userid;
        } else if (c == null && u == null && wid != null && userid != null) {
            resstr = "&wid=" + wid + "&userid=" + userid;
        } else if (c == null && u != null && wid != null && userid != null) {
            resstr = "&u=" + u + "&wid=" + wid + "&userid=" + userid;
        }
        return resstr;
    }

    public int parseInfo(int wid) {
        url = baseurl + "info.jsp?" + para + getImei()
                + addArgument(null, null, null, 1);
        getXmlObject();
        // -1 covers both a failed fetch and a response without an id.
        if (xml.istimeout)
            return -1;
        // The id is parsed as a long and narrowed to int, so "42" gives 42. A non-numeric id
        // throws NumberFormatException, which is not caught here.
        return (xml.id != null && !xml.id.equals("")) ? (int) Long
                .parseLong(xml.id) : -1;
    }

    public Vector<Book> parseDir(int wid) {
        url = baseurl + "dir.jsp?" + para + getImei()
                + addArgument(null, null, null, 1);
        getXmlObject();
        Log.d(tag, url);
        // No istimeout check here; the books come from whatever nodes the fresh Xml holds.
        return initBookVec(xml);
    }

    /**
     * Returns a one-element vector: the string "" when the fetch failed, otherwise the Book
     * vector. Callers tell the two apart by the element's type.
     */
    public Vector<Object> parseDirlist(String id, int wid) {
        url = baseurl + "dirlist.jsp?" + "dirid=" + id + "&" + "pageno="
                + dirlistPage + "&" + para + getImei()
                + addArgument(null, null, null, 1);
        getXmlObject();
        Vector<Object> vec = new Vector<Object>();
        Log.d(tag, "++++++" + url);
        if (xml.istimeout) {
            vec.add("");
            return vec;
        }
        vec.add(initBookVec(xml));
        return vec;
    }

    public Vector<Chapter> parseChapter(String bid, String pageno, int wid,
            int f, String dirid) {
        // A missing page defaults to the first page.
        if (pageno == null) {
            pageno = "1";
        }
        url = baseurl + "chapter.jsp?" + "bookid=" + bid + "&" + "pageno="
                + pageno + "&" + para + getImei() + "&f=" + f + "&dirid="+ dirid + addArgument(null, null, null, 1);
        
        Log.d(tag,"--------------------------------xmlparse line 205: "
                + url);
        getXmlObject();
        // null signals a failed fetch; an empty vector means the response simply listed no
        // chapters.
        if (xml.istimeout)
            return null;
        return initChapterVect(xml);
    }

    /**
     * Sends the same query as parseChapter but returns the raw response text, without the "&nbsp;"
     * stripping that getXmlString applies.
     */
    public String getChapterIndextoString(String bid, String pageno, int wid,
            int f, String dirid) {
        if (pageno == null) {
            pageno = "1";
        }
        url = baseurl + "chapter.jsp?" + "bookid=" + bid + "&" + "pageno="+ pageno + "&" + para + getImei() + "&f=" + f + "&dirid=" + dirid + addArgument(null, null, null, 1);
        Log.d(tag, url);
        return HttpConnector.getRequest(url, ctx);
    }

    public Book parseRead(String id, int chapter, int pageno, int wid, int f,
            String dirid) {
        // Any f other than 0 or -1 is sent as 0, so f = 3 becomes "&f=0".
        if (f != 0 && f != -1) {
            f = 0;
        }
        url = baseurl + "read.jsp?" + "bookid=" + id + "&" + "chapter="
                + chapter + "&" + "pageno=" + pageno + "&" + para + getImei()
                + "&f=" + f + "&dirid=" + dirid + addArgument(null, null, null, 1);
        Log.d(tag, "parseRead url:" + url);
        getXmlObject();
        if (xml.istimeout)
            return null;
        // initBookContent reads the header fields and chapter links; curIndex then records the
        // chapter that was asked for.
        Book temp = initBookContent(xml);
        temp.curIndex = chapter;
        return temp;
    }

    /**
     * Sends a fixed userid literal and the given version string as vn. The parsed response stays
     * in xml for the caller to read.
     */
    public void parseCStart(int version, String vs) {
        url = baseurl + "cstart.jsp?userid=" + "demotest" + "&" + para
                + getImei() + "&vn=" + vs;
        getXmlObject();
    }

    /**
     * Three outcomes are possible. A failed fetch gives a vector holding "". Zero results give
     * null. Otherwise the result is a vector holding the Book vector.
     */
    public Vector<Object> parseSearchresult(String searchstr, int wid,
            int pageno, int all) {
        Vector<Object> vec = new Vector<Object>();
        vec.clear();
        String temp = StringUtils.encodeUTF8(searchstr);
        Log.d(tag, "kw:" + temp + "---kwend");
        url = baseurl + "search_result.jsp?" + "keyword=" + temp + "&" + para
                + getImei() + "&pageno=" + pageno + "&all=" + all + addArgument(null, null, null, 1);
        Log.d(tag, "search---" + url + "----searchend");
        getXmlObject();
        if (xml.istimeout) {
            vec.add("");
        } else {
            // The result count is linkcount when that tag was present, otherwise the number of
            // parsed nodes. So linkcount "0" returns null even if link nodes were parsed, and a
            // non-numeric linkcount throws.
            if ((xml.linkcount == null ? xml.node.size() : Integer.parseInt(xml.linkcount)) == 0)
                return null;
            else
                vec.add(initBookVec(xml));
        }
        return vec;
    }

    /**
     * The user is identified by the IMEI in userid, and addArgument(1, 1, 1, null) adds c, u and
     * wid but no second userid.
     */
    public Vector<Book> parsePayed() {
        String imei = getImei();
        url = baseurl + "mybag.jsp?userid=" + imei + "&vn=" + versionName()
                + addArgument(1, 1, 1, null);
        Log.d(tag, url);
        getXmlObject();
        // Logged before the timeout check, so a failed fetch logs an empty Xml.
        Log.d(tag,"parsePayed xml = " + xml.toString());
        if (xml.istimeout)
            return null;
        return initBookVec(xml);
    }

    /**
     * The mnc parameter carries the getOperatorType code (1, 2, 4 or -1), not the raw network
     * code. clientid is sent empty.
     */
    public Book parseJianjie(String bookid, int wid, int f, String dirid) {
        String imei = getImei();
        int operType = getOperatorType();
        url = baseurl + "jianjie.jsp?" + "bookid=" + bookid + "&" + para
                + imei +"&f="
                + f + "&dirid=" + dirid +"&clientid=&mnc=" + operType + addArgument(null, null, null, 1);
        Log.d(tag, url);
        getXmlObject();
        if (xml.istimeout)
            return null;
        // Only the header fields of the response are used; any link nodes are ignored.
        return setCurrBook();
    }

    public boolean sendFee(int wid, String bid, String cid, String com1,
            String dirid) {
        // A missing chapter defaults to "1".
        if (cid == null) {
            cid = "1";
        }
        String imei = getImei();
        url = baseurl + "fee.jsp?" + para + imei + "&bookid=" + bid + "&"
                + "chapter=" + cid + "&dirid=" + dirid + "&com=" + URLEncoder.encode(com1) + addArgument(null, null, null, 1);
        getXmlObject();
        if (xml.istimeout) {
            return false;
        } else {
            Log.d(tag, url);
            // true only means a response arrived and parsed without error; the response content is
            // not inspected.
            return true;
        }
    }

    public Vector<Book> parseNewbook(int wid) {
        // Default list length is 5.
        int num = 5;
        return parseNewbook(wid, num);
    }

    public Vector<Book> parseNewbook(int wid, int num) {
        // Zero or negative counts are widened to 100, so num = 0 sends "ln=100".
        if (num < 1) {
            num = 100;
        }
        url = baseurl + "newbook.jsp?" + "ln=" + num + "&" + para + getImei() + addArgument(1, 1, null, 1);
        Log.d(tag, url);
        getXmlObject();
        if (xml.istimeout) {
            return null;
        } else {
            return initBookVec(xml);
        }

    }

    public Vector<Book> parseUserlike(int wid) {
        // Fixed length of 4. addArgument(1, 1, null, 1) adds c, u and userid.
        url = baseurl + "userlike.jsp?ln=4&" + para + getImei() + addArgument(1, 1, null, 1);
        getXmlObject();
        if (xml.istimeout) {
            return null;
        } else {
            return initBookVec(xml);
        }
    }

    /**
     * Unlike the one-argument overload, this adds no addArgument suffix, so no c, u or userid
     * parameters are sent beyond para.
     */
    public Vector<Book> parseUserlike(int wid, int num) {
        url = baseurl + "userlike.jsp?" + "ln=" + num + "&" + para + getImei();
        getXmlObject();
        if (xml.istimeout) {
            return null;
        } else {
            return initBookVec(xml);
        }
    }

    /**
     * Same shape as the parseUserlike overload that takes a count: ln, para and the IMEI only,
     * with null on a failed fetch.
     */
    public Vector<Book> parseHotbook(int wid, int num) {
        url = baseurl + "topbook.jsp?" + "ln=" + num + "&" + para + getImei();
        getXmlObject();
        if (xml.istimeout) {
            return null;
        } else {
            return initBookVec(xml);
        }
    }

    public Vector<Book> parseIntrobook(int wid, int num) {

        url = baseurl + "introbook.jsp?" + "ln=" + num + "&" + para + getImei();
        getXmlObject();
        if (xml.istimeout) {
            return null;
        } else {
            return initBookVec(xml);
        }

    }

    /**
     * Fixed length of 7; no addArgument suffix.
     */
    public Vector<Book> parseFreebook(int wid) {
        url = baseurl + "freebook.jsp?" + "ln=7&" + para + getImei();
        getXmlObject();
        if (xml.istimeout) {
            return null;
        } else {
            return initBookVec(xml);
        }

    }

    /**
     * Fire-and-forget: the outcome is only visible through xml.istimeout and xml afterwards.
     */
    public void parseDelbook(String fbookid) {
        String imei = getImei();
        url = baseurl + "delmybook.jsp?" + para + imei + "&bookid=" + fbookid + addArgument(null, null, null, 1);
        Log.d(tag, "parseDelbook this.url = " + url);
        getXmlObject();
    }

    public Vector<Book> parseFreebook(int wid, int num) {
        url = baseurl + "freebook.jsp?" + "ln=" + num + "&" + para + getImei();
        getXmlObject();
        Log.d(tag, "freebook this.url = " + url);
        if (xml.istimeout) {
            return null;
        } else {
            return initBookVec(xml);
        }

    }

    public Vector<Book> parseBooklistNew(int dirid, int num) {
        // The list is selected by dirid, with ln limiting its length.
        url = baseurl + "booklist_new.jsp?ln=" + num + "&" + para + getImei()
                + "&dirid=" + dirid +addArgument(null, null, null, 1);
        getXmlObject();
        if (xml.istimeout) {
            return null;
        } else {
            Log.d(tag, url);
            return initBookVec(xml);
        }

    }

    /**
     * An empty response means the request failed, and the caller maps it to a null parser.
     */
    private String getXmlString(String url) {
        String temp = HttpConnector.getRequest(url, ctx);
        if (temp.equals(""))
            return "";
        else {
            // XML defines no "&nbsp;" entity, so it is removed before parsing to keep the pull
            // parser from rejecting the document.
            return temp.replace("&nbsp;", "");
        }
    }

    /**
     * Exceptions are only logged, and the parser is returned as it stands. getXmlObject treats a
     * null parser as a failed fetch.
     */
    private XmlPullParser getXmlPullParser() {
        String xmlData = getXmlString(url);
        Log.d(tag, "xmlData:" + xmlData);
        XmlPullParser parser = null;
        if (xmlData.equals(""))
            return null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();

            parser.setInput(new StringReader(xmlData));
        } catch (Exception ex) {
            Log.d(tag, ex.toString());
        }

        return parser;
    }

    public void getXmlObject() {
        // The previous result is discarded before the request, so callers must read xml before
        // starting another request.
        xml = new Xml();
        XmlPullParser parser = getXmlPullParser();
        if (parser == null) {
            xml.istimeout = true;
            return;
        } else {
            xml.istimeout = false;
        }
        Log.d(tag, "getXmlObject pullParser = " + parser.toString());
        int eventType;
        String name;
        // The namespace is captured once, before the first tag, and reused for every attribute
        // lookup below.
        String namespace = parser.getNamespace();
        try {
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.TEXT) {
                    Log.d("tag.TEXT", "title:" + parser.getText());
                }
                // Only tag events carry a name, so text events skip the switch; END_TAG events
                // reach it but match no case.
                if ((name = parser.getName()) != null) {
                    switch (eventType) {
                        // nextText() consumes the element's text and leaves the parser on its
                        // END_TAG, which the next() at the bottom then steps past. A repeated tag
                        // overwrites the field, so the last value wins.
                        case XmlPullParser.START_TAG:
                            if (name.equals("ver")) {
                                xml.ver = parser.nextText();
                                Log.d("VER", "ver:" + xml.ver);
                            } else if (name.equals("type")) {
                                xml.type = parser.nextText();
                            } else if (name.equals("id")) {
                                xml.id = parser.nextText();
                            } else if (name.equals("title")) {
                                xml.title = parser.nextText();
                                Log.d("tag", "title:" + xml.title);
                            } else if (name.equals("zip")) {
                                xml.zip = parser.nextText();
                                Log.d("tag", "zip:" + xml.zip);
                            } else if (name.equals("author")) {
                                xml.author = parser.nextText();
                            } else if (name.equals("name")) {
                                xml.name = parser.nextText();
                            } else if (name.equals("defaultnexturl")) {
                                xml.defaultnexturl = parser.nextText();
                            } else if (name.equals("content")) {
                                xml.content = parser.nextText();
                            }
                            else if (name.equals("previous")) {

                            } else if (name.equals("next")) {
                                // A "next" element without attributes is ignored. With attributes
                                // it becomes a node with id "-1", kept only when it has a
                                // non-empty name.
                                if (parser.getAttributeCount() >= 1) {
                                    Node temp = new Node();
                                    temp.id = "-1";
                                    temp.name = parser.getAttributeValue(
                                            namespace, "name");
                                    temp.url = parser.getAttributeValue(
                                            namespace, "url");
                                    if (temp.name != null
                                            && !temp.name.equals("")) {
                                        xml.node.addElement(temp);
                                    }
                                }
                            } else if (name.equals("linkcount")) {
                                xml.linkcount = parser.nextText();
                            } else if (name.equals("image")) {
                                xml.imageURL = parser.nextText();
                            } else if (name.equals("count")) {
                                xml.count = parser.nextText();
                            } else if (name.equals("tip")) {
                                xml.tip = parser.nextText();
                            } else if (name.equals("port")) {
                                xml.port = parser.nextText();
                            } else if (name.equals("com")) {
                                xml.com = parser.nextText();
                            } else if (name.equals("downURL")) {
                                xml.downURL = parser.nextText();
                            }
                            else if (name.startsWith("link")
                                    && !name.equals("linkcount")) {
                                if (parser.getAttributeCount() >= 1) {
                                    Node temp = new Node();
                                    temp.id = parser.getAttributeValue(
                                            namespace, "id");
                                    temp.name = parser.getAttributeValue(
                                            namespace, "name");
                                    temp.url = parser.getAttributeValue(
                                            namespace, "url");
                                    temp.imgurl = parser.getAttributeValue(
                                            namespace, "img");
                                    // "imgsrc" is the fallback when "img" is absent.
                                    if (temp.imgurl == null) {
                                        temp.imgurl = parser.getAttributeValue(
                                                namespace, "imgsrc");
                                    }
                                    temp.chapter = parser.getAttributeValue(
                                            namespace, "chapter");
                                    temp.imageBase64 = parser
                                            .getAttributeValue(namespace,
                                                    "imgbase64");
                                    temp.fee = parser.getAttributeValue(
                                            namespace, "fee");
                                    temp.dirid = parser.getAttributeValue(
                                            namespace, "dirid");
                                    // fall back to the short "f" attribute when "fee" is missing
                                    if (StringUtils.isEmpty(temp.fee)) {
                                        temp.fee = parser.getAttributeValue(
                                                namespace, "f");
                                    }

                                    xml.node.addElement(temp);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Advances to the next event; the loop ends at END_DOCUMENT.
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            xml.istimeout = true;
        } catch (IOException e) {
            e.printStackTrace();
            xml.istimeout = true;
        }
    }

    /**
     * Copies the header fields of the last response into a new Book; the content text becomes
     * info.
     */
    private Book setCurrBook() {
        Book book = new Book();
        book.id = xml.id;
        book.title = xml.title;
        book.info = xml.content;
        book.author = xml.author;

        book.imageURL = xml.imageURL;

        book.tip = xml.tip;
        book.port = xml.port;
        book.com = xml.com;
        Log.d(tag, "port--com:" + book.port + "---" + book.com);
        Log.d(tag, "setcurrbook()" + book);
        return book;
    }

    /**
     * Turns each parsed link node into a Book, in order. For nodes carrying a base64 image, it
     * also writes the picture to the app cache directory using this instance's Context.
     */
    public Vector<Book> initBookVec(Xml xml) {
        Vector<Book> bookVector = new Vector<Book>();
        bookVector.clear();
        Enumeration<Node> enuml = xml.node.elements();
        Node node;
        while (enuml.hasMoreElements()) {
            node = enuml.nextElement();
            Book book = new Book();
            book.id = node.id;
            book.name = node.name;
            book.url = node.url;

            book.dirid = node.dirid;
            // A missing fee becomes "-1" (written back into the node too), so book.f = -1. A
            // non-numeric fee throws NumberFormatException.
            if (node.fee == null) {
                node.fee = "-1";
            }
            book.f = Integer.parseInt(node.fee);

            Log.d(tag, "f:" + book.f);
            
            if (node.imgurl != null) {
                book.imageURL = node.imgurl;
            }
            if (node.imageBase64 != null) {
                Log.d(tag, "imageBase64===" + book.id);
                // The decoded bitmap is saved as JPEG at quality 50 into a file named "<id>.png"
                // inside the cache directory, replacing any earlier file of that name.
                byte[] buffer = Base64.decode(node.imageBase64,
                        Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0,
                        buffer.length);
                File cacheDir = this.ctx.getCacheDir();
                File myCaptureFile = new File(cacheDir, book.id
                        + ".png");
                // The server-supplied id forms the file name, so an id such as "../x" resolves
                // outside the cache directory and is skipped with a log line.
                if (isInsideDir(cacheDir, myCaptureFile)) {
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
                                myCaptureFile))) {
                        bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                        bos.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(tag, "image file outside cache dir: " + book.id);
                }
            }

            // The entry named "下一页" is the pagination link; it is logged as nextpage and left out
            // of the result.
            if (!book.name.equals("下一页")) {
                bookVector.addElement(book);
            } else {
                Log.d(tag, "nextpage===" + book.url);
            }
        }
        return bookVector;
    }

    /**
     * Builds one Chapter per link node, in order, carrying the node's id as bookid along with its
     * chapter, name and fee.
     */
    private Vector<Chapter> initChapterVect(Xml xml) {
        Vector<Chapter> chapterVector = new Vector<Chapter>();
        chapterVector.clear();
        Book book = new Book();
        if (xml.linkcount != null) {
            Log.d("book.index:", xml.linkcount);
            book.index = Integer.parseInt(xml.linkcount);
        }
        Enumeration<Node> enuml;
        boolean flag;
        // An empty node list leaves flag false; otherwise only the first node's url decides it for
        // every chapter.
        flag = !xml.node.isEmpty() && dealXuZhang(xml.node.get(0).url);// 当URL为0时为续章
        Node node;
        enuml = xml.node.elements();
        while (enuml.hasMoreElements()) {
            node = enuml.nextElement();
            Chapter chapter = new Chapter();
            chapter.bookid = node.id;

            // When flag is set, chapter numbers are normalised through parseInt, so "007" becomes
            // "7". A null or non-numeric chapter throws NumberFormatException.
            if (flag)
                chapter.chapter = String
                        .valueOf(Integer.parseInt(node.chapter));
            else
                chapter.chapter = node.chapter;
            chapter.name = node.name;
            chapter.fee = node.fee;
            chapterVector.addElement(chapter);
        }
        return chapterVector;
    }

    /**
     * Builds the Book for a read page. Its header fields come from the response, and each link
     * node becomes a Chapter whose number is cut out of the node's url.
     */
    private Book initBookContent(Xml xml) {
        Book book = new Book();
        book.id = xml.id;
        book.title = xml.title;
        book.name = xml.name;
        book.info = xml.content;

        try {
            // A missing count gives 0, and a non-numeric count is caught and also gives 0.
            book.index = Integer.parseInt(xml.count == null ? "0" : xml.count);
        } catch (NumberFormatException e) {
            book.index = 0;
            e.printStackTrace();
        }

        book.tip = xml.tip;
        book.port = xml.port;
        book.com = xml.com;

        Node node;
        Enumeration<Node> enuml;
        enuml = xml.node.elements();

        while (enuml.hasMoreElements()) {
            node = enuml.nextElement();

            Chapter chapter = new Chapter();
            chapter.bookid = xml.id;
            // Keeps the part before the first "&amp;bookid=" (the whole url when absent) and takes
            // everything after "chapter=". For example, "read.jsp?chapter=12&amp;bookid=9" yields
            // "12". Without "chapter=", chapter.chapter stays unset.
            String[] temp = node.url.split("&amp;bookid=");
            int index = temp[0].indexOf("chapter=");
            if (index != -1)
                chapter.chapter = temp[0].substring(index + "chapter=".length());
            Log.d(tag, "chpater's id===" + chapter.chapter);
            chapter.name = node.name;

            book.chapterVec.addElement(chapter);
        }
        return book;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The appended
     * separator stops a sibling such as "/cache2" from passing for "/cache". An IOException counts
     * as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Plain substring test, so any url containing "chapter=0" is flagged, including "chapter=05".
     * A null url throws NullPointerException.
     */
    private boolean dealXuZhang(String url) {
        boolean xuzhangflag = false;
        Log.d(tag, "URL IS: " + url);
        int ix = url.indexOf("chapter=0");
        if (ix != -1) {
            xuzhangflag = true;
        }
        return xuzhangflag;
    }

    /**
     * Looks up this app's version through GlobeState's current Context rather than ctx. If the
     * lookup fails, info keeps the value from an earlier successful call.
     */
    public String versionName() {
        try {
            info = GlobeState.getCurrentContext().getPackageManager()
                    .getPackageInfo(
                            GlobeState.getCurrentContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = info.versionName;
        return versionName;
    }

    /**
     * The IMEI is sent three times: as userid, as wid after para, and as imei. The server's reply
     * is left in xml.
     */
    public void reqCStart() {
        String imei = getImei();
        url = baseurl + "cstart.jsp?userid=" + imei + "&" + para + getImei()
                + "&vn=" + versionName() + "&s=android&imei=" + imei;
        getXmlObject();
        Log.d(tag, "reqCStart---" + url);
    }

    /**
     * getDeviceId() may return null. String concatenation then puts the text "null" into URLs, and
     * addArgument drops the wid and userid flags.
     */
    public String getImei() {
        TelephonyManager imeitm = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        return imeitm.getDeviceId();
    }

    public String getImsi() {
        TelephonyManager imsitm = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = imsitm.getSubscriberId();
        Log.d(tag, "getImsi imsi = " + imsi);
        return imsi;
    }

    /**
     * Maps the two digits after the three-digit country code of the IMSI to a constant. For
     * example, an IMSI beginning "12307" gives mnc "07", which maps to CMCC. Any other code, or a
     * null IMSI, gives -1.
     */
    public int getOperatorType() {
        int operatorType = -1;
        String mnc = null;
        String imsi = getImsi();
        if (imsi != null)
            mnc = getImsi().substring(3,5);
        if(mnc == null){
            operatorType = -1;
        }else {
            Log.d(tag,"getOperatorType mnc = " + mnc);
            if ((mnc.compareTo("00") == 0)
                    || (mnc.compareTo("02") == 0)
                    || (mnc.compareTo("07") == 0)) {
                operatorType = CMCC;
            } else if (mnc.compareTo("01") == 0) {
                operatorType = UM;
            } else if (mnc.compareTo("03") == 0) {
                operatorType = CT;
            }
            Log.d(tag, "type = " + operatorType);
        }
        return operatorType;
    }

    /**
     * Requests a book list for a menu id, with the IMEI as wid and userid, and returns null on a
     * failed fetch.
     */
    public Vector<Book> parseSecondBook(int menuid) {
        String imei = getImei();
        url = baseurl + "booklist.jsp?" + para + imei + "&dirid=" + menuid + addArgument(null, null, null, 1);

        Log.d(tag, "parseSecondBook = " + url);
        getXmlObject();
        Log.d(tag, "xml = " + xml);
        if (xml.istimeout) {
            return null;
        } else {
            return initBookVec(xml);
        }

    }

    /**
     * addArgument(null, null, 1, 1) appends "&wid=<imei>&userid=<imei>", so wid appears both after
     * para and again here.
     */
    public Vector<Book> parseSecondBook(int menuid, int num) {
        url = baseurl + "booklist.jsp?" + para + getImei() + "&ln=" + num
                + "&dirid=" + menuid + addArgument(null, null, 1, 1);
        
        Log.d(tag, "parseSecondBook = " + url);
        getXmlObject();
        Log.d(tag, "xml = " + xml);
        if (xml.istimeout) {
            return null;
        } else {
            return initBookVec(xml);
        }
    }
}
