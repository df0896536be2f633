/*
 * Wraps UniversalDetector to pick the charset name used to read a text file, with GBK as the
 * fallback.
 */
package com.norvavel.ebook.uxbook.utility;

import java.io.File;
import java.io.IOException;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses a text file's charset.
 */
public class FileCharsetDetector {

	/**
	 * The charset name that a reader opens the file with: the detected one, or GBK when nothing
	 * was told apart.
	 */
	public String guessFileEncoding(File file) throws IOException {
		// A null result, meaning no charset was told apart, selects the fallback.
		String charset = UniversalDetector.detectCharset(file);
		return charset == null ? "GBK" : charset;
	}
}
