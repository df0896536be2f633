/*
 * Paginates a text file held in memory as raw bytes and paints one page at a time onto a Canvas.
 * openbook reads the whole file and fixes the charset. pageDown then walks forward from m_mbBufEnd
 * paragraph by paragraph, wrapping each paragraph to the width less the margins, and pageUp walks
 * back from m_mbBufBegin to where the previous page starts. nextPage and prePage move the two
 * offsets and record whether the end or the start of the book was hit. onDraw lays out the first
 * page lazily. The text size is read from LocalContentView.textsize on every line-height query, so
 * a size change shows on the next page laid out.
 */
package com.norvavel.ebook.uxbook.pageturner;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import com.norvavel.ebook.uxbook.LocalContentView;
import com.norvavel.ebook.uxbook.settings.UXApplication;
import com.norvavel.ebook.uxbook.utility.FileCharsetDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text file into pages that fit the given size and draws the current one.
 * m_mbBufBegin and m_mbBufEnd are the byte offsets of the current page in the file.
 */
public class BookPageFactory {
	private static final int MARGIN = 15;

	/**
	 * openbook keeps a preset m_mbBufBegin that lies inside the file and resets any other value to
	 * 0, so setting it first reopens the book at that byte.
	 */
	public int m_mbBufBegin = 0;
	public int m_mbBufEnd = 0;

	private final int mWidth;
	private final int mHeight;
	private final String mEncoding;
	private Charset mCharset;
	private byte[] mBuf = new byte[0];
	private Bitmap mBgBitmap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<String> mLines = new ArrayList<String>();
	/**
	 * Both flags only change in nextPage and prePage; they describe the last turn attempted, not
	 * the page shown.
	 */
	private boolean mFirstPage;
	private boolean mLastPage;

	public BookPageFactory(int width, int height) {
		this(width, height, null);
	}

	/** A null encoding means the one detected in the file. */
	public BookPageFactory(int width, int height, String encoding) {
		mWidth = width;
		mHeight = height;
		mEncoding = encoding;
	}

	public void setBgBitmap(Bitmap bg) {
		mBgBitmap = bg;
	}

