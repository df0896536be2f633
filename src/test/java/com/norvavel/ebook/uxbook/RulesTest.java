/*
 * Checks the lower-level rules that the screens depend on, without going through the screens' own
 * flows. These cover LocalUtils paging of local files, the ordering and renaming of stored
 * bookmark rows, the database surviving a closed service and an upgrade, the network checks, the
 * file digest, charset detection, and BookPageFactory's first and last page. An activity is
 * launched only to serve as a context, and the files come from a temporary folder, written in a
 * chosen charset.
 */
package com.norvavel.ebook.uxbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.DBAdapter;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.pageturner.BookPageFactory;
import com.norvavel.ebook.uxbook.pageturner.Digest;
import com.norvavel.ebook.uxbook.utility.FileCharsetDetector;
import com.norvavel.ebook.uxbook.utility.HttpConnector;
import com.norvavel.ebook.uxbook.utility.LocalUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the screens rest on: pages, digests, charsets, page turns, stored rows, network checks. */
public class RulesTest extends AppTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File file(String text, String charset) throws Exception {
		// Writes the text to a fresh unnamed file in the given charset, so the same string can
		// test UTF-8, GBK and ASCII bytes.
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
		// 1025 characters leave one character over the 1024-character page, so there are two pages
		// and the second holds only that last character.
		book.name = file("字".repeat(1024) + "尾", "UTF-8").getPath();
		LocalUtils.getBookContent(act, book, 1, true);
		assertEquals(Integer.valueOf(2), book.index);
		LocalUtils.getBookContent(act, book, 2, false);
		assertEquals("尾", book.info);
		// On the last page nextIndex stays at 2 instead of moving past the end.
		assertEquals(Integer.valueOf(2), book.nextIndex);

		// Exactly 1024 characters and an empty file both count as one page, so a further page
		// appears only for characters left over.
		book.name = file("字".repeat(1024), "UTF-8").getPath();
		LocalUtils.getBookContent(act, book, 1, true);
		assertEquals(Integer.valueOf(1), book.index);
		book.name = file("", "UTF-8").getPath();
		LocalUtils.getBookContent(act, book, 1, true);
		assertEquals(Integer.valueOf(1), book.index);

