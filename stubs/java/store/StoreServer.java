/*
 * Stand-in for the book store's server, which can't be had here. It serves the XML pages that the
 * app's online screens call, under the path of XmlParse.baseurl on 127.0.0.1 and a free port,
 * computed from the catalogue in stubs/data/catalogue.txt and from each request.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * The constructor loads the catalogue before the server starts, so the category and book maps stay
 * fixed while orders, starts and the user counter change with requests. Every request goes through
 * handle: cover/ gives a 100×135 PNG in the book's hex colour, update/ a short body naming the
 * version, and any other page the output of answer inside a root element. answer is synchronized
 * with ordersOf and starts, so their copies never see half an update. Any RuntimeException, such
 * as an unknown page, bookid or chapter, gives a 404 with no body.
 */
public class StoreServer {
	public static final String PATH = "/ebook/client_ui/widget/";
	private static final int PAGE_SIZE = 10;

	static class Book {
		String id, name, author, category, colour, intro;
		int price;
		List<String> lists = new ArrayList<>();
		List<String[]> chapters = new ArrayList<>(); // number, fee, title, text
	}

	private final Map<String, String> categories = new LinkedHashMap<>();
	private final Map<String, Book> books = new LinkedHashMap<>();
	private final Map<String, Set<String>> orders = new HashMap<>();
	private final List<String> starts = new ArrayList<>();
	private final AtomicLong nextUser = new AtomicLong(1000);
	private final HttpServer server;
	private volatile String version;

