/*
 * Walks the online-store screens against the test store provided by the base class: lists and
 * categories, the bookstore front page, keyword search, a book's page, its chapter list, the
 * chapter reader, bookmarks and the bookshelf. Each screen is launched with the extras its caller
 * would send. The test then waits for the load to fill a table, clicks a row or button, and checks
 * the next activity's intent, a dialog, a toast or a stored row. Paid books pass through a fee
 * dialog and SendSms, and that screen's result decides whether the chapter list opens.
 */
package com.norvavel.ebook.uxbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.sms.SendSms;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import store.PhoneStart;

/** J4 lists, J5 bookstore, J6 search, J7 book page, J8 chapters, J9 reader, J10 bookmarks, J11 bookshelf. */
public class StoreTest extends AppTest {

	private static Intent list(String title, String name, String id) {
		// ResultView chooses which list to load by title and shows name; it uses _id as the list's
		// id or, for a search, as the keyword.
		return new Intent().putExtra("title", title).putExtra("name", name).putExtra("_id", id);
	}

	private static Intent book(String id) {
		// The id goes both inside a Book and as a plain bookid extra, the two forms in which the
		// book and chapter screens are launched here.
		Book b = new Book();
		b.id = id;
		return new Intent().putExtra("book", b).putExtra("bookid", id);
	}

	private static List<String> started(Activity act) {
		List<String> names = new java.util.ArrayList<String>();
		// Drains every pending started activity, so a later call sees only activities started
		// after this one.
		for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null;) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	private static List<String> rows(Activity act, int table) {
		return texts(act.findViewById(table));
	}

	@Test
	public void listsShowTheirBooksAndARowOpensTheBookPage() {
		// The hot list holds three books, and clicking one starts the book page with that book's
		// id as bookid.
		ResultView hot = launch(ResultView.class, list("hotbook", "最热图书", "2"));
		waitFor(() -> rows(hot, R.id.resultlist).size() == 3);
		assertEquals(List.of("云海孤城", "春风十里", "星海彼岸"), rows(hot, R.id.resultlist));
		find(hot.findViewById(R.id.resultlist), "春风十里").performClick();
		Intent page = shadowOf(hot).getNextStartedActivity();
		assertEquals("103", page.getStringExtra("bookid"));

		// A category list shows only that category's books, two in this case.
		ResultView type = launch(ResultView.class, list("type", "言情", "12"));
		waitFor(() -> rows(type, R.id.resultlist).size() == 2);
		assertEquals(List.of("春风十里", "雨巷旧梦"), rows(type, R.id.resultlist));
		ResultView best = launch(ResultView.class, list("changxiao", "畅销排行", "1"));
		waitFor(() -> rows(best, R.id.resultlist).size() == 3);
	}

	@Test
	public void bookstoreShowsCategoriesAndChecksTheKeyword() {
		ShukuView shuku = launch(ShukuView.class, new Intent());
		waitFor(() -> rows(shuku, R.id.typelist).size() == 3);
		assertEquals(List.of("武侠", "言情", "科幻"), rows(shuku, R.id.typelist));
		// The best-seller gallery loads separately from the category table, so it is awaited on
		// its own.
		waitFor(() -> ((Gallery) shuku.findViewById(R.id.changxiaolist)).getAdapter().getCount() == 3);
		find(shuku.findViewById(R.id.typelist), "科幻").performClick();
		Intent type = shadowOf(shuku).getNextStartedActivity();
		assertEquals("type", type.getStringExtra("title"));
		assertEquals("13", type.getStringExtra("_id"));

		// An empty keyword only shows a toast, and no activity starts.
		shuku.findViewById(R.id.searchBtn).performClick();
		assertEquals("关键词不能为空！", ShadowToast.getTextOfLatestToast());
		EditText et = shuku.findViewById(R.id.searchET);
		// A 22-character input is cut to 20, the field's length limit.
		et.setText("一二三四五六七八九十一二三四五六七八九十多余");
		assertEquals(20, et.getText().length());
		et.setText("江湖");
		shuku.findViewById(R.id.searchBtn).performClick();
		Intent search = shadowOf(shuku).getNextStartedActivity();
		assertEquals("search", search.getStringExtra("title"));
		// A search is handed to ResultView with the title search and the keyword as _id.
		assertEquals("江湖", search.getStringExtra("_id"));
		shuku.findViewById(R.id.changxiao).performClick();
		assertEquals("changxiao", shadowOf(shuku).getNextStartedActivity().getStringExtra("title"));
	}