		// A missing file clears isfileexists and finishes the calling activity.
		book.name = dir.getRoot() + "/missing.txt";
		LocalUtils.getBookContent(act, book, 1, true);
		assertFalse(book.isfileexists);
		assertTrue(act.isFinishing());
	}

	private static Book named(String id, String name) {
		Book b = new Book();
		b.id = id;
		b.name = name;
		b.curIndex = 1;
		return b;
	}

	@Test
	public void bookRowsMatchWholeNamesKeepTheirOwnValuesAndNewestComesFirst() throws Exception {
		Activity act = launch(BookMarkView.class, new Intent());
		DataService ds = new DataService(act);
		TimeZone zone = TimeZone.getDefault();
		// The custom GMT offsets are derived from the current UTC hour so that the local clock
		// reads 10 and then 14. At 23 UTC, for example, the offsets are -13 and -9, and in every
		// case the local date equals the UTC date, so only the hour orders the rows.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		try {
			// saved at 10 and at 14 o'clock of the same day
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 10 - utcHour)));
			ds.saveOrUpdateBookMark(named("1", "江湖夜雨"));
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - utcHour)));
			ds.saveOrUpdateBookMark(named("2", "江湖"));
		} finally {
			// The default zone is JVM-wide state shared with other tests, so it is restored even
			// when a save fails.
			TimeZone.setDefault(zone);
		}
		// The later save comes first. Saving 江湖 did not overwrite 江湖夜雨, even though one name
		// starts with the other.
		assertEquals(List.of("江湖", "江湖夜雨"), ds.queryAllBookMark().stream().map(b -> b.name).collect(Collectors.toList()));
		ds.saveOrUpdateBookMark(named("3", "三"));
		ds.saveOrUpdateBookMark(named("4", "四"));
		// With four rows stored, a window starting at 0 with size 3 returns three.
		assertEquals(3, ds.queryBookMark(0, 3).size());

		ds.saveOrUpdateLocalBookMark(named("1", "书一"));
		ds.saveOrUpdateLocalBookMark(named("2", "书一续"));
		// Renaming 书一 also rewrites 书一续, replacing the matched part of the name, while each row
		// keeps its id and current index.
		assertTrue(ds.saveOrUpdateLocalBookMarkByName("书一", "新书"));
		assertEquals(Set.of("1##新书##1", "2##新书续##1"), ds.queryAllLocalBookMark().stream()
				.map(b -> b.id + "##" + b.name + "##" + b.curIndex).collect(Collectors.toSet()));
	}

	@Test
	public void upgradeAndAClosedServiceLeaveTheDatabaseUsable() {
		Activity act = launch(BookMarkView.class, new Intent());
		DataService ds = new DataService(act);
		ds.saveOrUpdateBookMark(named("1", "书"));
		// Closing a second DataService on the same context leaves the first one able to query.
		new DataService(act).close();
		assertEquals(1, ds.queryAllBookMark().size());
		DBAdapter adapter = new DBAdapter(act);
		// After an upgrade from version 1 to 2 the bookmark table is empty but can still be
		// queried.
		adapter.onUpgrade(adapter.getWritableDatabase(), 1, 2);
		assertTrue(ds.queryAllBookMark().isEmpty());
	}

	@Test
	public void networkChecksFollowWifiSimAndMobileType() {
		Application app = RuntimeEnvironment.getApplication();
		// With Wi-Fi off and no SIM, the combined check fails. The network check then passes once
		// background data is on and a connected LTE mobile network is active.
		app.getSystemService(WifiManager.class).setWifiEnabled(false);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(HttpConnector.testGSMWLAN(app));
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setBackgroundDataSetting(true);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertTrue(HttpConnector.testNetworkState(app));
	}

	@Test
	public void digestOfAFileOrTheMessageForAMissingOne() throws Exception {
		// The expected value is the MD5 of abc in upper-case hex; a missing path yields a message
		// string rather than an exception.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Digest.check(file("abc", "UTF-8").getPath()));
		assertEquals("未能找到文件，请重新定位文件路径", Digest.check(dir.getRoot() + "/none.txt"));
	}

	@Test
	public void charsetDetectorTellsUtf8GbkAndAscii() throws Exception {
		FileCharsetDetector d = new FileCharsetDetector();
		String zh = "这是一段用来检测编码的中文文本，其中有足够多的汉字可以判断。";
		assertEquals("UTF-8", d.guessFileEncoding(file(zh, "UTF-8")));
		// GBK text may be reported under any GB charset name, so only the prefix is checked.
		assertTrue(d.guessFileEncoding(file(zh, "GBK")).startsWith("GB"));
		assertEquals("US-ASCII", d.guessFileEncoding(file("plain ascii text", "US-ASCII")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pageFactoryStopsAtTheFirstAndLastPage() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			text.append("第").append(i).append("段，翻页测试的文字。\n");
		}
		// The factory works on byte offsets into the file, so the end is compared with the GBK
		// byte length, not with the character count.
		BookPageFactory factory = new BookPageFactory(480, 800);
		factory.openbook(file(text.toString(), "GBK").getPath());
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		factory.onDraw(canvas);
		assertEquals(0, factory.m_mbBufBegin);
		// Turning back on the first page keeps the factory there.
		factory.prePage();
		assertTrue(factory.isfirstPage());
		// pages counts the first page plus each forward turn after which the factory did not yet
		// report the last page.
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
		// Turning back pages - 1 times must end on exactly the first page's byte range, so forward
		// and backward page breaks agree.
		for (int i = 1; i < pages; i++) {
			factory.prePage();
			assertFalse(factory.isfirstPage());
		}
		assertEquals(0, factory.m_mbBufBegin);
		assertEquals(firstEnd, factory.m_mbBufEnd);
	}
}
