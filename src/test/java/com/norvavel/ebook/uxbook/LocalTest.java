/*
 * Drives the local-file side of the app under Robolectric. Text files written into a temporary
 * folder are opened in LocalContentView, turned with buttons, menu items and simulated finger
 * drags, and the shown page is read back from the reader's text views or from its static page
 * factory. The helpers write, open, text and index build a file, launch the reader with a Book
 * whose name is the file path, and wait until the page index is filled in, so each test starts
 * from a rendered first page. Further tests cover the local list, the file browser, the colour
 * panel, the help tabs, file-name search, the network receiver and the GBK decoding table.
 */
package com.norvavel.ebook.uxbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.pageturner.PageWidget;
import com.norvavel.ebook.uxbook.receiver.NetReceiver;
import com.norvavel.ebook.uxbook.search.SearchLocalFile;
import com.norvavel.ebook.uxbook.settings.ColorPanel;
import com.norvavel.ebook.uxbook.settings.UXApplication;
import com.norvavel.ebook.uxbook.utility.GBK2UTF8;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J12 local, J13 file browser, J14 local reader, J15 colours, J16 help, J17 local search, J18, J19. */
public class LocalTest extends AppTest {
	/**
	 * A fresh folder for each test, removed after it, so file names such as u.txt never clash
	 * between tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Twenty characters plus a newline, 21 in all; the page counts below follow from this length,
	 * e.g. 1500 requested characters become 72 lines, which is 1512 characters.
	 */
	static final String LINE = "第一行中文文本，用来测试本地阅读的分页。\n";

	/** A text file of about n characters of Chinese lines. */
	File write(String name, int n, String charset) throws Exception {
		// Whole lines are appended until the length reaches n, so the text can run up to 20
		// characters past n; only the charset decides the bytes, which is how the same text
		// becomes a UTF-8 file or a GBK file.
		StringBuilder sb = new StringBuilder();
		while (sb.length() < n) {
			sb.append(LINE);
		}
		File f = dir.newFile(name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(sb.toString().getBytes(charset));
		}
		return f;
	}

	static LocalContentView open(File f) {
		// The path goes in as name and the bare file name as title, as the file browser sends
		// them. Waiting for a non-empty page index makes sure the first page has loaded before any
		// assertion.
		Book b = new Book();
		b.name = f.getPath();
		b.title = f.getName();
		LocalContentView reader = launch(LocalContentView.class, new Intent().putExtra("book", b));
		waitFor(() -> index(reader).length() > 0);
		return reader;
	}

	static String text(LocalContentView reader) {
		return reader.curchapter.getText().toString();
	}

	static String index(LocalContentView reader) {
		return reader.contentIndex.getText().toString();
	}

	@Test
	public void readerPagesUtf8AndGbkFilesAndRefusesBadPages() throws Exception {
		// 1512 characters in 1024-character pages give two pages, and the first page holds exactly
		// 1024 of them.
		LocalContentView utf8 = open(write("u.txt", 1500, "UTF-8"));
		assertEquals("1/2", index(utf8));
		assertTrue(text(utf8).startsWith(LINE));
		assertEquals(1024, text(utf8).length());
		utf8.findViewById(R.id.nextbutton).performClick();
		waitFor(() -> index(utf8).equals("2/2"));
		// The second page starts at character 1024, which is 16 characters into a 21-character
		// line (1024 = 48 × 21 + 16), so it begins with a tail of LINE rather than with LINE
		// itself.
		assertTrue(LINE.contains(text(utf8).substring(0, 5)));
		utf8.findViewById(R.id.prebutton).performClick();
		waitFor(() -> index(utf8).equals("1/2"));
		// Menu item 2 opens a jump dialog; asking for page 3 of 2 is refused with a toast and the
		// page index stays as it was.
		shadowOf(utf8).clickMenuItem(2);
		AlertDialog jump = latestDialog();
		((EditText) shadowOf(jump).getView()).setText("3");
		click(jump, AlertDialog.BUTTON_POSITIVE);
		assertEquals("输入有误", ShadowToast.getTextOfLatestToast());
		assertEquals("1/2", index(utf8));

		// 300 requested characters become 315, a single page, written as GBK bytes so that the
		// detected encoding has to decode them correctly.
		LocalContentView gbk = open(write("g.txt", 300, "GBK"));
		assertEquals("1/1", index(gbk));
		assertTrue(text(gbk).startsWith(LINE));
		shadowOf(gbk).clickMenuItem(41); // read the GBK file as UTF-8
		// GBK bytes decoded as UTF-8 come out garbled, so the text no longer starts with the first
		// line.
		assertFalse(text(gbk).startsWith(LINE));
		shadowOf(gbk).clickMenuItem(44); // as ANSI text
		assertTrue(text(gbk).startsWith(LINE));
		// Switching to UTF-8 first means the last step starts from garbled text, so it proves that
		// the detected encoding really restores it.
		shadowOf(gbk).clickMenuItem(41);
		shadowOf(gbk).clickMenuItem(48); // back to the detected encoding
		assertTrue(text(gbk).startsWith(LINE));
	}