	@Test
	public void searchFindsByNameOrAuthorAndSearchesAgain() {
		// The first keyword matches a book name; the second search matches by author, and a query
		// that matches nothing empties the table and shows a toast.
		ResultView search = launch(ResultView.class, list("search", null, "江湖"));
		waitFor(() -> rows(search, R.id.resultlist).size() == 1);
		assertEquals("剑影江湖", rows(search, R.id.resultlist).get(0));
		((EditText) search.findViewById(R.id.searchET)).setText("苏晚晴");
		search.findViewById(R.id.searchBtn).performClick();
		waitFor(() -> rows(search, R.id.resultlist).contains("春风十里"));
		((EditText) search.findViewById(R.id.searchET)).setText("不存在的书");
		search.findViewById(R.id.searchBtn).performClick();
		waitFor(() -> rows(search, R.id.resultlist).isEmpty());
		assertEquals("无搜索结果，请更换关键词！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void freeBookPageShowsIntroAndOpensChapters() {
		// Book 101 is free, so its button goes straight to the chapter list without a fee dialog.
		BookDownView page = launch(BookDownView.class, book("101"));
		TextView title = page.findViewById(R.id.title_brief);
		waitFor(() -> title.getText().toString().equals("剑影江湖"));
		assertEquals("李青云", ((TextView) page.findViewById(R.id.info_brief)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.content_brief)).getText().toString().startsWith("少年林风"));
		page.findViewById(R.id.downbut_brief).performClick();
		ChapterView chapters = next(page, ChapterView.class);
		waitFor(() -> rows(chapters, R.id.chapterinfo).size() == 3);
	}

