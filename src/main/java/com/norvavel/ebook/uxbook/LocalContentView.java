/*
 * Shows one local book as a scrolling chapter view or as a page-turn widget drawn by a static
 * BookPageFactory. onCreate takes the Book from the intent, applies the saved offset, colours and
 * text size, and loads the current chapter on ContentAsyncTask. It then reads the saved page-turn
 * mode and, in that mode, builds the PageWidget. The previous and next buttons, the chapter-jump
 * dialog and the encoding menu reload the book through LocalUtils.getBookContent and refresh the
 * views through setInfo. The static page factory, bitmaps and clipbookname outlive the activity,
 * so reopening the same book keeps its page, and onStop stores that page under the file's MD5.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.pageturner.BookPageFactory;
import com.norvavel.ebook.uxbook.pageturner.Digest;
import com.norvavel.ebook.uxbook.pageturner.PageWidget;
import com.norvavel.ebook.uxbook.settings.ColorPanel;
import com.norvavel.ebook.uxbook.settings.UXApplication;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.LocalUtils;
import com.norvavel.ebook.uxbook.utility.ScreenSizeFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reader screen for one local Book; the book field is replaced by the value returned from each
 * chapter load, so every later read of book sees the latest chapter.
 */
public class LocalContentView extends Activity {
	
	/**
	 * Preference file and keys for text size and turn mode; they are shared by initTextSize,
	 * saveTextSize, onCreateOptionsMenu, initTurnPage and saveTurnPage.
	 */
	public static final String TEXTSETTING_INFOS = "TEXTSIZE_SETTINGInfos";
	public static final String TEXTSIZE = "TEXTSIZE";
	public static final String TURNPAGESETTINGS = "TURNPAGESETTINGS";
	public static final String ISCLIP = "ISCLIP";
	
	/**
	 * curIndex is the chapter shown and index the chapter count; the page buttons, jump dialog and
	 * setIndexColor all compare against these two values.
	 */
	Book book;
	Book savebook;
	Context ctx;
	/**
	 * Character offset inside the chapter text, taken from the intent; the handler turns it into a
	 * scroll position after the first load.
	 */
	private int offset;
	TextView tv;
	TextView pre;
	TextView next;
	TextView nextbutton;
	TextView prebutton;
	TextView curchapter;
	TextView contentIndex;
	ScrollView sv;
	ProgressDialog mProgress; 
	private LinearLayout main;
	private PageWidget clipPage;
	 DataService dataservice;
	Timer timer = new Timer();
	private LinearLayout scrollPage;
	private ColorPanel mColorPanel;
	/**
	 * Last text size read from preferences, 17 when none was saved.
	 */
	public static int textsize;
	
	/**
	 * True when the page-turn widget is shown instead of the scroll view.
	 */
	public boolean isClip;
	/**
	 * Default colours of the page buttons, captured in initContent before any greying so they can
	 * be restored later.
	 */
	int precolors;
	int nextcolors;
	/**
	 * Key for the saved page mark; it stays null until init_clipPage runs, so onStop saves a mark
	 * only once the page-turn view has been built.
	 */
	private String MD5;
	/**
	 * Name of the book the static page factory currently holds; init_clipPage compares it to
	 * decide whether to load a saved mark.
	 */
	public static String clipbookname = null;
	