	/** A finger put down at the first x, moved through the others and lifted at the last. */
	static void drag(PageWidget page, int... xs) {
		// All events share one down time, are 10 ms apart and sit at the fixed height 400, so only
		// x varies; the first is a down, the last is an up and any in between are moves.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 400, 0));
		}
	}

	static PageWidget pageWidget(LocalContentView reader) {
		// The current page view is the first child of the main layout. The explicit 480 × 800
		// layout gives it the same size as the bitmaps drawn and compared below.
		View v = ((LinearLayout) reader.findViewById(R.id.main)).getChildAt(0);
		assertTrue(v instanceof PageWidget);
		v.layout(0, 0, 480, 800);
		return (PageWidget) v;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pageTurnModeTurnsPagesAndComesBackAtThatPage() throws Exception {
		// 300 short numbered lines, all different, so the file spans several screens.
		String text = IntStream.range(0, 300).mapToObj(i -> "第" + i + "行，翻页的文字。\n").collect(Collectors.joining());
		File f = dir.newFile("turn.txt");
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		LocalContentView reader = open(f);
		// Menu item 31 switches to page-turn mode; pageWidget then asserts that the first child is
		// a PageWidget.
		shadowOf(reader).clickMenuItem(31);
		PageWidget page = pageWidget(reader);
		// A leftward drag from x 400 to 100 turns forward, so the factory's start offset moves off
		// 0.
		drag(page, 400, 200, 100);
		assertTrue(LocalContentView.pagefactory.m_mbBufBegin > 0);
		drag(page, 400, 200, 450); // given up half way: the page turned to still shows
		// The widget and the factory are drawn into bitmaps of the same size and compared pixel by
		// pixel, which checks that after the abandoned turn the widget still shows the factory's
		// current page.
		Bitmap shown = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(shown));
		Bitmap onFactory = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		LocalContentView.pagefactory.onDraw(new Canvas(onFactory));
		assertTrue(shown.sameAs(onFactory));
		// pagefactory is static and the next reader replaces it, so the offset has to be captured
		// now.
		int begin = LocalContentView.pagefactory.m_mbBufBegin;
		reader.onStop(); // leaving saves the page by the file's MD5

		File other = write("other.txt", 3000, "UTF-8");
		LocalContentView second = open(other);
		// A different file opens at offset 0, so the saved position belongs to the first file
		// only.
		assertEquals(0, LocalContentView.pagefactory.m_mbBufBegin);
		// The second file's footprint must be stored before the first file is reopened, so the
		// first file's saved page has to survive another file's record.
		waitFor(() -> new DataService(second).queryAllLocalFootprint().stream().anyMatch(b -> b.name.equals(other.getPath())));
		second.onStop();

		Book b = new Book();
		b.name = f.getPath();
		// The first file is reopened with only its path and no title, and the saved start offset
		// comes back.
		LocalContentView again = launch(LocalContentView.class, new Intent().putExtra("book", b));
		assertEquals(begin, LocalContentView.pagefactory.m_mbBufBegin);
		drag(pageWidget(again), 400, 200, 100);
		int turned = LocalContentView.pagefactory.m_mbBufBegin;
		// After menu items 40 and 10 rebuild the page view, the start offset is unchanged, so the
		// rebuild keeps the page that was being shown.
		shadowOf(again).clickMenuItem(40);
		shadowOf(again).clickMenuItem(10); // a text size change builds the page view again
		assertEquals(turned, LocalContentView.pagefactory.m_mbBufBegin);
		// Menu item 30 returns to scroll mode, whose view has the id scrollPage.
		shadowOf(again).clickMenuItem(30);
		assertEquals(R.id.scrollPage, ((LinearLayout) again.findViewById(R.id.main)).getChildAt(0).getId());
	}

	@Test
	public void localListShowsBookmarksAndRecentReadingAndDeletes() throws Exception {
		// 2500 requested characters become 2520, three 1024-character pages.
		File f = write("mark.txt", 2500, "UTF-8");
		LocalContentView reader = open(f);
		waitFor(() -> !new DataService(reader).queryAllLocalFootprint().isEmpty());
		reader.findViewById(R.id.nextbutton).performClick();
		waitFor(() -> index(reader).equals("2/3"));
		// Menu item 1 stores a bookmark at page 2. BendiView then lists the file both under
		// bookmarks and under recent reading, the latter fed by the footprint.
		shadowOf(reader).clickMenuItem(1);
		BendiView local = launch(BendiView.class, new Intent());
		assertEquals(List.of("mark.txt", "删除"), texts(local.findViewById(R.id.shuqianLocal)));
		assertEquals(List.of("mark.txt", "删除"), texts(local.findViewById(R.id.recordLocal)));
		find(local.findViewById(R.id.shuqianLocal), "mark.txt").performClick();
		Intent read = shadowOf(local).getNextStartedActivity();
		assertEquals(f.getPath(), ((Book) read.getSerializableExtra("book")).name);
		// Opening through the bookmark's intent lands on page 2 again.
		LocalContentView marked = launch(LocalContentView.class, read);
		waitFor(() -> index(marked).equals("2/3"));
		// The wait runs well past the save delay, so the footprint for page 2 is written before
		// the page is moved back.
		long saved = System.currentTimeMillis() + 200;
		waitFor(() -> System.currentTimeMillis() > saved); // the footprint is saved 10 ms after the page shows
		marked.findViewById(R.id.prebutton).performClick();
		waitFor(() -> index(marked).equals("1/3"));

		// Deleting and confirming empties the bookmark list, which then holds only its placeholder
		// row.
		local.findViewById(R.id.item_delete).performClick();
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("暂时没有书签信息"), texts(local.findViewById(R.id.shuqianLocal)));

		// Once the file is gone, choosing it from recent reading shows a dialog instead of
		// starting the reader.
		f.delete();
		find(local.findViewById(R.id.recordLocal), "mark.txt").performClick();
		assertEquals("文件不存在！", shadowOf(latestDialog()).getMessage());
		local.findViewById(R.id.browselocal).performClick();
		assertEquals(FileBrowse.class.getName(), shadowOf(local).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fileBrowserListsFoldersAndTxtFilesAndOpensThem() throws Exception {
		// One folder, one .txt file and one .doc file are created. The listing has three rows: the
		// parent entry, the folder and the .txt file, so other extensions are left out.
		File sub = dir.newFolder("sub");
		File txt = write("a.txt", 10, "UTF-8");
		dir.newFile("b.doc");
		FileBrowse browse = launch(FileBrowse.class, new Intent().putExtra("localfilepath", dir.getRoot().getPath()));
		List<String> rows = texts(browse.findViewById(R.id.filelist));
		assertEquals("..", rows.get(0));
		assertEquals(3, rows.size());
		assertTrue(rows.containsAll(List.of(sub.getPath(), txt.getPath())));
		find(browse.findViewById(R.id.filelist), "..").performClick();
		// The parent entry starts a new browser on the parent path rather than changing the
		// current one.
		assertEquals(dir.getRoot().getParent(), shadowOf(browse).getNextStartedActivity().getStringExtra("localfilepath"));
		find(browse.findViewById(R.id.filelist), txt.getPath()).performClick();
		Intent read = shadowOf(browse).getNextStartedActivity();
		assertEquals(LocalContentView.class.getName(), read.getComponent().getClassName());
		assertEquals("a.txt", ((Book) read.getSerializableExtra("book")).title);
	}

	@Test
	public void colourPanelAppliesAndCancelRestoresDefaults() throws Exception {
		LocalContentView reader = open(write("c.txt", 100, "UTF-8"));
		// Menu item 101 opens the ColorPanel dialog for the page background.
		shadowOf(reader).clickMenuItem(101);
		ColorPanel panel = (ColorPanel) ShadowDialog.getLatestDialog();
		SeekBar red = panel.findViewById(0x0014);
		// Setting red to 10 replaces the default colour's red byte 0xff with 0x0a and keeps green
		// 0xf4 and blue 0xd8, giving 0xff0af4d8. The listener acts only when tracking stops, so it
		// is called by hand.
		red.setProgress(10);
		shadowOf(red).getOnSeekBarChangeListener().onStopTrackingTouch(red);
		assertEquals(0xff0af4d8, UXApplication.mBgXColor.getColor());
		// Apply stores the red value in preferences and repaints the scroll view; idling the main
		// looper lets the posted work run before the checks.
		panel.findViewById(R.id.apply_iv).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(10, reader.getSharedPreferences(ColorPanel.SETTING_INFOS, 0).getInt(ColorPanel.PAGECOOLOR_R, 0));
		assertEquals(0xff0af4d8, ((ColorDrawable) reader.findViewById(R.id.scrollPage).getBackground()).getColor());

		shadowOf(reader).clickMenuItem(101);
		panel = (ColorPanel) ShadowDialog.getLatestDialog();
		// Cancel goes back to the default colour, not to the colour applied just before: both the
		// red byte and the stored red value return to 255.
		panel.findViewById(R.id.cancel_iv).performClick();
		assertEquals(0xfffff4d8, UXApplication.mBgXColor.getColor());
		assertEquals(255, reader.getSharedPreferences(ColorPanel.SETTING_INFOS, 0).getInt(ColorPanel.PAGECOOLOR_R, 0));
	}

	@Test
	public void helpTabsSwitchText() {
		HelpView help = launch(HelpView.class, new Intent());
		TextView tv = help.findViewById(R.id.helptv);
		// The help text is shown at start. The statement tab swaps in its text and shows the about
		// block, and the help tab hides that block again.
		assertEquals(help.getString(R.string.helpmsg), tv.getText().toString());
		help.findViewById(R.id.shengmingtext).performClick();
		assertEquals(help.getString(R.string.avow), tv.getText().toString());
		assertEquals(View.VISIBLE, help.findViewById(R.id.help_about).getVisibility());
		help.findViewById(R.id.helptext).performClick();
		assertEquals(View.GONE, help.findViewById(R.id.help_about).getVisibility());
		help.findViewById(R.id.mainbutton).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void localSearchFindsNamesUnderRoot() {
		SearchLocalFile search = launch(SearchLocalFile.class, new Intent());
		TextView result = search.findViewById(R.id.keywordTV);
		// An empty name is reported in the result text view, not by a toast.
		search.findViewById(R.id.searchBtn).performClick();
		assertEquals("文件名不能为空！", result.getText().toString());
		((EditText) search.findViewById(R.id.searchET)).setText("tmp");
		search.findViewById(R.id.searchBtn).performClick();
		assertTrue(result.getText().toString().contains("/tmp\n"));
		((EditText) search.findViewById(R.id.searchET)).setText("no-such-name");
		search.findViewById(R.id.searchBtn).performClick();
		assertEquals("找不到你所要找的文件！", result.getText().toString());
	}

	@Test
	public void netReceiverHandsTheStateOn() {
		NetworkInfo.State[] seen = new NetworkInfo.State[1];
		// The listener is static on NetReceiver, so it is cleared at the end to keep it out of
		// later tests.
		NetReceiver.setOnNetStateChange(state -> seen[0] = state);
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// The broadcast carries the active network info that Robolectric reports, connected by
		// default. Idling the main looper delivers it to the receiver.
		NetworkInfo info = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(NetworkInfo.State.CONNECTED, seen[0]);
		NetReceiver.setOnNetStateChange(null);
	}

	@Test
	public void gb2utf8DecodesGbkText() throws Exception {
		String s = "中文测试ABC，《书》二〇二三年";
		assertEquals(s, GBK2UTF8.gb2utf8(s.getBytes("GBK")));
		CharsetDecoder gbk = Charset.forName("GBK").newDecoder();
		// Every two-byte GBK code, lead byte 0x81 to 0xfe and trail byte 0x40 to 0xfe, is compared
		// with the JDK's decoder. The hex code is passed as the failure message, so a mismatch
		// names its bytes.
		for (int b = 0x81; b <= 0xfe; b++) {
			for (int a = 0x40; a <= 0xfe; a++) {
				byte[] pair = { (byte) b, (byte) a };
				String jdk;
				try {
					// decode(ByteBuffer) resets the decoder on each call, so one instance serves
					// the whole loop.
					jdk = gbk.decode(ByteBuffer.wrap(pair)).toString();
				} catch (CharacterCodingException e) {
					continue; // a code the JDK does not map
				}
				if (Character.getType(jdk.charAt(0)) == Character.PRIVATE_USE) {
					continue; // GBK's user-defined areas, which the table has no rows for
				}
				assertEquals(Integer.toHexString(b << 8 | a), jdk, GBK2UTF8.gb2utf8(pair));
			}
		}
	}
}