	/** Opens the paid book 102's page, presses its button and confirms the fee dialog. */
	private BookDownView orderPaidBook() {
		// Waits until SendSms has been started for a result, because confirming the fee dialog
		// does not start it at once.
		BookDownView page = launch(BookDownView.class, book("102"));
		TextView title = page.findViewById(R.id.title_brief);
		waitFor(() -> title.getText().toString().equals("云海孤城"));
		page.findViewById(R.id.downbut_brief).performClick();
		AlertDialog fee = latestDialog();
		assertTrue(texts(shadowOf(fee).getView()).get(0).contains("信息费2元"));
		click(fee, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
		return page;
	}

	@Test
	public void paidBookStaysClosedWithoutSmsConfirmation() {
		BookDownView page = orderPaidBook();
		ShadowActivity.IntentForResult sms = shadowOf(page).getNextStartedActivityForResult();
		// Launching SendSms sends the message right away: both the destination and the body carry
		// the book id, and the store already records the order for this device.
		SendSms send = launch(SendSms.class, sms.intent);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("1066102", sent.getDestinationAddress());
		assertEquals("DG102", sent.getText());
		assertEquals(Set.of("102"), store.ordersOf(PhoneStart.IMEI));
		// Finishing without a sent confirmation returns result code 13 with an answer that does
		// not open the chapters.
		send.finish();
		Intent answer = shadowOf(send).getResultIntent();
		assertEquals(13, shadowOf(send).getResultCode());
		shadowOf(page).receiveResult(sms.intent, 13, answer);
		assertFalse(started(page).contains(ChapterView.class.getName()));
	}

	@Test
	public void paidBookOpensOnceTheSmsWentOut() {
		BookDownView page = orderPaidBook();
		ShadowActivity.IntentForResult sms = shadowOf(page).getNextStartedActivityForResult();
		SendSms send = launch(SendSms.class, sms.intent);
		// A sent broadcast with RESULT_OK makes SendSms finish with sendsmssuccess set to true,
		// and handing that result to the book page starts the chapter list.
		send.sendOrderedBroadcast(new Intent(SendSms.ACTION_SENT), null, null, null, Activity.RESULT_OK, null, null);
		waitFor(send::isFinishing);
		assertTrue(shadowOf(send).getResultIntent().getBooleanExtra("sendsmssuccess", false));
		shadowOf(page).receiveResult(sms.intent, 13, shadowOf(send).getResultIntent());
		assertTrue(started(page).contains(ChapterView.class.getName()));
	}

	@Test
	public void chaptersAreSavedAndOpenTheReaderOrTheFeeDialog() {
		// Book 104's fee details are set on the Book extra, so a paid chapter can show the fee
		// dialog with this tip.
		Intent paid = book("104");
		((Book) paid.getSerializableExtra("book")).com = "DG104";
		((Book) paid.getSerializableExtra("book")).port = "1066104";
		((Book) paid.getSerializableExtra("book")).tip = "收费章节";
		ChapterView chapters = launch(ChapterView.class, paid);
		waitFor(() -> rows(chapters, R.id.chapterinfo).size() == 3);
		// Loading the chapter list also stores all three chapters under the book id.
		assertEquals(3, new DataService(chapters).queryChapterByBookId("104").size());
		TextView cell = find(chapters.findViewById(R.id.chapterinfo), "第三章 彼岸");
		// A chapter cell that loses focus is painted black.
		cell.getOnFocusChangeListener().onFocusChange(cell, false);
		assertEquals(Color.BLACK, ((ColorDrawable) cell.getBackground()).getColor());
		find(chapters.findViewById(R.id.chapterinfo), "第一章 启航").performClick();
		Intent read = shadowOf(chapters).getNextStartedActivity();
		assertEquals(ContentView.class.getName(), read.getComponent().getClassName());
		// The first chapter opens the reader directly with chapterid 1, while the second shows the
		// fee dialog with the book's tip.
		assertEquals(1, read.getIntExtra("chapterid", 0));
		find(chapters.findViewById(R.id.chapterinfo), "第二章 信号").performClick();
		assertEquals("收费章节", texts(shadowOf(latestDialog()).getView()).get(0));
	}

	private ContentView openReader(String bookid, int chapter) {
		// The chapter list is loaded first, which stores the book's chapters. The reader is then
		// started with only the two ids, and the helper waits for its text to appear.
		ChapterView chapters = launch(ChapterView.class, book(bookid));
		waitFor(() -> rows(chapters, R.id.chapterinfo).size() == 3);
		Intent read = new Intent().putExtra("bookid", bookid).putExtra("chapterid", chapter);
		ContentView reader = launch(ContentView.class, read);
		TextView text = reader.findViewById(R.id.curchapter);
		waitFor(() -> text.getText().length() > 0);
		return reader;
	}

	@Test
	public void readerShowsChapterTextAndMovesAndJumps() {
		ContentView reader = openReader("101", 1);
		TextView text = reader.findViewById(R.id.curchapter);
		assertTrue(text.getText().toString().startsWith("林风在山间采药"));
		assertEquals("1/3", ((TextView) reader.findViewById(R.id.contentIndex)).getText().toString());
		reader.findViewById(R.id.nextbutton).performClick();
		waitFor(() -> text.getText().toString().startsWith("师父看过古剑"));
		assertEquals("2/3", ((TextView) reader.findViewById(R.id.contentIndex)).getText().toString());
		reader.findViewById(R.id.prebutton).performClick();
		waitFor(() -> text.getText().toString().startsWith("林风在山间采药"));

		// The jump dialog refuses 9 for a book with three chapters and accepts 3.
		shadowOf(reader).clickMenuItem(2);
		AlertDialog jump = latestDialog();
		((EditText) shadowOf(jump).getView()).setText("9");
		click(jump, AlertDialog.BUTTON_POSITIVE);
		assertEquals("输入有误", ShadowToast.getTextOfLatestToast());
		shadowOf(reader).clickMenuItem(2);
		jump = latestDialog();
		((EditText) shadowOf(jump).getView()).setText("3");
		click(jump, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> text.getText().toString().startsWith("山下的客栈"));

		// Menu item 10 stores text size 25, and the reading footprint records the book at chapter
		// 3, the last chapter shown.
		shadowOf(reader).clickMenuItem(10);
		assertEquals(25, reader.getSharedPreferences(ContentView.TEXTSETTING_INFOS, 0).getInt(ContentView.TEXTSIZE, 0));
		List<Book> footprints = new DataService(reader).queryAllFootprint();
		assertEquals("剑影江湖", footprints.get(0).name);
		assertEquals(Integer.valueOf(3), footprints.get(0).curIndex);
	}

	@Test
	public void bookmarkFromTheReaderIsListedOpenedAndDeleted() {
		ContentView reader = openReader("103", 2);
		// Menu item 1 saves a bookmark, listed by book name and chapter.
		shadowOf(reader).clickMenuItem(1);
		BookMarkView marks = launch(BookMarkView.class, new Intent());
		List<String> row = rows(marks, R.id.bookmarkShow);
		assertEquals(List.of("春风十里", "第2章"), row);

		TableLayout table = marks.findViewById(R.id.bookmarkShow);
		// Clicking the row asks for confirmation, then reopens the reader at chapter 2.
		table.getChildAt(0).performClick();
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent read = shadowOf(marks).getNextStartedActivity();
		assertEquals(ContentView.class.getName(), read.getComponent().getClassName());
		assertEquals(2, read.getIntExtra("chapterid", 0));

		((android.view.ViewGroup) table.getChildAt(0)).getChildAt(3).performClick();
		// The fourth cell of the row is its delete control; after confirming, only the empty-list
		// placeholder remains.
		assertEquals("确认删除书签？", shadowOf(latestDialog()).getMessage());
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("暂时没有书签信息"), rows(marks, R.id.bookmarkShow));
	}

