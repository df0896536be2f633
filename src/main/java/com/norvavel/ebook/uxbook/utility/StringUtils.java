/*
 * Small static string helpers for empty checks, URL encoding and line-ending cleanup.
 */
package com.norvavel.ebook.uxbook.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * URL-encodes the text as UTF-8, for a request parameter.
	 */
	public static String encodeUTF8(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not reached in practice;
			// it would return the text unencoded.
			return str;
		}
	}

	/**
	 * Drops carriage returns and NUL characters.
	 */
	public static String removeEnter(String str) {
		// Line feeds stay, so "a\r\nb" becomes "a\nb".
		return str.replace("\r", "").replace("\0", "");
	}
}
