/*
 * Holds the values parsed from one server XML reply: catalog entries, chapter navigation, unread
 * counts, and update fields such as ver and downURL.
 */
package com.norvavel.ebook.uxbook.data;

import java.util.Vector;

public class Xml {

    public String type;  
    public String id;
    public String name; 
    // 目录部分
    public String chapter;
    public String previous;
    public String next;
    public String port;
    public String com;
    public String tip;
    /**
     * Starts empty, so parsed entries can be appended directly.
     */
    public Vector<Node> node = new Vector<Node>();
    //未读信息部分
    public String count ;
    public String author;
    public String content;
    public String imageURL;
    
    /**
     * Defaults to false until the parser sets it.
     */
    public boolean istimeout;
    //应用链接数量
    public String linkcount;
    
    public String title;
    public String defaultnexturl;
    public String zip;
    public String downURL;
    public String ver;
    public Xml() {
    }

    

    @Override
    public String toString() {
        // Leaves out the navigation, node and update-related fields, so the text does not show
        // every parsed value.
        return "Xml [author=" + author + ", chapter=" + chapter + ", content="
                + content + ", count=" + count + ", downURL=" + downURL + ", id="
                + id + ", imageURL=" + imageURL + ", name=" + name + ", title="
                + title + "]";
    }


}