	public StoreServer(String version) throws IOException {
		this.version = version;
		load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** The address that XmlParse.baseurl takes. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	/** The app version that info.jsp reports as current. */
	public void setVersion(String version) {
		this.version = version;
	}

	public synchronized Set<String> ordersOf(String user) {
		return new LinkedHashSet<>(orders.getOrDefault(user, new LinkedHashSet<>()));
	}

	public synchronized List<String> starts() {
		return new ArrayList<>(starts);
	}

	public void stop() {
		server.stop(0);
	}

	private void load() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				StoreServer.class.getResourceAsStream("/stubdata/catalogue.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|");
			if (f[0].equals("category")) {
				categories.put(f[1], f[2]);
			} else if (f[0].equals("book")) {
				Book b = new Book();
				b.id = f[1];
				b.name = f[2];
				b.author = f[3];
				b.category = f[4];
				b.price = Integer.parseInt(f[5]);
				b.lists = List.of(f[6].split(","));
				b.colour = f[7];
				b.intro = f[8];
				books.put(b.id, b);
			} else if (f[0].equals("chapter")) {
				books.get(f[1]).chapters.add(new String[] { f[2], f[3], f[4], f[5].replace("\\n", "\n") });
			}
		}
		in.close();
	}

	private void handle(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().substring(PATH.length());
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		try {
			if (page.startsWith("cover/")) {
				send(ex, "image/png", cover(books.get(page.substring(6, page.indexOf('.')))));
			} else if (page.startsWith("update/")) {
				send(ex, "application/vnd.android.package-archive",
						("uxbook update " + version).getBytes(StandardCharsets.UTF_8));
			} else {
				String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + answer(page, q)
						+ "</root>";
				send(ex, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}

	private synchronized String answer(String page, Map<String, String> q) {
		StringBuilder sb = new StringBuilder();
		switch (page) {
		case "info.jsp":
			tag(sb, "id", String.valueOf(nextUser.getAndIncrement()));
			tag(sb, "ver", version);
			tag(sb, "downURL", baseUrl() + "update/uxbook.apk");
			break;
		case "cstart.jsp":
			starts.add(q.get("userid"));
			break;
		case "booklist_new.jsp":
		case "booklist.jsp": {
			List<Book> list = new ArrayList<>();
			for (Book b : books.values()) {
				if (b.lists.contains(q.get("dirid"))) {
					list.add(b);
				}
			}
			int ln = q.containsKey("ln") ? Integer.parseInt(q.get("ln")) : list.size();
			bookLinks(sb, list.subList(0, Math.min(ln, list.size())));
			break;
		}
		case "dir.jsp": {
			int i = 1;
			for (Map.Entry<String, String> c : categories.entrySet()) {
				sb.append("<link").append(i++).append(" id=\"").append(esc(c.getKey()))
						.append("\" name=\"").append(esc(c.getValue())).append("\"/>");
			}
			break;
		}
		case "dirlist.jsp": {
			List<Book> list = new ArrayList<>();
			for (Book b : books.values()) {
				if (b.category.equals(q.get("dirid"))) {
					list.add(b);
				}
			}
			int from = (Integer.parseInt(q.getOrDefault("pageno", "1")) - 1) * PAGE_SIZE;
			bookLinks(sb, list.subList(Math.min(from, list.size()), Math.min(from + PAGE_SIZE, list.size())));
			break;
		}
		case "search_result.jsp": {
			String kw = q.getOrDefault("keyword", "");
			List<Book> list = new ArrayList<>();
			for (Book b : books.values()) {
				if (!kw.isEmpty() && (b.name.contains(kw) || b.author.contains(kw))) {
					list.add(b);
				}
			}
			tag(sb, "linkcount", String.valueOf(list.size()));
			bookLinks(sb, list);
			break;
		}
		case "jianjie.jsp": {
			Book b = book(q);
			tag(sb, "id", b.id);
			tag(sb, "title", b.name);
			tag(sb, "author", b.author);
			tag(sb, "content", b.intro);
			tag(sb, "image", coverUrl(b));
			if (b.price > 0) {
				tag(sb, "tip", "《" + b.name + "》为收费图书，订购需发送一条短信，信息费" + b.price + "元。");
				tag(sb, "port", "1066" + b.id);
				tag(sb, "com", "DG" + b.id);
			}
			break;
		}
		case "chapter.jsp": {
			Book b = book(q);
			tag(sb, "linkcount", String.valueOf(b.chapters.size()));
			int i = 1;
			for (String[] c : b.chapters) {
				sb.append("<link").append(i++).append(" id=\"").append(b.id).append("\" name=\"")
						.append(esc(c[2])).append("\" chapter=\"").append(c[0]).append("\" fee=\"")
						.append(b.price > 0 ? c[1] : "0").append("\" url=\"")
						.append(esc("read.jsp?chapter=" + c[0] + "&bookid=" + b.id)).append("\"/>");
			}
			break;
		}
		case "read.jsp": {
			Book b = book(q);
			String[] c = null;
			for (String[] ch : b.chapters) {
				if (ch[0].equals(q.get("chapter"))) {
					c = ch;
				}
			}
			tag(sb, "id", b.id);
			tag(sb, "title", b.name);
			tag(sb, "name", c[2]);
			tag(sb, "content", c[3].replace("\n", "<br/>"));
			tag(sb, "count", String.valueOf(b.chapters.size()));
			break;
		}
		case "fee.jsp":
			orders.computeIfAbsent(q.get("wid"), k -> new LinkedHashSet<>()).add(book(q).id);
			break;
		case "mybag.jsp": {
			List<Book> list = new ArrayList<>();
			for (String id : orders.getOrDefault(q.get("userid"), new LinkedHashSet<>())) {
				list.add(books.get(id));
			}
			bookLinks(sb, list);
			break;
		}
		case "delmybook.jsp":
			orders.getOrDefault(q.get("wid"), new LinkedHashSet<>()).remove(q.get("bookid"));
			break;
		default:
			throw new IllegalArgumentException(page);
		}
		return sb.toString();
	}

	private Book book(Map<String, String> q) {
		Book b = books.get(q.get("bookid"));
		if (b == null) {
			throw new IllegalArgumentException("no book " + q.get("bookid"));
		}
		return b;
	}

	private String coverUrl(Book b) {
		return baseUrl() + "cover/" + b.id + ".png";
	}

	private void bookLinks(StringBuilder sb, List<Book> list) {
		int i = 1;
		for (Book b : list) {
			sb.append("<link").append(i++).append(" id=\"").append(b.id).append("\" name=\"")
					.append(esc(b.name)).append("\" img=\"").append(esc(coverUrl(b)))
					.append("\" fee=\"").append(b.price > 0 ? 1 : 0).append("\" dirid=\"")
					.append(b.category).append("\"/>");
		}
	}

	private static void tag(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] cover(Book b) throws IOException {
		BufferedImage img = new BufferedImage(100, 135, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(Integer.parseInt(b.colour, 16)));
		g.fillRect(0, 0, 100, 135);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
