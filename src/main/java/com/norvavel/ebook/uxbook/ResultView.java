/*
 * Shows a list of books, either a fixed listing or category chosen by the starting intent, or the
 * results of a keyword search. onCreate binds the views, reads the intent extras and starts a
 * BookAsyncTask. The task resolves a numeric wid, picks an XmlParse call by mode string, and
 * onPostExecute fills the table through loadList. Tapping a row opens BookDownView for a result,
 * and the search button reruns the task in search mode. Menu item 0, or a returned "mbtn" extra,
 * reports back to the main screen and closes this one.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.DisplayUtils;
import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.NetTool;
import com.norvavel.ebook.uxbook.utility.StringUtils;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.util.Vector;

/**
 * 搜索结果界面，书籍按类别
 * 
 */
public class ResultView extends Activity {

	String tag = "ResultView";
	EditText searchEt;
	ImageView searchBtn;
	Context ctx;
	String name;
	String title;
	TextView pagetitle;
	String w;
	Menu menu;

	TextView fileTV;
	TableLayout tbList;
	/**
	 * pagenotemp is the page the running search asks for, and 0 means "take pageno". On a
	 * successful load, onPostExecute copies pagenotemp back into pageno, so a listing load leaves
	 * pageno at 0 until the next search resets it.
	 */
	int pageno = 1;
	private int pagenotemp = 0;