	@Override
	protected void onStop() {
		ColorPanel.resetXColor();
		// In page-turn mode the page is kept by the file's MD5 for the next opening.
		if (isClip && MD5 != null)
			dataservice.saveOrUpdateMark(MD5, pagefactory.m_mbBufBegin, pagefactory.m_mbBufEnd);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so no scroll task scheduled by startScroll fires after the activity is
		// gone.
		timer.cancel();
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed here.
		if (mProgress != null)
			mProgress.dismiss();
		try {
			this.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	/**
	 * 创建阅读界面，得到上一个Activity传递过来的book对象
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BookUtils.hideTitle(this);
		
		// findViews must run before initColor and initTextSize, because both write to the views it
		// looks up.
		this.setContentView(R.layout.content);
		book = (Book) this.getIntent().getSerializableExtra("book");
		findViews();
		
		initOffset();
		initColor();
		initTextSize();
		initContent();
		// Opens in the page-turn mode when it was chosen last time.
		initTurnPage();
		// Must follow initTurnPage, since it builds the page widget only when isClip has been read
		// as true.
		changeEncod();
		setListeners();
	}
	
	/**
	 * 获取保存的字体大小
	 */
	private void initTextSize() {
		// Falls back to 17 sp when the size was never saved.
		textsize = getSharedPreferences(TEXTSETTING_INFOS,Context.MODE_PRIVATE).getInt(TEXTSIZE, 17);
		curchapter.setTextSize(TypedValue.COMPLEX_UNIT_SP,textsize);
	}
	
	/**
	 * 初始化是翻页的类型
	 */
	private void initTurnPage(){
		// Defaults to false, so the scroll view is used until page-turn mode is chosen from the
		// menu.
		isClip = getSharedPreferences(TURNPAGESETTINGS, Context.MODE_PRIVATE).getBoolean(ISCLIP, false);
	}
	
	
	/**
	 * 初始化界面颜色
	 */
	private void initColor(){
		SharedPreferences settings = getSharedPreferences("COLOR_SETTINGInfos", Context.MODE_PRIVATE);
		// Background defaults to 0xfff4d8, the colour resetXColor restores, and text to 0. A stored
		// value equal to its default is skipped, so it never overwrites a component already
		// changed in the shared UXApplication colors.
		int bg_color_r = settings.getInt("PAGECOOLOR_R", 255);
		if (bg_color_r != 255)
			UXApplication.mBgXColor.setR(bg_color_r);
		
		int bg_color_g = settings.getInt("PAGECOOLOR_G", 0xf4);
		if (bg_color_g != 0xf4)
			UXApplication.mBgXColor.setG(bg_color_g);
		
		int bg_color_b = settings.getInt("PAGECOOLOR_B", 0xd8);
		if (bg_color_b != 0xd8)
			UXApplication.mBgXColor.setB(bg_color_b);
		
		int text_color_r = settings.getInt("TEXTCOLOR_R", 0);
		if (text_color_r != 0)
			UXApplication.mTextXColor.setR(text_color_r);
		
		int text_color_g = settings.getInt("TEXTCOLOR_G", 0);
		if (text_color_g != 0)
			UXApplication.mTextXColor.setG(text_color_g);
		
		int text_color_b = settings.getInt("TEXTCOLOR_B", 0);
		if (text_color_b != 0)
			UXApplication.mTextXColor.setB(text_color_b);
		
		// When the background colour equals this value the page drawable is shown; any other
		// colour is painted flat.
		if(UXApplication.mBgXColor.getColor() == -2856){
			scrollPage.setBackgroundResource(R.drawable.page);
			
		}
		else{
			scrollPage.setBackgroundColor(UXApplication.mBgXColor.getColor());
		}
		curchapter.setTextColor(UXApplication.mTextXColor.getColor());
		tv.setTextColor(UXApplication.mTextXColor.getColor());
	}
	
	/**
	 * 初始化偏移位置
	 */
	private void initOffset() {
		String offsetstr = this.getIntent().getStringExtra(
				"offset");
		// A missing or empty extra gives offset 0; a non-numeric value makes parseInt throw
		// NumberFormatException, which is not caught here.
		if (offsetstr != null && !offsetstr.equals("")) {
			this.offset = Integer.parseInt(offsetstr);
		}
		else{
			offset = 0;
		}
	}

	/**
	 * 初始化界面风格
	 */
	private void initContent() {
		ctx = this.getApplicationContext();
		// The data service is created here, before init_clipPage or onStop can use it.
		this.dataservice = new DataService(this);
		// Read before setIndexColor may grey the buttons, so these are the original colours.
		precolors = pre.getCurrentTextColor();
		nextcolors = next.getCurrentTextColor();
		pre.setText("上一页");
		next.setText("下一页");
		tv.setText(book.title);
		ContentAsyncTask cat = new ContentAsyncTask();
		// The dialog cannot be cancelled by the user and is tied to the task, whose progress
		// updates drive it through loading.
		mProgress = BookUtils.makeProgressDialogNoCancel(this,new AsyncTask[]{cat});
		cat.execute();
	}

	private void findViews() {
		tv = (TextView) this.findViewById(R.id.chapterTitle);
		pre = (TextView) this.findViewById(R.id.prebutton);
		next = (TextView) this.findViewById(R.id.nextbutton);
		curchapter = (TextView) this.findViewById(R.id.curchapter);
		contentIndex = (TextView) this.findViewById(R.id.contentIndex);
		sv = (ScrollView) this.findViewById(R.id.contentscroll);
		main = (LinearLayout) findViewById(R.id.main);
		scrollPage = (LinearLayout) this.findViewById(R.id.scrollPage);
	}
	
	/**
	 * 设置按页滚动
	 */
	private void setScrollPage() {
		// main holds a single child, which is swapped between the scroll page and the page widget.
		main.removeAllViews();
		main.addView(scrollPage);
	}
	
	private void setClipPage() {
		main.removeAllViews();
		main.addView(clipPage);
	}
	
	/**
	 * Static, so they survive a rebuilt activity; each is created only while it is null.
	 */
	static BookPageFactory pagefactory;
	static Bitmap mCurPageBitmap = null;
	static Bitmap mNextPageBitmap = null;
	static Canvas mCurPageCanvas = null;
	static Canvas mNextPageCanvas = null;
	public static String m_encodstr;
	/**
	 * 初始化按页后界面，并把小说图片处理成按页显示
	 * @param mPageWidget
	 */
	private void init_clipPage(final PageWidget mPageWidget){
		// Pages are laid out at a fixed 480 by 800 pixels whatever the screen size; because the
		// bitmaps are created once, a change here takes effect only in a new process.
		int screenWidth = 480;
		int screenHeight = 800;
		
		if(mCurPageBitmap == null){
			mCurPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		}
		if(mNextPageBitmap == null){
			mNextPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		}
		
		if(mCurPageCanvas == null){
			mCurPageCanvas = new Canvas(mCurPageBitmap );
		}
		if(mNextPageCanvas == null){
			mNextPageCanvas = new Canvas(mNextPageBitmap);
		}
		// The factory and its background bitmap are chosen only once; later colour changes rebuild
		// the widget but leave this background as it was.
		if(pagefactory == null){
			if(isClip){
				pagefactory = new BookPageFactory(screenWidth, screenHeight, m_encodstr);
			}
			else{
				pagefactory = new BookPageFactory(screenWidth, screenHeight);
			}
			if(   UXApplication.mBgXColor.getColor() == -2856){
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.page));
			}
			else{
				pagefactory.setBgBitmap(null);
			}
		}
		
		try {
			String filepath = book.name;
			// Takes the text from index 8 up to the first dot; for example, "/sdcard/abc.txt"
			// gives "abc". A path with no dot, or with its first dot before index 8, makes
			// substring throw, which this catch does not handle.
			String bookname = book.name.substring(8, book.name.indexOf("."));
			// The digest of the file path is the key under which DataService keeps the page mark.
			MD5 = Digest.check(filepath);
			// While the static factory holds this book, a rebuilt view keeps its page. Another
			// book starts at its saved mark, or at its beginning when it has none.
			if(!bookname.equals(clipbookname)){
				DataService.Mark mark = dataservice.query(MD5);
				pagefactory.m_mbBufBegin = (mark != null) ? mark.offsetStart : 0;
				pagefactory.m_mbBufEnd = (mark != null) ? mark.offsetEnd : 0;
			}
			clipbookname = bookname;
			pagefactory.openbook(filepath);
			pagefactory.onDraw(mCurPageCanvas);
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(this,"不存在此书！",Toast.LENGTH_SHORT).show();
		}
		
		// Both sides show the current page until the first touch draws a next page.
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		
		mPageWidget.setOnTouchListener(new View.OnTouchListener(){
			// On ACTION_DOWN the current page is redrawn and the factory moves one page in the
			// drag direction before the gesture finishes; the new page is drawn into the next
			// bitmap. Other actions go straight to doTouchEvent.
			public boolean onTouch(View v, MotionEvent e) {
				if (v == mPageWidget) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						mPageWidget.abortAnimation();
						mPageWidget.calcCornerXY(e.getX(), e.getY());
						
						pagefactory.onDraw(mCurPageCanvas);//重新画当前页， 更新mCurPageBitmap 
						if (mPageWidget.DragToRight()) {
							try {
								pagefactory.prePage();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							// At the first page nothing is drawn and false drops the gesture, so
							// no turn animates; the same holds for the last page below.
							if(pagefactory.isfirstPage()) return false;
							pagefactory.onDraw(mNextPageCanvas);//画翻到的页， 更新mNextPageBitmap 
						} 
						else 
						{
							try {
								pagefactory.nextPage();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							if(pagefactory.islastPage()) return false;
							pagefactory.onDraw(mNextPageCanvas);//画翻到的页， 更新mNextPageBitmap
						}
						mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
					}
					return mPageWidget.doTouchEvent(e);
				}
				return false;
			}
		} );
	}
	
