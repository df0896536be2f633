/*
 * Plain holder for one entry from a server list, with id, name, chapter, fee, addresses and
 * directory id all kept as strings.
 */
package com.norvavel.ebook.uxbook.data;

public class Node {

    public String id;
    public String name;
    public String chapter;
    public String fee;
    public String url;
    public String imgurl;
    public String imageBase64;
    public String dirid;

  
    
    @Override
    public String toString() {
        // imageBase64 is left out of the text, so large image data does not end up in log output.
        return "Node [chapter=" + chapter + ", dirid=" + dirid + ", fee="
                + fee + ", id=" + id + ", imgurl=" + imgurl + ", name=" + name
                + ", url=" + url + "]";
    }


}
