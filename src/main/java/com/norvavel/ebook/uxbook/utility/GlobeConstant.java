/*
 * Holds only static final constants (string keys and names, integer codes and sizes) and no
 * behavior. Because they are compile-time constants, their values are inlined into each class that
 * uses them. A changed value therefore takes effect only after those classes are recompiled.
 */
package com.norvavel.ebook.uxbook.utility;

public class GlobeConstant {
	public static final int FP = -1;
	public static final int WC = -2;
	public static final String BOOK = "book";
	public static final String NAME = "name";
	public static final String MAINBUTTON = "mbtn";
	public static final String TITLE = "title";
	/**
	 * ZHANSHI_SHELF, LOADINGMESSAGE, PAGENUM and CONTENTVIEW all equal 1, so they cannot be told
	 * apart when compared against the same variable.
	 */
	public static final int ZHANSHI_SHELF = 1;
	public static final int TEXT_MAX = 20;
	public static final int YELLOW = -6000;
	// 默认用户书架显示数
	public static final int DEFAULTCOUNT = 4;
	public static final int LOADINGMESSAGE = 1;
	public static final String WEBBOOK = "webbook";
	public static final String MYORDER = "myorder";
	public static final String MYBAG = "mybag";
	public static final int PAGENUM = 1;
	public static final String SHAREDPREFERENCES = "sharedpreferences";
	public static final String PAYEDSHAREDPREFERENCES = "payedsharedpreferences";
	public static final String KEY_AVOW_STATE = "key_avow_state";
	public static final String PAYED_KEY_AVOW_STATE = "payed_key_avow_state";
	public static final String DIRID = "dirid";
	public static final String ID = "_id";
	public static final String RESULTKEYWORD = "resultkeyword";
	public static final String WID = "WID";
	// 保存本地数据库中用到的表名
	public static final String LOCALFAVORITE = "localfavorite";
	public static final String LOCALFOOTPRINT = "localfootprint";
	public static final String LOCALFILEPATH = "localfilepath";
	public static final String FOOTPRINT = "footprint";
	public static final String LOCALBOOKMARK = "localbookmark";
	public static final String FAVORITE = "favorite";
	public static final String CHAPTERID = "chapterid";
	public static final String INSERTTIME = "inserttime";
	public static final String SENDSMSSUCCESS = "sendsmssuccess";
	public static final String BOOKID = "bookid";
	/**
	 * Evaluates to the long value 120000.
	 */
	public static final long TIMEOUT = 2 * 60 * 1000;
	public static final int CONTENTVIEW = 1;
	public static final String BOOKMARK = "bookmark";
	public static final String FILENAME = "filename";
	/**
	 * The constant's name and its key string differ; the key actually stored is offset.
	 */
	public static final String BOOKMAROFFSET = "offset";
	public static final int IMAGEWIDTH = 76;
	public static final int IMAGEHEIGHT = 90;
	/**
	 * Integer.MAX_VALUE is 2147483647, so adding to it in int arithmetic wraps around to a
	 * negative number.
	 */
	public static final int DEFAULTORDERCOUNT = Integer.MAX_VALUE;
	// VALUES可能是UPDATE,DELETE
	public static final String VALUES = "vals";
	/**
	 * Any value joined with this delimiter must not itself contain ##, or the boundary between
	 * parts becomes ambiguous.
	 */
	public static final String SEPARATOR = "##";
	/**
	 * The view codes run from 2 through 14 without gaps, so a new one needs an unused value. A
	 * duplicate such as SENDSMS cannot appear beside its twin as a case label in the same switch,
	 * because duplicate case constants fail to compile.
	 */
	public static final int BOOKDOWNVIEW = 2;
	public static final int INDEXACTIVITY = 3;
	public static final int SHUBAOVIEW = 4;
	public static final int ZUJIVIEW = 5;
	public static final int SHUQIANVIEW = 6;
	public static final int BENDIVIEW = 7;
	public static final int FILEBROWSE = 8;
	public static final int LOCALCONTENTVIEW = 9;
	public static final int SHUKUVIEW = 10;
	public static final int RESULTVIEW = 11;
	public static final int CHAPTERVIEW = 12;
	public static final int ROOTVIEW = 13;
	public static final int BOOKMARKVIEW = 14;
	// 发送短信返回值，与ROOTVIEW同为13
	public static final int SENDSMS = 13;
	/**
	 * 字体大小
	 */
	public static final int SMALLFONT = 10;
	/**
	 * Sizes rise from SMALLFONT at 10 to TEXTSIZE at 30, and COOPERMIDDLEFONT is 2 larger than
	 * MIDDLEFONT.
	 */
	public static final int LISTFONT = 16;
	public static final int MIDDLEFONT = 18;
	public static final int COOPERMIDDLEFONT = 20;
	public static final int BIGFONT = 25;
	public static final int TEXTSIZE = 30;
	// 横目全局LAYOUT常量
	public static final int COOPERFRAMELAYOUT = 100;
	public static final int COOPERSCROLLVIEW = 370;
	/** 我的订单 */
	public static final String SIGN_STORE = "sign_store";
	/** 我的书签 */
	public static final String SIGN_BOOKMARK = "sign_bookmark";
	/** 我的足迹 */
	public static final String SIGN_FOOTPRINT = "sign_footprint";
	/** 我的帐号 */
	public static final String SIGN_BAG = "sign_bag";

}
