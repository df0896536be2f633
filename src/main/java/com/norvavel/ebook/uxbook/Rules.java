/*
 * Builds SharedPreferences handles and the key and file-name strings under which per-book reading
 * data is stored. openPrefs and openSettings take GlobeState's current context, so a context must
 * be set first; RootActivity sets it in onCreate and onResume. The key builders join a chapter id
 * with a fixed word, and the font-aware overloads append getFontSuffix, so page counts and offsets
 * are kept apart per font size and orientation.
 */
package com.norvavel.ebook.uxbook;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavel.ebook.uxbook.utility.GlobeState;

public class Rules {
	public static final String SUFFIX_B = "";
	public static final String PREFIX_B = "prefs_b";

	public static final String KEY_BOOKNAME = "bookname";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_IMGURL = "imgurl";
	public static final String KEY_BOOKID = "bookid";
	public static final String KEY_DIRID = "dirid";
	public static final String KEY_CHAPTERCOUNT = "chaptercount";
	public static final String KEY_CHAPTERNAMES = "chapternames";
	public static final String KEY_TOTALSIZE = "totalsize";

	public static final String KEY_SETTINGS = "set";
	public static final String KEY_INSERTTIME = "inserttime";
	
	/**
	 * The file name joins PREFIX_B, the book id and SUFFIX_B, so each book gets its own
	 * preferences file.
	 */
	public static SharedPreferences openPrefs(String bookid) {
		return GlobeState.getCurrentContext().getSharedPreferences(PREFIX_B
				+ bookid + SUFFIX_B, Context.MODE_PRIVATE);
	}

	public static SharedPreferences openSettings() {
		return GlobeState.getCurrentContext().getSharedPreferences(
				KEY_SETTINGS, Context.MODE_PRIVATE);
	}

	
	public static String getCoverName(String bookid) {
		return "b" + bookid +".png";
	}

	/* preference keys */
	public static String getKeyChapterLen(int cid) {
		return "c" + Integer.toString(cid) + "len";
	}

	public static String getKeyChapterName(int cid) {
		return "c" + Integer.toString(cid) + "name";
	}

	public static String getKeyPageCountByChapter(int cid) {
		return "c" + Integer.toString(cid) + "pagecount";
	}

	/**
	 * Example: cid 3, font 16, portrait gives "c3pagecountfont16port".
	 */
	public static String getKeyPageCountByChapter(int cid, int font,
			boolean isPort) {
		return "c" + Integer.toString(cid) + "pagecount"
				+ getFontSuffix(font, isPort);
	}

	/**
	 * Example: cid 3, offset_idx 7 gives "c3offset7"; the font overload with font 16 in landscape
	 * gives "c3offset7font16land".
	 */
	public static String getKeyPageOffset(int cid, int offset_idx) {
		return "c" + Integer.toString(cid) + "offset"
				+ Integer.toString(offset_idx);
	}

	public static String getKeyPageOffset(int cid, int offset_idx, int font,
			boolean isPort) {
		return "c" + Integer.toString(cid) + "offset"
				+ Integer.toString(offset_idx) + getFontSuffix(font, isPort);
	}

	/** get a loaded file's name */
	public static String getContentFileName(String bookid, String chapter) {
		// Example: book "12", chapter "3" gives "b12c3".
		return "b" + bookid + "c" + chapter;
	}

	public static String getFontSuffix(int font, boolean isPort) {
		if (isPort) {
			return "font" + font + "port";
		} else {
			return "font" + font + "land";
		}
	}
}
