/*
 * Runs the book-store screen: a search box, a button for the best-seller list, a gallery of book
 * covers and a table of categories. onCreate looks up the views, sets up the gallery and starts
 * BookAsyncTask in the background. That task fetches a book list and a category list; its
 * onPostExecute sizes the scroll view, fills the category table and starts LoadChangxiaoTask.
 * LoadChangxiaoTask turns each book's cover into a drawable for the gallery's ImageAdapter and
 * then cancels the loading dialog. Search, category and best-seller actions all open ResultView
 * with a "title" mode extra, and onActivityResult finishes this screen or refills the search box
 * from the reply.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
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
import com.norvavel.ebook.uxbook.utility.ScreenSizeFactory;
import com.norvavel.ebook.uxbook.utility.StringUtils;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.util.Vector;

public class ShukuView extends Activity {

	EditText searchEt;
	ImageView searchBtn;
	ImageView changxiaobt;
	TableLayout tbType;
	Gallery changxiaobooks;
	TextView fileTV;
	ScrollView sv;
	/**
	 * Loading dialog built in loadInformation for BookAsyncTask; it stays open across both tasks
	 * and is cancelled only when LoadChangxiaoTask finishes.
	 */
	ProgressDialog mProgress;
	ProgressDialog nProgress;
	String tag = "ShukuView";
	/**
	 * Application context, set in loadInformation and handed to LoadChangxiaoTask for loading
	 * covers.
	 */
	Context ctx;

	/**
	 * Null until BookAsyncTask delivers its first result, so gallery clicks made before then do
	 * nothing.
	 */
	Vector<Book> mfList; // current books
	Vector<Book> mCXList;
	DataService dataservice;

	Menu menu;

	/**
	 * Dismisses the loading dialog so it does not outlive the activity if the tasks are still
	 * running.
	 */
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

	/**
	 * Item 0 hands the main-button result to BookUtils and closes this screen; item 1 only closes
	 * it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			BookUtils.onMainButtonResult(ShukuView.this, GlobeConstant.SHUKUVIEW);
			this.finish();
			break;
		case 1:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BookUtils.hideTitle(this);
		// findViews() must run before initPostCatalog() and loadInformation(), which both use the
		// views it looks up.
		this.dataservice = new DataService(this);
		setContentView(R.layout.shuku);
		findViews();
		initPostCatalog();
		this.loadInformation();
		setListeners();
	}

	/**
	 * Keeps the search box to one line and closes the soft keyboard, then starts BookAsyncTask
	 * with a dialog bound to it.
	 */
	private void loadInformation() {
		searchEt.setLines(1);
		searchEt.setFocusable(true);
		BookUtils.closeSoftKeyboard(this, searchEt);
		ctx = getApplicationContext();
		BookAsyncTask task = new BookAsyncTask();
		mProgress = BookUtils.makeProgressDialog(ShukuView.this, task);
		task.execute(setParams());
	}

	/**
	 * Only element is the stored id from BookUtils.getDbWid; BookAsyncTask reads "-1" there as
	 * meaning no id is stored yet.
	 */
	private String[] setParams() {
		String[] params = new String[1];
		params[0] = BookUtils.getDbWid(ShukuView.this);
		return params;
	}

	private void setListeners() {
		// listener of searchBtn.
		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String fileName = searchEt.getText().toString();
				if (StringUtils.isEmpty(fileName)) {
					Toast.makeText(ShukuView.this, "关键词不能为空！",
							Toast.LENGTH_LONG).show();

				} else {
					openSearchPage(fileName);
				}
			}
		});

		// Each category view carries its Book as its tag, and its id and name are passed to
		// openTypePage. This listener is set after loadInformation starts the task, but
		// loadTypeList reads it only in onPostExecute, which runs on the UI thread after onCreate
		// has returned.
		typeviewListener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(tag, "tag=" + v.getTag().toString());
				openTypePage(((Book) v.getTag()).id,((Book)v.getTag()).name);
			}
		};

		changxiaobt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openChangxiaoPage();
			}
		});

		searchEt.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.v("before", s.toString());
				temp = s;
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.v("onTextChanged", s.toString());
			}

			public void afterTextChanged(Editable s) {

				// limit the search keyword to 20 characters
				if (s.toString().length() > GlobeConstant.TEXT_MAX) {
					int end = GlobeConstant.TEXT_MAX;
					searchEt.setText(s.toString().substring(0, end));
					searchEt.setSelection(end);
					Toast.makeText(ShukuView.this, "输入内容过长", Toast.LENGTH_SHORT)
							.show();
				}
				Log.v("afterTextChanged", s.toString());
			}
		});

	}

	public void openBookPage(Book book) {
		BookUtils.openNewActivityForResult(book, ShukuView.this,
				BookDownView.class, false, GlobeConstant.SHUKUVIEW);
	}

	/**
	 * Each ResultView launcher sets a "title" mode ("type", "changxiao" or "search") and an "_id".
	 * For a search, "_id" holds the keyword itself. Each one uses request code SHUKUVIEW.
	 */
	private void openTypePage(String typeid, String name) {
		Intent resultView = new Intent(this, ResultView.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "type");
		bundle.putString("_id", typeid);
		bundle.putString("name", name);
		resultView.putExtras(bundle);
		startActivityForResult(resultView, GlobeConstant.SHUKUVIEW);
	}

	private void openChangxiaoPage() {
		Intent resultView = new Intent(this, ResultView.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "changxiao");
		bundle.putString("name", "畅销排行");
		bundle.putString("_id", "1");
		resultView.putExtras(bundle);
		startActivityForResult(resultView, GlobeConstant.SHUKUVIEW);
	}

	private void openSearchPage(String keyword) {
		Intent resultView = new Intent(this, ResultView.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "search");
		bundle.putString("_id", keyword);
		resultView.putExtras(bundle);
		startActivityForResult(resultView, GlobeConstant.SHUKUVIEW);
	}

	/**
	 * Acts only on replies from the listed screens. A non-empty "mbtn" extra finishes this
	 * activity, but the method does not return there, so the search box is still updated. A
	 * non-empty "resultkeyword" is put back in the box with the cursor at its end; otherwise the
	 * box is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "requestCode " + requestCode + " resultCode" + resultCode);
		if (resultCode == GlobeConstant.CHAPTERVIEW || resultCode == GlobeConstant.BOOKDOWNVIEW || resultCode == GlobeConstant.RESULTVIEW
				|| resultCode == GlobeConstant.CONTENTVIEW || resultCode == GlobeConstant.SHUKUVIEW) {
			Log.d(tag, String.valueOf(data == null));
			if (data != null && !StringUtils.isEmpty(data.getStringExtra("mbtn"))) {
				this.finish();
			}
			if (data != null && !StringUtils.isEmpty(data.getStringExtra("resultkeyword"))) {
				String resultkeyword = data.getStringExtra("resultkeyword");
				searchEt.setText(resultkeyword);
				searchEt.setSelection(resultkeyword.length());
			} else {
				searchEt.setText("");
			}
		}
	}

	private void initPostCatalog() {
		changxiaobooks.setSelected(true);
		changxiaobooks.setAdapter(new ImageAdapter(this));
		changxiaobooks.setTag(0);
		// The clicked position indexes mfList directly, so gallery positions follow the same order
		// as the fetched book list.
		changxiaobooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (mfList != null) {
					Book book = mfList.get(position);
					if (book != null) {
						openBookPage(book);
					}
				}
			}
		});

		changxiaobooks.setGravity(Gravity.BOTTOM);
		changxiaobooks.setSelection(3);
		changxiaobooks.setSpacing(15);

		ImageAdapter adpt = (ImageAdapter) changxiaobooks.getAdapter();
		adpt.notifyDataSetChanged();
	}

	private void findViews() {
		searchEt = (EditText) findViewById(R.id.searchET);
		searchBtn = (ImageView) findViewById(R.id.searchBtn);
		changxiaobt = (ImageView) findViewById(R.id.changxiao);

		tbType = (TableLayout) findViewById(R.id.typelist);

		changxiaobooks = (Gallery) findViewById(R.id.changxiaolist);
		sv = (ScrollView) findViewById(R.id.ScrollView01);
	}

	/**
	 * Despite its argument, this only logs the list size and sets the scroll view height. Cooper
	 * displays take the height from a dimension resource; other screens get it from
	 * ScreenSizeFactory.setHeight with 46 in landscape or 52 in portrait.
	 */
	private void loadnewsList(Vector<Book> vect) {
		Log.d(tag, "load new books'size" + vect.size());
		Configuration cfg = this.getResources().getConfiguration();
		// Any orientation but landscape and portrait leaves the scroll view height unchanged.
		if (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation) {
			if (DisplayUtils.isCooperDisplay(this)) {
				Log.i("display", "haha");
				sv.getLayoutParams().height = (int) this.getResources()
					.getDimension(R.dimen.shukuscrollviewland);
			} else {
				sv.getLayoutParams().height = ScreenSizeFactory.setHeight(ShukuView.this,46);
			}
		} else if (Configuration.ORIENTATION_PORTRAIT == cfg.orientation) {
			if (DisplayUtils.isCooperDisplay(this)) {
				sv.getLayoutParams().height = (int) this.getResources()
					.getDimension(R.dimen.shukuscrollviewport);
			} else {
				sv.getLayoutParams().height = ScreenSizeFactory.setHeight(ShukuView.this,52);
			}
		}
	}

	private void loadTypeList(Vector<Book> vect) {
		BookUtils.loadTypeList(vect, 3, ShukuView.this, typeviewListener, tbType);
	}

	View.OnClickListener typeviewListener;

	private class BookAsyncTask extends
			AsyncTask<String, Integer, Vector<Object>> {

		/**
		 * Ends up as [book list, category list] on success, or [""] when the book list fetch
		 * returns null; onPostExecute tests element 0 against "" to tell the two apart.
		 */
		Vector<Object> list = new Vector<Object>();
		XmlParse parse = new XmlParse(ShukuView.this);

		/**
		 * Publishes 0, 50 and 90 to drive the dialog through BookUtils.loading. With no stored id,
		 * it asks parseInfo for one and registers it with DataService before fetching the category
		 * list for it.
		 */
		@Override
		protected Vector<Object> doInBackground(String... params) {

			this.publishProgress(0);
			int w;
			if (params[0].equals("-1")) {
				w = parse.parseInfo(-1);
				dataservice.register(w + "");
			} else {
				w = Integer.parseInt(params[0]);
			}
			Log.d(tag, "in doInBackground w " + w);
			Vector<Book> newBooklist = parse.parseBooklistNew(4520, 5);

			if (newBooklist != null) {
				list.add(newBooklist);
				this.publishProgress(50);
				Vector<Book> dir = parse.parseDir(w);
				Log.d(tag, dir.toString());
				list.add(dir);
				
				this.publishProgress(90);
				
				Log
						.d(tag, "in doInBackground parseNewbook " + list.size());
				
			} else {
				list.add("");
			}
			return list;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			ShukuView.this.finish();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			super.onProgressUpdate(progress);
			BookUtils.loading(mProgress, progress[0], this, ShukuView.this, GlobeConstant.SHUKUVIEW);

		}

		/**
		 * On success it stores the books, sizes the scroll view and starts LoadChangxiaoTask with
		 * its own dialog, then fills the category table. Otherwise it reports a connection timeout
		 * through NetTool, using mProgress.
		 */
		@Override
		protected void onPostExecute(final Vector<Object> result) {
			if (!"".equals(result.get(0))) {
				Log.d(tag, "in doInBackground"
						+ (result.get(0)).getClass());
				mfList = (Vector<Book>) result.get(0);
				loadnewsList(mfList);
				LoadChangxiaoTask task = new LoadChangxiaoTask(ShukuView.this.ctx);
				nProgress = BookUtils.makeProgressDialog(ShukuView.this, task);
				task.execute(mfList);
				if (!"".equals(result.get(1))) {
					loadTypeList((Vector<Book>) result.get(1));
				}else{
					NetTool.timeoutConnectHttp(ShukuView.this, mProgress);
				}

			} else {
				
				NetTool.timeoutConnectHttp(ShukuView.this, mProgress);

			}
		}
	}

	/**
	 * Turns the books' covers into drawables off the UI thread and gives them to the gallery's
	 * ImageAdapter.
	 */
	private class LoadChangxiaoTask extends
			AsyncTask<Vector<Book>, Integer, Vector<Drawable>> {
		private Vector<Drawable> mLoadChangxiao = new Vector<Drawable>();
		Context ctx;

		LoadChangxiaoTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected Vector<Drawable> doInBackground(Vector<Book>... params) {

			this.publishProgress(0);
			// A null cover list makes this task return null, and onPostExecute then leaves the
			// adapter unchanged.
			Vector<Bitmap> bitmaps = BookUtils.getBookCovers(ctx, 
					ShukuView.this.changxiaobooks, params[0]);
			if (bitmaps != null) {
				for (int i = 0; i < bitmaps.size(); i++) {
					this.publishProgress(50);
					Bitmap bitmap = bitmaps.get(i);
					mLoadChangxiao.add(new BitmapDrawable(bitmap));
				}
			} else {
				return null;
			}

			return mLoadChangxiao;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			ShukuView.this.finish();
		}

		/**
		 * Calls only the superclass, so the progress values this task publishes change nothing on
		 * screen.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {

			super.onProgressUpdate(progress);
		}

		/**
		 * Always returns true, so the caller's cancel always runs.
		 */
		private boolean dismissProgress() {
			this.publishProgress(100);
			return true;
		}

		@Override
		protected void onPostExecute(Vector<Drawable> result) {
			super.onPostExecute(result);
			if (null != result && !result.isEmpty()) {
				ImageAdapter adpt = (ImageAdapter) ShukuView.this.changxiaobooks
						.getAdapter();
				adpt.setBitmapDrawable(result);
				adpt.notifyDataSetChanged();
			}
			// The dialog cancelled here is mProgress, the one from BookAsyncTask. It is cancelled
			// whether or not any covers loaded.
			if (this.dismissProgress()) {
				mProgress.cancel();
			}
		}
	}
}
