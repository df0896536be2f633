/*
 * A Book that also carries the listing fields of a downloadable book, each as a private string
 * with its own getter and setter. These fields are separate from the inherited public fields of
 * Book and have no defaults, so every getter returns null until its setter has been called.
 */
package com.norvavel.ebook.uxbook.data;

public class DownLoadBook extends Book {

    /**
     * Counts, status and chapter index are all stored as text, so callers must parse them
     * themselves.
     */
    private String book_type;
    private String book_title;
    private String book_id;
    private String book_author;
    private String book_allcount;
    private String book_downcount;
    private String book_jianjie;
    private String book_downstatus;
    private String book_chapterindex;
    /**
     * Independent of the inherited dirid field; setting one does not change the other.
     */
    private String book_dirid;
    private String book_picpath;
    /**
     * Holds a string, while the inherited f field is an Integer; the two are never synchronized.
     */
    private String book_f;
    

    public String getBook_f() {
		return book_f;
	}

	public void setBook_f(String bookF) {
		book_f = bookF;
	}

	public String getBook_dirid() {
        return book_dirid;
    }

    public void setBook_dirid(String bookDirid) {
        book_dirid = bookDirid;
    }

    public String getBook_chapterindex() {
        return book_chapterindex;
    }

    public void setBook_chapterindex(String bookChapterindex) {
        book_chapterindex = bookChapterindex;
    }

    public String getBook_jianjie() {
        return book_jianjie;
    }

    public void setBook_jianjie(String bookJianjie) {
        book_jianjie = bookJianjie;
    }

    public String getBook_id() {
        return book_id;
    }

    public String getBook_picpath() {
        return book_picpath;
    }

    public void setBook_picpath(String bookPicpath) {
        book_picpath = bookPicpath;
    }

    //--------------------

    public void setBook_id(String id) {
        this.book_id = id;
    }

    public String getBook_title() {
        return book_title;
    }

    public void setBook_title(String bookTitle) {
        book_title = bookTitle;
    }

    public String getBook_author() {
        return book_author;
    }

    public void setBook_author(String bookAuthor) {
        book_author = bookAuthor;
    }

    public String getBook_type() {
        return book_type;
    }

    public void setBook_type(String bookType) {
        book_type = bookType;
    }

    public String getBook_allcount() {
        return book_allcount;
    }

    public void setBook_allcount(String bookAllcount) {
        book_allcount = bookAllcount;
    }

    public String getBook_downcount() {
        return book_downcount;
    }

    public void setBook_downcount(String bookDowncount) {
        book_downcount = bookDowncount;
    }

    public String getBook_downstatus() {
        return book_downstatus;
    }

    public void setBook_downstatus(String bookDownstatus) {
        book_downstatus = bookDownstatus;
    }
}