	public void openbook(String path) throws IOException {
		File file = new File(path);
		FileInputStream in = new FileInputStream(file);
		try {
			mBuf = new byte[(int) file.length()];
			int read = 0;
			// read may return fewer bytes than asked for, hence the loop; an early end of stream
			// (n < 0) stops it and leaves the rest of mBuf as zero bytes.
			while (read < mBuf.length) {
				int n = in.read(mBuf, read, mBuf.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		// An explicit encoding wins, otherwise FileCharsetDetector guesses one from the file.
		mCharset = Charset.forName(mEncoding != null ? mEncoding
				: new FileCharsetDetector().guessFileEncoding(file));
		if (m_mbBufBegin < 0 || m_mbBufBegin > mBuf.length) {
			m_mbBufBegin = 0;
		}
		// End equal to begin and no lines means the next onDraw lays out the page starting at
		// m_mbBufBegin.
		m_mbBufEnd = m_mbBufBegin;
		mLines.clear();
	}

	public void onDraw(Canvas c) {
		if (mLines.isEmpty()) {
			m_mbBufEnd = m_mbBufBegin;
			mLines = pageDown();
		}
		if (mBgBitmap == null) {
			c.drawColor(UXApplication.mBgXColor.getColor());
		} else {
			c.drawBitmap(mBgBitmap, null, new Rect(0, 0, mWidth, mHeight), null);
		}
		mPaint.setColor(UXApplication.mTextXColor.getColor());
		float height = lineHeight();
		float y = MARGIN;
		for (String line : mLines) {
			y += height;
			c.drawText(line, MARGIN, y, mPaint);
		}
	}

	public void nextPage() throws IOException {
		// At the end of the file the offsets stay put and only the flag changes, so the same last
		// page is drawn again.
		mLastPage = m_mbBufEnd >= mBuf.length;
		mFirstPage = false;
		if (!mLastPage) {
			m_mbBufBegin = m_mbBufEnd;
			mLines = pageDown();
		}
	}

	public void prePage() throws IOException {
		mFirstPage = m_mbBufBegin <= 0;
		mLastPage = false;
		if (!mFirstPage) {
			// pageUp sets both offsets to the earlier page's start and pageDown lays it out
			// forward, so line breaks can differ from when that page was first shown.
			pageUp();
			mLines = pageDown();
		}
	}

	public boolean isfirstPage() {
		return mFirstPage;
	}

	public boolean islastPage() {
		return mLastPage;
	}

	private float lineHeight() {
		// Zero or less falls back to 17sp, converted with the system display metrics; e.g. 17sp at
		// a scale of 2.0 gives 34px.
		int size = LocalContentView.textsize > 0 ? LocalContentView.textsize : 17;
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				Resources.getSystem().getDisplayMetrics()));
		return mPaint.getFontSpacing();
	}

	private int lineCount() {
		// Example: height 800 less 30 of margins leaves 770; at 40px per line that is 19 lines.
		// The result is never below 1.
		return Math.max(1, (int) ((mHeight - 2 * MARGIN) / lineHeight()));
	}

	/** The paragraph's text without its line end. */
	private static String strip(String para) {
		int end = para.length();
		// Example: "abc\r\n" becomes "abc"; the characters kept are a prefix, which pageDown
		// relies on when it counts bytes.
		while (end > 0 && (para.charAt(end - 1) == '\n' || para.charAt(end - 1) == '\r')) {
			end--;
		}
		return para.substring(0, end);
	}

	private List<String> split(String text) {
		List<String> lines = new ArrayList<String>();
		// An empty paragraph still takes one empty line, so blank lines in the file show as blank
		// lines on the page.
		if (text.length() == 0) {
			lines.add("");
		}
		while (text.length() > 0) {
			// The floor of 1 forces progress when not even one character fits, so the loop always
			// ends.
			int n = Math.max(1, mPaint.breakText(text, true, mWidth - 2 * MARGIN, null));
			lines.add(text.substring(0, n));
			text = text.substring(n);
		}
		return lines;
	}

	/** The lines from m_mbBufEnd on that fill a page; m_mbBufEnd moves past them. */
	private List<String> pageDown() {
		List<String> lines = new ArrayList<String>();
		int count = lineCount();
		while (lines.size() < count && m_mbBufEnd < mBuf.length) {
			int start = m_mbBufEnd;
			int end = start;
			// end stops just past the '\n', or at the end of the buffer, so the paragraph includes
			// its line break.
			while (end < mBuf.length && mBuf[end++] != '\n') {
			}
			String para = new String(mBuf, start, end - start, mCharset);
			List<String> paraLines = split(strip(para));
			// The whole paragraph is assumed to fit; this is reset below if the page fills
			// mid-paragraph.
			m_mbBufEnd = end;
			int used = 0;
			for (String line : paraLines) {
				if (lines.size() == count) {
					// The page filled mid-paragraph: re-encoding the characters already shown
					// gives the byte offset of the first one not shown. E.g. 10 shown Chinese
					// characters in UTF-8 advance the end by 30 bytes.
					m_mbBufEnd = start + para.substring(0, used).getBytes(mCharset).length;
					break;
				}
				lines.add(line);
				used += line.length();
			}
		}
		return lines;
	}

	/** Moves m_mbBufBegin back by a page's worth of lines. */
	private void pageUp() {
		List<String> lines = new ArrayList<String>();
		int count = lineCount();
		int begin = m_mbBufBegin;
		while (lines.size() < count && begin > 0) {
			int start = begin - 1;
			// The scan goes back to the byte after the previous '\n', or to 0, to find where this
			// paragraph starts.
			while (start > 0 && mBuf[start - 1] != '\n') {
				start--;
			}
			String para = new String(mBuf, start, begin - start, mCharset);
			// Each earlier paragraph's lines go in front, so the list stays in reading order.
			lines.addAll(0, split(strip(para)));
			begin = start;
		}
		// Surplus lines are dropped from the top, moving begin forward by each line's encoded
		// length, so the page keeps the lines nearest the old start.
		while (lines.size() > count) {
			begin += lines.remove(0).getBytes(mCharset).length;
		}
		m_mbBufBegin = begin;
		m_mbBufEnd = begin;
	}
}