	@Test
	public void bookshelfListsOrderedBooksAndDeletesThemOnTheStoreToo() {
		Activity ctx = launch(BookMarkView.class, new Intent());
		// sendFee records an order for book 104, so the shelf has one bought book to show.
		new XmlParse(ctx).sendFee(1, "104", "1", "DG104", "13");
		ShubaoView shelf = launch(ShubaoView.class, new Intent());
		waitFor(() -> rows(shelf, R.id.mybought).contains("星海彼岸"));
		waitFor(() -> ((Gallery) shelf.findViewById(R.id.changxiaolist)).getAdapter().getCount() == 3);
		find(shelf.findViewById(R.id.mybought), "星海彼岸").performClick();
		assertEquals("104", shadowOf(shelf).getNextStartedActivity().getStringExtra("bookid"));
		shelf.findViewById(R.id.changxiao).performClick();
		assertEquals("changxiao", shadowOf(shelf).getNextStartedActivity().getStringExtra("title"));

		TableLayout table = shelf.findViewById(R.id.mybought);
		((android.view.ViewGroup) table.getChildAt(0)).getChildAt(2).performClick();
		// The third cell of the shelf row deletes the order. Confirming removes it from the
		// screen, from the store's orders for this device and from the local order table.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("暂时没有订购信息"), rows(shelf, R.id.mybought));
		waitFor(() -> store.ordersOf(PhoneStart.IMEI).isEmpty());
		assertFalse(new DataService(shelf).queryAllMyOrder().iterator().hasNext());

		// Afterwards the shelf comes from the database, not the store.
		new XmlParse(ctx).sendFee(1, "101", "1", "DG101", "11");
		// Book 101 is now ordered in the store, yet the new shelf stays empty.
		ShubaoView again = launch(ShubaoView.class, new Intent());
		assertEquals(List.of("暂时没有订购信息"), rows(again, R.id.mybought));
		assertNotNull(again);
	}
}
