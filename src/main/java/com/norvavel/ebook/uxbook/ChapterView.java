/*
 * Loads a book's chapter list in the background and shows it as a grid of clickable chapter names.
 * initContent turns the Book passed in the intent into four string parameters and shows the
 * progress dialog. It then runs ChapterAsyncTask, which may register a new wid, fetches the
 * chapters through XmlParse and saves them. onPostExecute fills in the title and the grid. A click
 * on a chapter either starts the fee flow, which runs OpenSmsAsyncTask before opening the chapter,
 * or opens ContentView directly. Both tasks report into the shared mProgress dialog, which
 * onDestroy dismisses.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.data.Chapter;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.DisplayUtils;
import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.LocalUtils;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.NetTool;
import com.norvavel.ebook.uxbook.utility.ScreenSizeFactory;
import com.norvavel.ebook.uxbook.utility.StringUtils;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.util.Vector;

public class ChapterView extends Activity {

	Book book;
	Context ctx;
	DataService dataservice;
	private ImageView logoimage;
	private TextView tv;
	private TableLayout info;
	/**
	 * Replaced by buildOl for each cell just before setTextView reads it. Because of that order,
	 * each cell gets the listener built for its own chapter.
	 */
	private View.OnClickListener ol;
	private static final String TAG = "ChapterView";
	ProgressDialog mProgress;
	private ScrollView sv;
	/**
	 * The cell clicked most recently, given the selector background when its chapter opens.
	 */
	private View chapterTextView;
	/**
	 * Captured once, from the first cell clicked through the direct-open path, and never
	 * overwritten after that.
	 */
	private Drawable chapterTextViewBackGround;
	Menu menu;

	/**
	 * Dismissing the shared dialog here stops it from staying attached after the activity is gone.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (mProgress != null) {
			mProgress.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        BookUtils.hideTitle(this);
		setContentView(R.layout.chapter);
		findViews();
		initContent();
		setListeners();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initContent() {
		// On displays that DisplayUtils reports as this type, the logo is resized to a square
		// whose side comes from a dimension resource.
		if(DisplayUtils.isCooperDisplay(this)) {
            int h = (int)getResources().getDimension(R.dimen.logoheight);
            DisplayUtils.changeViewSize(logoimage, h, h);
        }
		dataservice = new DataService(this);
		ctx = getApplicationContext();
		Intent intent = getIntent();
		book = (Book) intent.getSerializableExtra("book");
		// With no Book extra, a bare Book is built that carries only the "bookid" extra.
		if (book == null) {
			book = new Book();
			book.id = intent.getStringExtra("bookid");
		}
		// Makes name and title agree. A non-empty name wins and is copied into title; otherwise
		// title is copied into name.
		if (StringUtils.isEmpty(book.name)) {
			book.name = book.title;
		} else {
			book.title = book.name;
		}
		book.curIndex = 1;
		// Parameter order is wid, book id, f and dir id. Missing values become empty strings,
		// except f, which becomes the string of Integer.MIN_VALUE because the task parses that
		// slot with Integer.valueOf.
		String[] params = new String[4];
		params[0] = BookUtils.getDbWid(this);
		if (!StringUtils.isEmpty(book.id)) {
			params[1] = book.id;
		} else {
			params[1] = "";
		}
		if (book.f != null && !"".equals(book.f)) {
			params[2] = String.valueOf(book.f);
		} else {
			params[2] = String.valueOf(Integer.MIN_VALUE);
		}
		if (book.dirid != null) {
			params[3] = book.dirid;
		} else
			params[3] = "";
		Log.d("----------------------------------------------book.dir="+params[3]);
		ChapterAsyncTask cat = new ChapterAsyncTask();
		// The dialog is tied to this task before execute. The loading call at 1 shows it before
		// any background work starts.
		mProgress = BookUtils.makeProgressDialog(ChapterView.this, cat);
		BookUtils.loading(mProgress, 1, null, ChapterView.this, GlobeConstant.CHAPTERVIEW);
		cat.execute(params);

	}

	private void buildInfoRow(Book book) {
		// len is the chapter count set in onPostExecute. The grid uses 3 columns above 100
		// chapters and 2 otherwise, with the row count rounded up. For example, 101 chapters gives
		// 3 columns and 101/3 = 33 remainder 2, so 34 rows.
		int len = book.index;
		int column = 2;
		if (len > 100) {
			column = 3;
		}
		int row;

		if (len % column == 0) {
			row = len / column;
		} else {
			row = len / column + 1;
		}
		// Example: a screen width of 480 with 3 columns gives (480 - 10) / 3 = 156 per cell.
		int width = (ScreenSizeFactory.getWidth(ChapterView.this) - 10) / column;
		for (int i = 0; i < row; i++) {
			TableRow tableRow = new TableRow(this);
			for (int j = 0; j < column; j++) {
				int curr = i * column + j;
				// Slots past the last chapter are skipped, so the final row can be shorter than
				// the others.
				if (curr < len) {
					Chapter chapter = book.chapterVec.get(curr);
					buildOl(book, chapter.chapter);
					Log.d(TAG, chapter.toString());
					TextView tv = BookUtils.setTextView(book, chapter.name, ol, this);
					tv.setWidth(width);
					tv.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					BookUtils.setTextType(tv, null, 18, Color.BLACK);
					tableRow.addView(tv);
				}
			}
			info.addView(tableRow);
		}
	}

	/**
	 * The chapter id must be a numeric string. Ids are treated as 1-based when looking up the fee,
	 * so "5" reads index 4, while 0 reads index 0.
	 */
	private void buildOl(final Book book, final String chapterid) {
		ol = new View.OnClickListener() {
			public void onClick(View v) {
				int cid = Integer.valueOf(chapterid);
				// Stays at -2 when chapterVec is null. That value can never equal 1, so the
				// chapter opens directly.
				int fee = -2;
				if(book.chapterVec != null) {
					fee = Integer.valueOf(book.chapterVec.get(cid == 0 ? cid : cid-1).fee);
				}
				// The fee flow needs all four conditions. It swaps mProgress for a dialog tied to
				// the SMS task and lets BookUtils.openFeeDialog take over from there.
				if (!LocalUtils.isFreeModel()
						&& fee == 1
						&& !StringUtils.isEmpty(book.com)
						&& !StringUtils.isEmpty(book.port)) {
					OpenSmsAsyncTask oat = new OpenSmsAsyncTask();
					mProgress = BookUtils.makeProgressDialog(ChapterView.this, oat);
					BookUtils.openFeeDialog(ChapterView.this, book, oat, chapterid);
				} else {
					if(null == chapterTextViewBackGround) {
						chapterTextViewBackGround = v.getBackground();
					}
					chapterTextView = v;
					chapterTextView.setBackgroundResource(R.drawable.textview_selector);
					openContentView(book, cid);
				}
			}
		};
	}

	private void findViews() {
		tv = (TextView) findViewById(R.id.chapterTitle);
		info = (TableLayout) findViewById(R.id.chapterinfo);
		sv = (ScrollView) findViewById(R.id.chapterscroll);
		logoimage = (ImageView)findViewById(R.id.logoimage);
	}

	private class ChapterAsyncTask extends
			AsyncTask<String, Integer, Vector<Chapter>> {
		XmlParse parse = new XmlParse(ChapterView.this);

		@Override
		protected Vector<Chapter> doInBackground(String... params) {
			Vector<Chapter> chapters = new Vector<Chapter>();
			int wid = 0;
			publishProgress(10);
			// "-1" means no wid is stored yet: fetch one and register it
			if (params[0].equals("-1")) {
				// The wid returned by parseInfo is stored through register, so the next run reads
				// it from the database instead of fetching again.
				wid = parse.parseInfo(-1);
				dataservice.register(wid + "");
			} else {
				wid = Integer.parseInt(params[0]);
			}
			publishProgress(50);
			// An empty book id skips the chapter request. A null result leaves the grid empty, but
			// the progress still reaches 100. A failed request gives an empty list.
			if (!StringUtils.isEmpty(params[1])) {
				// params[2] is parsed back to an int here, which is why initContent never leaves
				// that slot empty.
				chapters = parse.parseChapter(book.id, null, wid, Integer.valueOf(params[2]), params[3]);
				if (chapters == null)
					return new Vector<Chapter>();
				// Chapters are saved to the database before the list is handed back to the UI
				// thread.
				dataservice.saveOrUpdateChapter(chapters);
				publishProgress(90);
				return chapters;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			BookUtils.loading(mProgress, values[0], this, ChapterView.this, GlobeConstant.CHAPTERVIEW);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			ChapterView.this.finish();
		}

		@Override
		protected void onPostExecute(Vector<Chapter> result) {
			// The result has three cases. Null, from an empty book id, builds nothing. An empty
			// list goes to the timeout handler. A non-empty list sets chapterVec and index, uses
			// the first chapter's name as the title when book.title is empty, and builds the grid.
			if (result != null) {
				if(result.isEmpty()){
					NetTool.timeoutConnectHttp(ChapterView.this, mProgress);
					publishProgress(100);
					return;
				}else{
					book.chapterVec = result;
					book.index = book.chapterVec.size();
				String title = null;
					if (StringUtils.isEmpty(book.title)) {
						title = book.chapterVec.get(0).name;
					} else {
						title = book.title;
					}
				tv.setText(title);
				buildInfoRow(book);
				}
			}
			publishProgress(100);
		}
	}

	private void openContentView(Book book, int chapterid) {
		Intent chapterIntent = new Intent(ChapterView.this, ContentView.class);
		chapterIntent.putExtra("book", book);
		chapterIntent.putExtra("bookid", book.id);
		chapterIntent.putExtra("chapterid", chapterid);
		chapterIntent.putExtra("WID", BookUtils.getDbWid(this));
		// Uses CHAPTERVIEW as the request code.
		startActivityForResult(chapterIntent, GlobeConstant.CHAPTERVIEW);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A ContentView return with "mbtn" reports the main button upward and then finishes. A
		// CHAPTERVIEW return with "mbtn" only finishes.
		if(resultCode == GlobeConstant.CONTENTVIEW && data != null && !StringUtils.isEmpty(data.getStringExtra("mbtn"))){
			BookUtils.onMainButtonResult(this, GlobeConstant.CHAPTERVIEW);
			this.finish();
		}
		if(resultCode == GlobeConstant.CHAPTERVIEW && data != null && !StringUtils.isEmpty(data.getStringExtra("mbtn"))){
			this.finish();
		}
	}

	/**
	 * params[0] is the chapter id. It is kept in a field so onPostExecute can open that chapter
	 * after BookUtils.openSms returns.
	 */
	private class OpenSmsAsyncTask extends AsyncTask<String, Integer, Void> {
		private String mchapterid;

		@Override
		protected Void doInBackground(String... params) {
			mchapterid = params[0];
			publishProgress(10);
			BookUtils.openSms(ChapterView.this, book);
			publishProgress(90);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			BookUtils.loading(mProgress, values[0], this, ChapterView.this,
					GlobeConstant.CHAPTERVIEW);
		}

		@Override
		protected void onPostExecute(Void result) {
			openContentView(book, Integer.valueOf(mchapterid));
			publishProgress(100);
		}
	}

	private void setListeners() {
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		BookUtils.onCreateOptionsMenuForChapter(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same menu handling as the bookmark screen: item 0 reports the main button and finishes,
		// and item 1 only finishes.
		switch (item.getItemId()) {
		case 0:
			BookUtils.onMainButtonResult(this, GlobeConstant.CHAPTERVIEW);
			this.finish();
			break;
		case 1:
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
