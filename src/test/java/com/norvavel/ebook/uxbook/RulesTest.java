package com.norvavel.ebook.uxbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.pageturner.BookPageFactory;
import com.norvavel.ebook.uxbook.pageturner.Digest;
import com.norvavel.ebook.uxbook.utility.FileCharsetDetector;
import com.norvavel.ebook.uxbook.utility.LocalUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;

/** The rules the local jobs rest on. */
public class RulesTest extends AppTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File file(String text, String charset) throws Exception {
		File f = dir.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(charset));
		}
		return f;
	}

	@Test
	public void pagesAreWhole1024CharacterBlocksUpToTheLastCharacter() throws Exception {
		Activity act = launch(BookMarkView.class, new Intent());
		Book book = new Book();
		book.name = file("字".repeat(1024) + "尾", "UTF-8").getPath();
		LocalUtils.getBookContent(act, book, 1, true);
		assertEquals(Integer.valueOf(2), book.index);
		LocalUtils.getBookContent(act, book, 2, false);
		assertEquals("尾", book.info);
		assertEquals(Integer.valueOf(2), book.nextIndex);

		book.name = file("字".repeat(1024), "UTF-8").getPath();
		LocalUtils.getBookContent(act, book, 1, true);
		assertEquals(Integer.valueOf(1), book.index);
		book.name = file("", "UTF-8").getPath();
		LocalUtils.getBookContent(act, book, 1, true);
		assertEquals(Integer.valueOf(1), book.index);

		book.name = dir.getRoot() + "/missing.txt";
		LocalUtils.getBookContent(act, book, 1, true);
		assertFalse(book.isfileexists);
		assertTrue(act.isFinishing());
	}

	@Test
	public void digestOfAFileOrTheMessageForAMissingOne() throws Exception {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Digest.check(file("abc", "UTF-8").getPath()));
		assertEquals("未能找到文件，请重新定位文件路径", Digest.check(dir.getRoot() + "/none.txt"));
	}

	@Test
	public void charsetDetectorTellsUtf8GbkAndAscii() throws Exception {
		FileCharsetDetector d = new FileCharsetDetector();
		String zh = "这是一段用来检测编码的中文文本，其中有足够多的汉字可以判断。";
		assertEquals("UTF-8", d.guestFileEncoding(file(zh, "UTF-8")));
		assertTrue(d.guestFileEncoding(file(zh, "GBK")).startsWith("GB"));
		assertEquals("US-ASCII", d.guestFileEncoding(file("plain ascii text", "US-ASCII")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pageFactoryStopsAtTheFirstAndLastPage() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			text.append("第").append(i).append("段，翻页测试的文字。\n");
		}
		BookPageFactory factory = new BookPageFactory(480, 800);
		factory.openbook(file(text.toString(), "GBK").getPath());
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		factory.onDraw(canvas);
		assertEquals(0, factory.m_mbBufBegin);
		factory.prePage();
		assertTrue(factory.isfirstPage());
		int pages = 1;
		int firstEnd = factory.m_mbBufEnd;
		while (true) {
			factory.nextPage();
			if (factory.islastPage()) {
				break;
			}
			pages++;
		}
		assertTrue(pages > 1);
		assertEquals(text.toString().getBytes("GBK").length, factory.m_mbBufEnd);
		for (int i = 1; i < pages; i++) {
			factory.prePage();
			assertFalse(factory.isfirstPage());
		}
		assertEquals(0, factory.m_mbBufBegin);
		assertEquals(firstEnd, factory.m_mbBufEnd);
	}
}