	private void saveOrUpdateLocalFootprint(Book book){
		dataservice.saveOrUpdateLocalFootprint(book);
	}

	/**
	 * True for previous and false for next; LocalBookAsyncTask reads it to choose preIndex or
	 * nextIndex.
	 */
	private boolean PNSTATE;
	
	/**
	 * 上一页监听器
	 */
	private void setPreListener() {
		pre.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PNSTATE = true;
				
				// For example, at curIndex 2 the result 1 greys the button and the load still
				// proceeds, because 1 < 1 is false; at curIndex 1 only the toast is shown.
				if (book.curIndex.intValue() - 1 <= 1) {
					pre.setTextColor(Color.GRAY);
				}
				// Restores the next button if it was greyed, unless the book has a single chapter.
				if (next.getCurrentTextColor() != nextcolors) {
					if (book.index.intValue() != 1)
						next.setTextColor(nextcolors);
					else 
						next.setTextColor(Color.GRAY);
				}

				if(book.curIndex.intValue() - 1 < 1){
					Toast.makeText(LocalContentView.this, "已经到达第一页", Toast.LENGTH_SHORT).show();
				}
				else{
					try {
						// execute returns at once, so loading(100) runs before the background load
						// has finished.
						loading(10, null);
						LocalBookAsyncTask lba = new LocalBookAsyncTask();
						// 进度对话框
						mProgress = BookUtils
								.makeProgressDialogNoCancel((Activity) v.getContext(),new LocalBookAsyncTask[]{lba});
						lba.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
					loading(100, null);
				}
			}
		});
	}
	
	private void setNextListener(){
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PNSTATE = false;
				
				// With index 5, curIndex 4 greys the button and loads chapter 5; at curIndex 5, 6
				// > 5 shows the toast instead.
				if (book.curIndex.intValue() + 1 >= book.index.intValue()) {
					next.setTextColor(Color.GRAY);
				}
				
				if (pre.getCurrentTextColor() != precolors) {
					if (book.index.intValue() != 1)
						pre.setTextColor(precolors);
					else
						pre.setTextColor(Color.GRAY);
				}
				
				if(book.curIndex.intValue() + 1 > book.index.intValue()){
					Toast.makeText(LocalContentView.this, "已经到达最后一页", Toast.LENGTH_SHORT).show();
				}
				else{
					try {
						loading(10, null);
						LocalBookAsyncTask lba = new LocalBookAsyncTask();
						// 进度对话框
						mProgress = BookUtils
								.makeProgressDialogNoCancel((Activity) v.getContext(),new LocalBookAsyncTask[]{lba});
						lba.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
					loading(100, null);
				}
			}
		});
	}
	
	private void setListeners(){}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BookUtils.onCreateOptionsMenu(menu);

		// Clears all three size items and then checks the one matching the saved size; ids 10, 11
		// and 12 map to 25, 17 and 10, and any other value checks 11.
		menu.findItem(10).setChecked(false);
		menu.findItem(11).setChecked(false);
		menu.findItem(12).setChecked(false);
		int txtSize = getSharedPreferences(TEXTSETTING_INFOS,Context.MODE_PRIVATE).getInt(TEXTSIZE, 17);
		switch (txtSize) {
		case 25:
			menu.findItem(10).setChecked(true);
			break;
		case 17:
			menu.findItem(11).setChecked(true);
			break;
		case 10:
			menu.findItem(12).setChecked(true);
			break;
		default:
			menu.findItem(11).setChecked(true);
			break;
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	private void changeEncod(){
		this.onPause();
		if(isClip){
			clipPage = new PageWidget(this);
			init_clipPage(clipPage);
			setClipPage();
		}
	}
	
	private void changeColor() {
		this.onPause();
		initColor();
		if (isClip) {
			clipPage = new PageWidget(this);
			init_clipPage(clipPage);
			setClipPage();
		}
	}

	private void changeTextSize(){
		this.onPause();
		
		initTextSize();
		if(isClip){
			clipPage = new PageWidget(this);
			init_clipPage(clipPage);
			setClipPage();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 0 to 3 are navigation, 10 to 12 text size, 20 to 23 scroll-view colours, 30 and 31
		// the turn mode, 40 to 48 the encoding choice and 101 the colour panel.
		switch (item.getItemId()) {
		case 0:
			BookUtils.onMainButtonResult(this, GlobeConstant.LOCALCONTENTVIEW);
			finish();
			break;
		case 1:
			this.addShuqian();
			Toast.makeText(this, "添加书签成功", Toast.LENGTH_LONG).show();
			break;
		case 2:
			this.goToSpecifyChapter();
			break;

		case 3:
			this.finish();
			break;

		case 10:

			// changeTextSize calls initTextSize, which re-reads the saved value, so the view ends
			// at the saved size; for item 11 that is 17 sp, not the 18 set here.
			curchapter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0F);
			item.setChecked(true);
			saveTextSize(25);
			changeTextSize();
			break;
		case 11:
			curchapter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
			item.setChecked(true);
			saveTextSize(17);
			changeTextSize();
			break;
		case 12:
			curchapter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
			item.setChecked(true);
			saveTextSize(10);
			changeTextSize();
			break;
		case 20:

			// These colour presets change only the scroll-view widgets for this session; they are
			// neither saved nor applied to the page-turn widget.
			scrollPage.setBackgroundColor(Color.BLACK);
			curchapter.setTextColor(Color.WHITE);
			tv.setTextColor(0xffffeb94);
			contentIndex.setTextColor(0xffffeb94);
			break;
		case 21:
			
			scrollPage.setBackgroundColor(0xfff9f2bd);
			curchapter.setTextColor(Color.BLACK);
			tv.setTextColor(0xff392008);
			contentIndex.setTextColor(0xff392008);
			break;
		case 22:
			scrollPage.setBackgroundColor(0xffd4e9f5);
			curchapter.setTextColor(Color.BLACK);
			tv.setTextColor(0xff1f466b);
			contentIndex.setTextColor(0xff1f466b);
			break;
		case 23:
			scrollPage.setBackgroundColor(Color.BLACK);
			curchapter.setTextColor(Color.WHITE);
			tv.setTextColor(0xffffeb94);
			contentIndex.setTextColor(0xffffeb94);
			break;
		case 30:
			// Turning page-turn mode off only swaps the view; turning it on builds a new widget
			// through changeEncod, and the choice is saved either way.
			isClip = false;
			this.setScrollPage();
			saveTurnPage(false);
			break;
		case 31:
			isClip = true;
			changeEncod();
			saveTurnPage(true);
			break;
		case 40:
			// Stores a choice from 1 to 9 in LocalUtils.nums, then convertEncoding reloads the
			// current chapter.
			LocalUtils.nums = 1;
			convertEncoding();
			break;
		case 41:
			LocalUtils.nums = 2;
			convertEncoding();
			break;

		case 42:
			LocalUtils.nums = 3;
			convertEncoding();
			break;
		case 43:
			LocalUtils.nums = 4;
			convertEncoding();
			break;
		case 44:
			LocalUtils.nums = 5;
			convertEncoding();
			break;
		case 45:
			LocalUtils.nums = 6;
			convertEncoding();
			break;
		case 46:
			LocalUtils.nums = 7;
			convertEncoding();
			break;

		case 47:
			LocalUtils.nums = 8;
			convertEncoding();
			break;
		case 48:
			LocalUtils.nums = 9;
			convertEncoding();
			break;
		case 101:
			// Only the dismiss listener is attached to the panel.
			mColorPanel = new ColorPanel(this);
			DialogInterface.OnCancelListener cclistener = 
	         	new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface arg0) {
						if (ColorPanel.mIsDefault) {
							scrollPage.setBackgroundResource(R.drawable.page);
							curchapter.setTextColor(Color.BLACK);
							tv.setTextColor(Color.BLACK);
							contentIndex.setTextColor(0xff724028);
							pre.setTextColor(0xff724028);
							next.setTextColor(0xff724028);
						}
						else {
							scrollPage.setBackgroundColor(UXApplication.mBgXColor.getColor());
							curchapter.setTextColor(UXApplication.mTextXColor.getColor());
							tv.setTextColor(UXApplication.mTextXColor.getColor());
						}
					}
				};
				DialogInterface.OnDismissListener mDismissListener = 
		         	new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialog) {
						// In default mode the page drawable and fixed colours come back, and the
						// page buttons are greyed again by chapter position.
						if (ColorPanel.mIsDefault) {
							scrollPage.setBackgroundResource(R.drawable.page);
							curchapter.setTextColor(Color.BLACK);
							tv.setTextColor(Color.BLACK);
							contentIndex.setTextColor(0xff724028);
							// With a prologue, chapters run from 0 to index - 1, otherwise from 1
							// to index; for example, with index 10 and a prologue, begin is 0 and
							// end is 9.
							int begin = (book.prologue == true) ? 0 : 1;
							int end = (book.prologue == true) ? book.index.intValue() - 1 : book.index;
							if (book.index.intValue() != begin && book.curIndex.intValue() != end && book.curIndex.intValue() != begin) {
								pre.setTextColor(0xff724028);
								next.setTextColor(0xff724028);
							}
							else if (book.curIndex.intValue() == begin) {
								pre.setTextColor(Color.GRAY);
								next.setTextColor(0xff724028);
							}
							else if (book.curIndex.intValue() == end) {
								pre.setTextColor(0xff724028);
								next.setTextColor(Color.GRAY);
							}
							else if (book.index.intValue() == begin) {
								pre.setTextColor(Color.GRAY);
								next.setTextColor(Color.GRAY);
							}
						}
						else {
							// Otherwise the chosen colours are applied again, and the page widget
							// is rebuilt if it is shown.
							initColor();
							changeColor();
						}
					}
				};
			mColorPanel.setOnDismissListener(mDismissListener);
			mColorPanel.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void convertEncoding(){
		try {
			// Reloads the current chapter; only the chapter text is updated, and on an exception
			// the text stays unchanged.
			book = LocalUtils.getBookContent(this, book, book.curIndex, false);
			curchapter.setText(book.info);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void saveTurnPage(boolean flag) {
		SharedPreferences TurnPageSettings = getSharedPreferences(TURNPAGESETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = TurnPageSettings.edit();
		mEditor.putBoolean(ISCLIP, flag);
		// commit writes synchronously, so the next read of the preference sees the value.
		mEditor.commit();
	}
	
	private void saveTextSize(int size){
		SharedPreferences textSizeSettings = getSharedPreferences(TEXTSETTING_INFOS,Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = textSizeSettings.edit();
		mEditor.putInt(TEXTSIZE, size);
		mEditor.commit();//提交修改	
	}
	
	private void setTextStyle(TextView tv, int size, Integer backgroundColor) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		if (backgroundColor != null)
			tv.setBackgroundColor(backgroundColor);
	}
	
	private void addBook(){
		book.offset = "";
		// Also changes the shown book: its chapter number becomes 1.
		book.curIndex = 1;
		dataservice.saveOrUpdateLocalFavorite(book);
	}
	
	private void addShuqian(){
		// In scroll mode the bookmark is saved without an offset; in page-turn mode book.offset is
		// kept as it is.
		if(!isClip){
			book.offset = "";
		}
		 dataservice.saveOrUpdateLocalBookMark(book);
	}
	
	
	private void startScroll() {
		TimerTask task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// A one-shot task fires after 10 ms and posts message 1, so the scroll runs on the main
		// thread through the handler.
		timer.schedule(task, 10);

	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try
		        {
		          // The footprint is saved with the offset cleared and the chapter set to 1, not
		          // the position scrolled to; the reader's book keeps its chapter. It is saved
		          // first, as in page-turn mode the scroll page has no layout to scroll.
		          Integer curIndex = book.curIndex;
		          book.offset = "";
		          book.curIndex = 1;
		          
		          saveOrUpdateLocalFootprint(book);
		          book.curIndex = curIndex;
		          int offsetLine = curchapter.getLayout().getLineForOffset(offset);
		          int offY = offsetLine * curchapter.getLineHeight();
		          sv.scrollTo(0, offY);
		        }
		        catch (Exception e1)
		        {
		          e1.printStackTrace();
		        }
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 获取当前页的偏移位置
	 */
	private String getOffset() {
		int off = 0;
		Layout layout = curchapter.getLayout();
		if(sv.getScrollY() >= 30){
			 off = layout.getOffsetForHorizontal(layout.getLineForVertical(sv.getScrollY()) + 1, 0);
		}
		else{
			off = layout.getOffsetForHorizontal(0, 0);
		}
		return String.valueOf(off);
	}

	private void goToSpecifyChapter() {
		specifyChapterDialog();
	}

	/**
	 * 显示跳转章节窗口
	 */
	private void specifyChapterDialog() {
		AlertDialog.Builder builders = new AlertDialog.Builder(this);
		builders.setTitle("请填写想要阅读的章节数");
		final EditText et = new EditText(this);
		et.setMaxLines(1);
		builders.setView(et);
		builders.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Accepts only digits with a value from 1 to index; a digit string too
							// large for an int makes valueOf throw NumberFormatException, which is
							// caught below and shown as an input error.
							Pattern pattern = Pattern.compile("\\d+");
							Matcher matcher = pattern.matcher(et.getText());
							boolean b = matcher.matches() ? (Integer
									.valueOf(et.getText().toString()) <= book.index
									.intValue()) : false;
							if ((b)
									&& (Integer.valueOf(et.getText().toString())
											.intValue() > 0))

							{// 成功跳转
								try {
									// The chapter is fetched synchronously on the main thread
									// while the dialog reports 50.
									loading(50, null);
									// 抓取该章节内容
									book = LocalUtils.getBookContent(
											LocalContentView.this, book,
											Integer.valueOf(et.getText()
													.toString()), false);
									Toast.makeText(LocalContentView.this,
											"成功跳转", Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// These run even if the load threw, so they show whatever book
								// still holds.
								setInfo();
								setIndexColor();
							} else {
								Toast
										.makeText(LocalContentView.this,
												"输入有误", Toast.LENGTH_LONG).show();
							}
						} catch (PatternSyntaxException ex) {
							Toast
									.makeText(LocalContentView.this, "输入有误",
											Toast.LENGTH_LONG).show();
							ex.printStackTrace();
						} catch (NumberFormatException ex) {
							Toast
									.makeText(LocalContentView.this, "输入有误",
											Toast.LENGTH_LONG).show();
							ex.printStackTrace();
						}
						loading(100, null);
					}
				});
		builders.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		builders.show();
	}

	private void setInfo() {
		tv.setText(book.title);
		this.setTextStyle(tv, 18, null);
		curchapter.setText(book.info);
		sv.scrollTo(0, 0);
		// Shows the position as "current/total", for example "3/20".
		contentIndex.setText(book.curIndex + "/" + book.index);
		contentIndex.setGravity(Gravity.CENTER);
	}
	
	private void setIndexColor(){
		if (book == null)
			return;
		// A null prologue is set to false before the unboxing comparisons below.
		if (book.prologue == null)
			book.prologue = false;
		next.setTextColor(this.nextcolors);
		pre.setTextColor(this.precolors);
		int begin = (book.prologue == true) ? 0 : 1;
		if(book.curIndex.intValue() == begin){
			pre.setTextColor(Color.GRAY);
		}
		int i = (book.prologue == true) ? book.index.intValue() - 1 : book.index.intValue();
		if(book.curIndex.intValue() == i){
			next.setTextColor(Color.GRAY);
		}
	}

	private void loading(Integer progress, AsyncTask task) {
		// Forwards to BookUtils with whichever progress dialog mProgress currently holds.
		BookUtils.loading(this.mProgress, progress, task, this,
				GlobeConstant.LOCALCONTENTVIEW);
	}


	/**
	 * Loads the chapter named by the intent's book when the screen opens, then shows it and
	 * restores the scroll offset.
	 */
	private class ContentAsyncTask extends AsyncTask<Void, Integer, Book> {

		protected Book doInBackground(Void... params) {
			publishProgress(10);
			if (book.curIndex == null){
				// A book with no chapter set starts at chapter 1.
				book.curIndex = 1;
			}
			
		      try
		      {
		        //初始化分页章节
		        book.splitFlag = new HashMap();
		        book.splitFlag.put(1, null);
		        publishProgress(50);
		        //抓取该章节内容
		        book = LocalUtils.getBookContent(LocalContentView.this, book, book.curIndex, true);
		      }
		      catch (Exception localException)
		      {
		        // onPostExecute tells the user that the book could not be read.
		        localException.printStackTrace();
		        return null;
		      }
			
			// The page buttons get click handlers only after a successful load, so a failed load
			// leaves them without handlers.
			setPreListener();
			setNextListener();
			publishProgress(90);
			return book;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The progress dialog's task being cancelled closes the reader.
			LocalContentView.this.finish();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			loading(progress[0], this);
		}

		@Override
		protected void onPostExecute(Book result) {
			if (result != null) {
				book = result;
				// A load that returned a book whose file is missing only shows a toast; no text or
				// offset is applied.
				if (!book.isfileexists){
					Toast.makeText(LocalContentView.this, "文件不存在",
							Toast.LENGTH_SHORT).show();
				}
				else {
					setInfo();
					curchapter.setWidth(ScreenSizeFactory.getWidth(LocalContentView.this)
					 - 10); 
					
					// This local shadows the static textsize; the saved size is read again here.
					int textsize = getSharedPreferences(TEXTSETTING_INFOS,Context.MODE_PRIVATE).getInt(TEXTSIZE, 17);
					curchapter.setTextSize(TypedValue.COMPLEX_UNIT_SP,textsize); 
					
					setTextStyle(curchapter, textsize, null);
					setIndexColor();
					// Runs last, so the offset is applied after the chapter text and size are set.
					startScroll();
				}
			}
			else {
				Toast.makeText(LocalContentView.this, "文件不存在", Toast.LENGTH_SHORT)
						.show();
			}
			publishProgress(100);
		}
	}
	
	/**
	 * Loads the chapter before or after the current one, depending on PNSTATE; button greying is
	 * left to the click listeners.
	 */
	private class LocalBookAsyncTask extends AsyncTask<Void, Integer, Book> {

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			loading(progress[0], this);
		}

		@Override
		protected void onPostExecute(Book result) {
			super.onPostExecute(result);
			// An IOException in the load returns null, which shows a toast and leaves the views
			// unchanged.
			if (result == null)
				Toast.makeText(LocalContentView.this, "文件不存在", Toast.LENGTH_SHORT).show();
			else
				setInfo();
			publishProgress(100);
		}

		@Override
		protected Book doInBackground(Void... params) {
			publishProgress(10);
			try {
				if(!PNSTATE){
					book = LocalUtils.getBookContent(LocalContentView.this,  book, book.nextIndex, false);
				}
				else {
					book = LocalUtils.getBookContent(LocalContentView.this, book, book.preIndex, false);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return book;
		}
	}
}
