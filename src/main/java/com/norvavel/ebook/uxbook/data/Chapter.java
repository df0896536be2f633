/*
 * Serializable entry for one chapter of a book, holding its id, name, fee and address as text
 * defaulting to "" or "0".
 */
package com.norvavel.ebook.uxbook.data;

import java.io.Serializable;

public class Chapter  implements Serializable {
	
	private static final long serialVersionUID = 4396434692101981189L;

	public Chapter() {
	}

	public String bookid = "";
	public String chapter = "";
	public String name = "";
	public String fee = "0";
	public String url = "";
	
	@Override
	public String toString() {
		return "Chapter [bookid=" + bookid + ", chapter=" + chapter + ", fee="
				+ fee + ", name=" + name + ", url=" + url + "]";
	}

	
	
}