	/**
	 * Replaced each time a task starts; onDestroy dismisses only the latest one so its window is
	 * not left attached to a finished activity.
	 */
	ProgressDialog mProgress;
	View.OnClickListener bookviewListener;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgress != null) {
			mProgress.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		BookUtils.onCreateOptionsMenuForChapter(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 0 notifies through onMainButtonResult before closing, id 1 only closes, and any other
		// id falls through to the default handling.
		switch (item.getItemId()) {
		case 0:
			BookUtils.onMainButtonResult(ResultView.this, GlobeConstant.RESULTVIEW);// 返回主界面
			finish();
			break;
		case 1:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BookUtils.hideTitle(this);
		setContentView(R.layout.result);

		// Order matters: loadInformation uses pagetitle, searchEt and sv, so the views must be
		// bound first.
		findViews();
		loadInformation();
		setListeners();
	}

	private void loadInformation() {
		//目录搜索框位置布局动态设置
		if (DisplayUtils.isCooperDisplay(this)) {
			// On displays matched by isCooperDisplay, the scroll view height is overridden from a
			// dimension resource.
			sv.getLayoutParams().height=(int)getResources().getDimension(R.dimen.reultscrollview);
		}
		//目录搜索框输入长度限制
		searchEt.setMaxLines(1);
		ctx = getApplicationContext();
		// "title" selects the mode, "name" is the heading for listings, and "_id" is the search
		// term or the category id.
		Bundle bl = getIntent().getExtras();
		title = bl.getString("title");
		name = bl.getString("name");
		mKeyWord = bl.getString("_id");
		// The id is captured before mKeyWord is cleared for listings, so the task still receives
		// it while the search box stays empty.
		final String keyWord = mKeyWord;
		w = BookUtils.getDbWid(this);
		// Both title and _id must be non-empty; otherwise no task runs and only the error toast
		// appears.
		if (!StringUtils.isEmpty(title) && !StringUtils.isEmpty(mKeyWord)) {
			// These five titles are shown under the passed name; any other title is treated as a
			// keyword search and its term prefills the box.
			if (title.equals("type") || title.equals("changxiao")
					|| title.equals("hotbook") || title.equals("newbook")
					|| title.equals("freebook")) {
				pagetitle.setText(name);
				pagetitle.setTextColor(-9289688);
				pagetitle.setTextSize(25.0F);
				mKeyWord = "";
			} else {
				searchEt.setText(mKeyWord);
				pagetitle.setText(R.string.searchresult);
				pagetitle.setTextColor(-9289688);
				pagetitle.setTextSize(25.0F);
			}
			BookAsyncTask task = new BookAsyncTask();
			mProgress = BookUtils.makeProgressDialog(this, new AsyncTask[] { task });
			// doInBackground reads the arguments by position: keyword or id, then mode, then the
			// wid string.
			task.execute(keyWord, title, w);
		} else {
			Toast.makeText(ResultView.this, "网络连接不正确，请重新检查！",
					Toast.LENGTH_LONG).show();
		}
	}

	private void setListeners() {
		ButtonListener bl = new ButtonListener();
		searchBtn.setOnClickListener(bl);
		bookviewListener = new View.OnClickListener() {

			public void onClick(View v) {
				// The listener expects the clicked view's tag to hold a Book.
				Book book = (Book) v.getTag();
				openBookPage(book);
			}
		};

		searchEt.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				temp = s;
			}

			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

			}

			public void afterTextChanged(Editable s) {
				// Input past TEXT_MAX is cut to its first TEXT_MAX characters with the cursor at
				// the end. The setText call fires this watcher again, but the new length is within
				// the limit, so it does not repeat.
				if (s.toString().length() > GlobeConstant.TEXT_MAX) {
					int end = GlobeConstant.TEXT_MAX;
					searchEt.setText(s.toString().substring(0, end));
					searchEt.setSelection(end);
					Toast.makeText(ResultView.this, "输入内容过长", Toast.LENGTH_SHORT)
							.show();
				}
				Log.v("afterTextChanged", s.toString());
			}
		});
	}

	private ScrollView sv;
	private void findViews() {
		pagetitle = (TextView) findViewById(R.id.pagetitle);
		searchEt = (EditText) findViewById(R.id.searchET);
		searchBtn = (ImageView) findViewById(R.id.searchBtn);
		tbList = (TableLayout) findViewById(R.id.resultlist);
		sv=(ScrollView)findViewById(R.id.ScrollView01);
	}

	@SuppressWarnings("unused")
	private void openmain() {
		BookUtils.onMainButtonResult(ResultView.this, GlobeConstant.RESULTVIEW);// 返回主界面
		finish();
	}

	private void openBookPage(Book book) {
		// The book is passed both by id and as a serialized object; the reply comes back to
		// onActivityResult under the RESULTVIEW request code.
		Intent intent = new Intent(ResultView.this, BookDownView.class);
		Bundle bl = new Bundle();
		bl.putString("bookid", book.id);
		bl.putSerializable("book", book);
		intent.putExtras(bl);
		ResultView.this.startActivityForResult(intent, GlobeConstant.RESULTVIEW);
	}

	private void openSearchPage(String keyWord) {
		// Forcing the mode to "search" makes loadList treat the new results as a search.
		title = "search";
		w = BookUtils.getDbWid(this);
		pagetitle.setText(R.string.searchresult);
		BookAsyncTask task = new BookAsyncTask();
		mProgress = BookUtils.makeProgressDialog(this, new AsyncTask[] { task });
		task.execute(keyWord, "search", w);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// This screen closes only for a BOOKDOWNVIEW result that carries a non-empty "mbtn" extra,
		// passing the return on toward the main screen.
		if (resultCode == GlobeConstant.BOOKDOWNVIEW && i != null) {
			if (!StringUtils.isEmpty(i.getStringExtra("mbtn"))) {// 在子窗口点主界面按钮
				BookUtils.onMainButtonResult(ResultView.this, GlobeConstant.RESULTVIEW);
				this.finish();
			}
		}
	}

	class ButtonListener implements View.OnClickListener {

		public void onClick(View v) {
			String fileName = (searchEt.getText()).toString();
			if (StringUtils.isEmpty(fileName)) {
				Toast.makeText(ResultView.this, "关键词不能为空！",
						Toast.LENGTH_LONG).show();
			} else {

				switch (v.getId()) {
				case R.id.searchBtn:// 搜索
					mKeyWord = fileName;
					// Resetting both page fields makes doInBackground take pageno, so a new search
					// starts at page 1.
					pageno = 1;
					pagenotemp = 0;
					openSearchPage(fileName);
					break;
				default:
					break;
				}
			}
		}

	}

	String mKeyWord;

	private class BookAsyncTask extends AsyncTask<String, Integer, Vector<Object>> {
		XmlParse parse;

		private BookAsyncTask() {
			parse = new XmlParse(ResultView.this);
		}

		@Override
		protected Vector<Object> doInBackground(String... args) {
			publishProgress(10);
			int wid;
			try {
				// If the passed wid does not parse, the stored one is read again, and if that also
				// fails the exception propagates.
				wid = Integer.parseInt(args[2]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				wid = Integer.parseInt(BookUtils.getDbWid(ResultView.this));
			}
			// A wid of -1 means none is known yet: parseInfo fetches one, and DataService
			// registers it before any listing is requested.
			if (-1 == wid) {
				wid = parse.parseInfo(-1);

				DataService data = new DataService(ResultView.this);
				data.register(wid + "");
				data.close();
			}
			Vector<Object> result;
			// "type" lists a category by id. The four listing modes ignore the keyword and call
			// parseSecondBook with fixed ids. Each listing result is wrapped as the only element
			// of a new vector, with "" standing in when the parse returned null.
			if (args[1].equals("type")) {// 按类型搜索
				result = parse.parseDirlist(args[0], wid);
			} else if (args[1].equals("changxiao")) {// 畅销
				Vector<Book> temp = parse
						.parseSecondBook(4520);
				result = new Vector<Object>();
				if (temp != null) {
					result.add(temp);
				} else {
					result.add("");
				}
			} else if (args[1].equals("newbook")) {// 新书推荐
				Vector<Book> temp = parse
						.parseSecondBook(4501);
				result = new Vector<Object>();
				if (temp != null) {
					result.add(temp);
				} else {
					result.add("");
				}
			} else if (args[1].equals("hotbook")) {// 热门推荐
				Vector<Book> temp = parse
						.parseSecondBook(4502);
				result = new Vector<Object>();
				if (temp != null) {
					result.add(temp);
				} else {
					result.add("");
				}
			} else if (args[1].equals("freebook")) {
				Vector<Book> temp = parse
						.parseSecondBook(4503);
				result = new Vector<Object>();
				if (temp != null) {
					result.add(temp);
				} else {
					result.add("");
				}
			} else {// 搜索
				// This field is read and written on the background thread; onPostExecute reads it
				// later on the UI thread.
				if (pagenotemp == 0) {
					pagenotemp = pageno;
				}
				result = parse.parseSearchresult(args[0], wid, pagenotemp, 1);
			}
			publishProgress(90);
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancelling the task also closes the screen.
			ResultView.this.finish();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The values 10, 90 and 100 are forwarded to BookUtils.loading along with this task
			// and the dialog.
			BookUtils.loading(mProgress, values[0], this, ResultView.this, GlobeConstant.RESULTVIEW);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Vector<Object> result) {
			BookUtils.closeSoftKeyboard(ResultView.this, searchEt);
			// A null result clears the table. A first element of "" is handed to the timeout
			// handler. Otherwise the first element is taken as the Book vector.
			if (result == null) {
				tbList.removeAllViews();//清空下方列表
				Toast.makeText(ResultView.this, "无搜索结果，请更换关键词！",
						Toast.LENGTH_LONG).show();
			} else if (result.get(0).equals("")) {//网络不好
				NetTool.timeoutConnectHttp(ResultView.this, mProgress);
			} else {
				pageno = pagenotemp;
				loadList((Vector<Book>) result.get(0));
			}

			// The final 100 is sent only after the table has been rebuilt.
			publishProgress(100);

		}

	}

	/**
	 * In "type" mode the vector goes to BookUtils.loadList even when it is empty. Other modes show
	 * a centered notice row instead of an empty table.
	 */
	public void loadList(Vector<Book> obj) {
		tbList.removeAllViews();
		if (title.equals("type")) {
			BookUtils.loadList(obj, 1, ResultView.this, bookviewListener, tbList);
		} else {
			if (obj.size() > 0) {
				BookUtils.loadList(obj, 1, ResultView.this, bookviewListener,
						tbList);
			} else {
				TextView tv = new TextView(this);
				tv.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
				tv.setGravity(Gravity.CENTER);
				BookUtils.setTextType(tv, "没有搜到您要的书籍！请换其他关键词试试！",
						18, GlobeConstant.YELLOW);
				tbList.addView(tv);
			}
		}
	}
}
