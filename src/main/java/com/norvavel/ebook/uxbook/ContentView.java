/*
 * Shows one chapter of a book as HTML text in a scroll view, fetches chapters off the UI thread
 * and lets the reader move between chapters and change text size and colours. onCreate reads the
 * intent's book, chapter id and character offset and starts ContentAsyncTask. Its onPostExecute
 * stores the loaded Book in the shared book field, renders it through setInfo, attaches the
 * previous/next listeners and schedules a scroll to the saved offset. Later chapter changes go
 * through getSmsParams and OpenSmsAsyncTask, which reuse the chapters vector and the wid reader id
 * kept on the activity. Text size and colour choices are kept in SharedPreferences and in the
 * shared colour objects of UXApplication.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.data.Chapter;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.settings.ColorPanel;
import com.norvavel.ebook.uxbook.settings.UXApplication;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.NetTool;
import com.norvavel.ebook.uxbook.utility.ScreenSizeFactory;
import com.norvavel.ebook.uxbook.utility.StringUtils;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentView extends Activity {
	private final static String TAG = "ContentView";
	private TextView tv;
	private TextView pre;
	private TextView next;
	private TextView contentIndex;
	private TextView curchapter;
	private ScrollView sv;
	/**
	 * Current chapter; each successful task replaces it, and its name and title are swapped only
	 * for the length of a database write.
	 */
	Book book;	
	Context ctx;
	/**
	 * Single timer used for the initial scroll; onDestroy cancels it so no scroll is posted after
	 * the activity is gone.
	 */
	Timer timer = new Timer();
	private LinearLayout scrollPage;
	
	private DataService dataservice;
	private Vector<Chapter> chapters;
	/**
	 * Character offset into the chapter text, taken from the intent, that message 1 scrolls to.
	 */
	private int offset;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {// handle message
			switch (msg.what) {
			case 1:
				int offsetLine;
				try {
					offsetLine = curchapter.getLayout().getLineForOffset(offset);
					int offY = offsetLine * curchapter.getLineHeight();
					sv.scrollTo(0, offY);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	private ColorPanel mColorPanel;
	Menu menu;
	ProgressDialog mProgress;
	
	@Override
	protected void onStop() {
		ColorPanel.resetXColor();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
		if(mProgress != null){
			mProgress.dismiss();
		}
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BookUtils.hideTitle(this);
		// findViews must run first because every later step reads the view fields; initOffset runs
		// before the load so the scroll after it has its target.
		setContentView(R.layout.content);
		findViews();
		initOffset();
		// Set from the saved value before the first load starts; ContentAsyncTask replaces it in
		// the background when no id is stored yet.
		wid = Integer.parseInt(BookUtils.getDbWid(this));
		initContent();
		setListeners();
		initTextSize();
		initColor();
	}
	

	/**
	 * Size is in sp, defaulting to 17; the menu writes 10, 17 or 25 under the same key.
	 */
	private void initTextSize() {
		SharedPreferences preferences=getSharedPreferences(TEXTSETTING_INFOS, MODE_PRIVATE);
		float textsize=preferences.getInt(TEXTSIZE, 17);
		curchapter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
	}

	private void initColor() {
		SharedPreferences settings = this.getSharedPreferences("COLOR_SETTINGInfos",Context.MODE_PRIVATE);
		
		// A stored value equal to its default, the colour resetXColor restores, leaves that
		// channel of the shared colour as it already is.
		int bg_color_r = settings.getInt("PAGECOOLOR_R", 255);
		if(bg_color_r != 255)
			UXApplication.mBgXColor.setR(bg_color_r);
		int bg_color_g = settings.getInt("PAGECOOLOR_G", 0xf4);
		if(bg_color_g != 0xf4)
			UXApplication.mBgXColor.setG(bg_color_g);
		int bg_color_b = settings.getInt("PAGECOOLOR_B", 0xd8);
		if(bg_color_b != 0xd8)
			UXApplication.mBgXColor.setB(bg_color_b);
		
		int text_color_r = settings.getInt("TEXTCOLOR_R", 0);
		if(text_color_r != 0)
			UXApplication.mTextXColor.setR(text_color_r);
		int text_color_g = settings.getInt("TEXTCOLOR_G", 0);
		if(text_color_g != 0)
			UXApplication.mTextXColor.setG(text_color_g);
		int text_color_b = settings.getInt("TEXTCOLOR_B", 0);
		if(text_color_b != 0)
			UXApplication.mTextXColor.setB(text_color_b);
		
		// default page colour uses the page drawable
		if(UXApplication.mBgXColor.getColor() == -2856)
			scrollPage.setBackgroundResource(R.drawable.page);
		else
			scrollPage.setBackgroundColor(UXApplication.mBgXColor.getColor());
		
		// Only the body and title take the text colour; the previous/next buttons keep theirs.
		curchapter.setTextColor(UXApplication.mTextXColor.getColor());
		tv.setTextColor(UXApplication.mTextXColor.getColor());
	}
	
	/**
	 * A missing or empty extra starts at the top; a non-numeric value makes parseInt throw.
	 */
	private void initOffset(){
		String offsetstr = this.getIntent().getStringExtra("offset");
		if(offsetstr != null && !offsetstr.equals("")){
			offset = Integer.parseInt(offsetstr);
		}
		else{
			offset = 0;
		}
	}
	/**
	 * Layout colours of the buttons, captured before any greying so setIndexColor can restore
	 * them.
	 */
	int nextcolors;
	int precolors;
	/**
	 * Builds five strings for ContentAsyncTask: reader id, chapter id (default 1, "0" when not
	 * positive), book id or "", book.f or Integer.MIN_VALUE as a no-value marker, and dirid or "".
	 */
	private void initContent() {
		setTextStyle(tv, 18, null);
		ctx = this.getApplicationContext();
		dataservice = new DataService(this);	
		precolors = pre.getCurrentTextColor();
		nextcolors = next.getCurrentTextColor();
		Intent intent=getIntent();
		book = (Book) intent.getSerializableExtra("book");
		// Without a serialized book only the id from "bookid" is known, so the chapter list comes
		// from the database.
		if(book == null){
			book = new Book();
			book.id = intent.getStringExtra("bookid");
			
		}
		if(book.chapterVec == null || book.chapterVec.size() == 0){
			chapters = dataservice.queryChapterByBookId(book.id);
		} else {
			chapters = book.chapterVec;
		}
		int cid = intent.getIntExtra("chapterid", 1);
		String[] params = new String[5];
		params[0] = BookUtils.getDbWid(this);
		if(cid > 0){
			params[1] = String.valueOf(cid);
		}
		else
		params[1] = "0";
		
		if(StringUtils.isEmpty(book.id)){
			
			params[2] = "";
		}
		else{
			params[2] = book.id;
		}
		
		if( book.f == null || "".equals(book.f)){
			params[3] = String.valueOf(Integer.MIN_VALUE);
		}
		else{
			params[3] = String.valueOf(book.f);
		}
		if(book.dirid == null){
			params[4] = "";
		}
		else{
			params[4] = book.dirid;
		}
		
		
		cat = new ContentAsyncTask();
		// The dialog is made with the task before execute so the task's progress updates have a
		// dialog to report to.
		this.mProgress = BookUtils.makeProgressDialog(this, new AsyncTask[]{cat});
		BookUtils.loading(mProgress, 1, null, ContentView.this, GlobeConstant.CONTENTVIEW);
		cat.execute(params);
		
	}
	
	/**
	 * Swaps name and title in place; it is always called in pairs so the write between them stores
	 * the swapped fields and the in-memory book is restored afterwards.
	 */
	private void changeNameTitle(Book book) {
		String temp = book.name;
		book.name = book.title;
		book.title = temp;
		
	}
	
	int wid;
	private void findViews() {
		tv = (TextView) findViewById(R.id.chapterTitle);
		pre = (TextView) findViewById(R.id.prebutton);
		next = (TextView) findViewById(R.id.nextbutton);
		contentIndex = (TextView) findViewById(R.id.contentIndex);
		curchapter = (TextView) findViewById(R.id.curchapter);
		sv = (ScrollView) findViewById(R.id.contentscroll);
		scrollPage = (LinearLayout) findViewById(R.id.scrollPage);
	}

	private void saveOrUpdateFootprint(final Book book) {
		changeNameTitle(book);
		dataservice.saveOrUpdateFootprint(book);
		changeNameTitle(book);
	}

	/**
	 * begin is 0 when the book has a prologue chapter and 1 otherwise; e.g. with a prologue and
	 * curIndex 3 chapter "2" is loaded, while at curIndex 0 only the toast shows.
	 */
	private void setPreListener() {
		pre.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (book == null || book.prologue == null)
					return;

				int begin = book.prologue ? 0 : 1;
				next.setTextColor(next.getCurrentTextColor());
				if(book.curIndex == begin){//到达起始章
					pre.setTextColor(Color.GRAY);
				}
				if(book.curIndex-1 < begin){
					Toast.makeText(ContentView.this, "已经到达第一章", Toast.LENGTH_SHORT).show();			
				} else {
					String [] params = getSmsParams(String.valueOf(book.curIndex-1));
					OpenSmsAsyncTask oat = new OpenSmsAsyncTask();
					mProgress = BookUtils.makeProgressDialog(ContentView.this, new AsyncTask[]{oat});
					oat.setMProgress(mProgress);
					setIndexColor();
					oat.execute(params);
					
				}
			}
		});
	}
	
	ContentAsyncTask cat;
	
	private void setNextListener() {
		next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (book == null || book.prologue == null )
					return;
				// With a prologue the last chapter is index - 1, else index; e.g. index 10 with a
				// prologue gives end 9, so from curIndex 8 chapter 9 loads and next greys, and
				// from 9 the toast shows.
				int end = book.prologue ? book.index - 1 : book.index;
				int chapterid;
				if (book.curIndex + 1 < end) {
					chapterid = book.curIndex+1;
				} else {
					chapterid = end;
				}
				pre.setTextColor(pre.getCurrentTextColor());
				if(chapterid == end ){
					next.setTextColor(Color.GRAY);
				}
				if(book.curIndex+1 > end){
					Toast.makeText(ContentView.this, "已经到达最后一章", Toast.LENGTH_SHORT).show();			
				} else {
					// The button is enabled again in OpenSmsAsyncTask's onPostExecute or
					// onCancelled.
					next.setEnabled(false);//防止连续快速点击
				   String [] params = getSmsParams(String.valueOf(chapterid));
				   OpenSmsAsyncTask oat = new OpenSmsAsyncTask();
				   mProgress = BookUtils.makeProgressDialog(ContentView.this, new AsyncTask[]{oat});
				   oat.setMProgress(mProgress);
				   setIndexColor();
					oat.execute(params);
				}
			}
			
		});

	}
	
	private void setListeners() {
		
	}

	//创建menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.menu = menu;
		BookUtils.onBuildOptionsMenu(menu);
		
		// All three size items are cleared and the one matching the stored size is checked; any
		// size other than 25, 17 or 10 checks the middle item.
		menu.findItem(TEXTSIZE_LARGEST).setChecked(false);
		menu.findItem(TEXTSIZE_MIDDLE).setChecked(false);
		menu.findItem(TEXTSIZE_SMALLEST).setChecked(false);
		SharedPreferences preferences = getSharedPreferences(
				TEXTSETTING_INFOS, MODE_PRIVATE);
		int txtSize = preferences.getInt(TEXTSIZE, 17);
		Log.d(TAG, "txtSize=" + txtSize);
		switch (txtSize) {
		case 25:
			menu.findItem(TEXTSIZE_LARGEST).setChecked(true);
			break;
		case 17:
			menu.findItem(TEXTSIZE_MIDDLE).setChecked(true);
			break;
		case 10:
			menu.findItem(TEXTSIZE_SMALLEST).setChecked(true);
			break;
		default:
			menu.findItem(TEXTSIZE_MIDDLE).setChecked(true);
			break;
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	public static final String TEXTSETTING_INFOS="TEXTSIZE_SETTINGInfos";
	public static final String TEXTSIZE="TEXTSIZE";

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		switch (item.getItemId()) {
		// Ids 0 to 3: back to the main screen, add a bookmark, jump to a typed chapter, close.
		case 0:
			BookUtils.onMainButtonResult(this, GlobeConstant.CONTENTVIEW);
			this.finish();
			break;
		case 1:
			addShuqian();
			Toast.makeText(ContentView.this, "添加书签成功", Toast.LENGTH_LONG).show();
			break;
		case 2:
			goToSpecifyChapter();
			break;
		case 3:
			this.finish();
			break;
			
		case TEXTSIZE_LARGEST:
			curchapter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			item.setChecked(true);
			saveTextSize(25);
			break;
		case TEXTSIZE_MIDDLE:
			curchapter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			item.setChecked(true);
			saveTextSize(17);
			break;
		case TEXTSIZE_SMALLEST:
			curchapter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			item.setChecked(true);
			saveTextSize(10);
			break;
		// Preset themes 20 to 23 recolour the views only and save nothing, so initColor does not
		// bring them back.
		case 20:
			scrollPage.setBackgroundColor(Color.BLACK);
			curchapter.setTextColor(Color.WHITE);
			tv.setTextColor(0xffffeb94);
			pre.setTextColor(0xffffeb94);
			next.setTextColor(0xffffeb94);
			break;
		case 21:
			scrollPage.setBackgroundColor(0xfff9f2bd);
			curchapter.setTextColor(Color.BLACK);
			tv.setTextColor(0xff392008);
			pre.setTextColor(0xff392008);
			next.setTextColor(0xff392008);
			break;
		case 22:
			scrollPage.setBackgroundColor(0xff90caeb);
			curchapter.setTextColor(Color.BLACK);
			tv.setTextColor(0xff1f466b);
			pre.setTextColor(0xff1f466b);
			next.setTextColor(0xff1f466b);
			break;
		case 23:
			scrollPage.setBackgroundColor(Color.BLACK);
			curchapter.setTextColor(Color.WHITE);
			tv.setTextColor(0xffffeb94); 
			pre.setTextColor(0xffffeb94); 
			next.setTextColor(0xffffeb94); 
			break;
			
		// Opens the colour panel; the dismiss listener reapplies either the default look or the
		// stored colours.
		case 101:
			mColorPanel = new ColorPanel(ContentView.this);
			final DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if(ColorPanel.mIsDefault){
						scrollPage.setBackgroundResource(R.drawable.page);
						curchapter.setTextColor(Color.BLACK);
						tv.setTextColor(Color.BLACK);
						contentIndex.setTextColor(0xff724028);
						pre.setTextColor(0xff724028);
						next.setTextColor(0xff724028);
					}else{
						scrollPage.setBackgroundColor(UXApplication.mBgXColor.getColor());
						curchapter.setTextColor(UXApplication.mTextXColor.getColor());
						tv.setTextColor(UXApplication.mTextXColor.getColor());
					}
				}
			};
			final DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(ColorPanel.mIsDefault){
						scrollPage.setBackgroundResource(R.drawable.page);
						curchapter.setTextColor(Color.BLACK);
						tv.setTextColor(Color.BLACK);
						contentIndex.setTextColor(0xff724028);
						// Before the first chapter loads there is no chapter to grey a button for.
						if (book.prologue == null)
							return;
						int begin = book.prologue ? 0 : 1;
						int end = book.prologue ? book.index - 1 : book.index;
						// Mirrors setIndexColor with fixed colours: grey previous at the first
						// chapter, grey next at the last, grey both when the book has no chapters
						// past begin.
						if(book.index == begin || book.curIndex == end || book.curIndex == begin){
							if(book.curIndex == begin){//到达起始章
								pre.setTextColor(Color.GRAY);
								next.setTextColor(0xff724028);
							}
							else if(book.curIndex == end){
								pre.setTextColor(0xff724028);
								next.setTextColor(Color.GRAY);
							}
							else if(book.index == begin){
								pre.setTextColor(Color.GRAY);
								next.setTextColor(Color.GRAY);
							}
						}else{
							pre.setTextColor(0xff724028);
							next.setTextColor(0xff724028);
						}
					}else{
						// A custom colour was chosen, so the stored values are read back and
						// applied.
						initColor();
					}
				}
			};
			mColorPanel.setOnDismissListener(mDismissListener);
			mColorPanel.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Menu ids 10 to 12 for text size, kept apart from ids 0 to 3, 20 to 23 and 101.
	 */
	private static final int TEXTSIZE_LARGEST = 10;

	private static final int TEXTSIZE_MIDDLE = 11;

	private static final int TEXTSIZE_SMALLEST = 12;

	/**
	 * commit writes synchronously, so initTextSize and onCreateOptionsMenu read the new size at
	 * once.
	 */
	private void saveTextSize(int size) {
		SharedPreferences textSizeSettings = getSharedPreferences(TEXTSETTING_INFOS, MODE_PRIVATE);
		SharedPreferences.Editor mEditor = textSizeSettings.edit();
		mEditor.putInt(TEXTSIZE, size);
		mEditor.commit();
	}

	private void setTextStyle(TextView tv, int size, Integer backgroundColor) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		if (backgroundColor != null)
			tv.setBackgroundColor(backgroundColor.intValue());
	}

	//添加收藏
	private void addBook() {
		changeNameTitle(book);
		dataservice.saveOrUpdateFavorite(book);
		changeNameTitle(book);
	}

	//添加书签
	private void addShuqian() {
		changeNameTitle(book);
		book.offset = getOffset();
		dataservice.saveOrUpdateBookMark(book);
		changeNameTitle(book);
	}

	/** 得到第一行的offset
	 */
	private String getOffset() {
		String s = "";
		try {
			int off;
			Layout layout = curchapter.getLayout();

			if (sv.getScrollY() >= 30) {
				off = layout
						.getOffsetForHorizontal(layout.getLineForVertical(sv
								.getScrollY()) + 1, 0);
			} else {
				off = layout.getOffsetForHorizontal(0, 0);
			}

			s = String.valueOf(off);
		} catch (Exception e) {

		}
		return s;
	}

	//开始滚动
	private void startScroll() {
		// The timer thread cannot touch views, so it only sends message 1 to the handler, 10 ms
		// later.
		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};

		timer.schedule(t, 10);
	}

	private void goToSpecifyChapter() {
		specifyChapterDialog();
	}

	private void specifyChapterDialog() {
		AlertDialog.Builder builders = new AlertDialog.Builder(this);
		builders.setTitle("请填写想要阅读的章节数");
		final EditText et = new EditText(ContentView.this);
		// Nine digits at most keep the number below Integer.MAX_VALUE, so Integer.valueOf cannot
		// overflow.
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });//设置长度
		et.setMaxLines(1);
		et.setLayoutParams(new ViewGroup.LayoutParams(30, ViewGroup.LayoutParams.WRAP_CONTENT));
		builders.setView(et);
		
		builders.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						String mtext = et.getText().toString().trim();
						//匹配数字
						Pattern pattern = Pattern.compile("\\d+"); 
						Matcher matcher = pattern.matcher(mtext);

						if(book.prologue == null)book.prologue = false;
						Integer end = book.prologue ? book.index - 1 : book.index;
						boolean b = false;
						boolean prologue = false;
						// Accepts begin to end inclusive; e.g. without a prologue and index 20,
						// "0" and "21" are rejected and "20" loads.
						if(matcher.matches()){
							try {
								if(Integer.valueOf(et.getText().toString()) <= end){
									b = true;
								}else{
									b = false;
								}
								if(book.prologue){
									if(Integer.valueOf(et.getText().toString()) > -1){
										prologue = true;
									}else{
										prologue = false;
									}
								}else{
									if(Integer.valueOf(et.getText().toString()) > 0){
										prologue = true;
									}else{
										prologue = false;
									}
								}
							} catch (Exception e) {
								Toast.makeText(
										ContentView.this,
										"输入有误" ,
										Toast.LENGTH_LONG).show();
								return;
							}
						}
						
						if (null != mtext && mtext.length() < 10
								&& b
								&& prologue) {	
							
							String [] params = getSmsParams(mtext);
							OpenSmsAsyncTask oat = new OpenSmsAsyncTask();
							mProgress = BookUtils.makeProgressDialog(ContentView.this, new AsyncTask[]{oat});
							oat.setMProgress(mProgress);
							oat.execute(params);
						} else {
							Toast.makeText(ContentView.this,
									"输入有误",
									Toast.LENGTH_LONG).show();
						}
						setIndexColor();
					}
				});

		builders.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builders.show();
	}


	/**
	 * 设置主界面
	 */
	private void setInfo() {
		// Renders the chapter, records it as a footprint and shows position over total; e.g. index
		// 10 with a prologue and curIndex 3 shows "3/9". If the HTML cannot be rendered the
		// activity closes.
		tv.setText(book.name);		
		try {
			curchapter.setText(Html.fromHtml(book.info));
		} catch (Exception e) {
			e.printStackTrace();		
			this.finish();
			Toast.makeText(ctx, "服务器繁忙", Toast.LENGTH_LONG).show();
		}
		
		changeNameTitle(book);
		dataservice.saveOrUpdateFootprint(book);
		changeNameTitle(book);
		sv.scrollTo(0, 0);
		if (book.prologue == null)book.prologue = false;
		String index = book.prologue ? String.valueOf(book.index - 1) : String.valueOf(book.index);
		 contentIndex.setText( book.curIndex+ "/" + index); 
		 contentIndex.setGravity(Gravity.CENTER);
	}
	
	/**
	 * Restores both buttons to their captured colours, then greys previous at begin and next at
	 * end.
	 */
	private void setIndexColor() {
		if(book != null){
			if (book.prologue == null)book.prologue = false;
			next.setTextColor(nextcolors);
			pre.setTextColor(precolors);
			int begin = book.prologue ? 0 : 1;
			if(book.curIndex == begin){//到达起始章
				pre.setTextColor(Color.GRAY);
			}
			int end = book.prologue ? book.index - 1 : book.index;
			if(book.curIndex == end ){
				next.setTextColor(Color.GRAY);
			}
		}
	}

	/**
	 * Parameters for OpenSmsAsyncTask: chapter id, book.f or Integer.MIN_VALUE, and dirid or "";
	 * the book id is read from the field by the task.
	 */
	private String[] getSmsParams(String cid) {
		String [] params = new String [4];
		params[0] = cid;

		if(book.f == null || "".equals(book.f)){
			params[1] = String.valueOf(Integer.MIN_VALUE);
		}
		else{
			params[1] = String.valueOf(book.f);
		}

		if(book.dirid == null){
			params[2] = "";
		}
		else{
			params[2] = book.dirid;
		}
		return params;
	}
	
	/**
	 * First load: resolves the reader id, reads the requested chapter and returns it in a
	 * one-element vector, "" on a failed read, or null when cancelled or when the chapter id is
	 * negative or the book id empty.
	 */
	private class ContentAsyncTask extends AsyncTask<String, Integer, Vector<Object>>{
		int cid = 1;
		Vector<Object> bookVec = new Vector<Object>();
		XmlParse parse = new XmlParse(ContentView.this);
		@Override
		protected Vector<Object> doInBackground(String... params) {
			Book booktemp = new Book();
			publishProgress(10);
			// "-1" means no reader id is stored yet, so one is fetched and registered; wid is then
			// shared with later chapter loads.
			if(params[0].equals("-1")){
				wid = parse.parseInfo(-1);
				dataservice.register(wid + "");
			}
			else{
				wid = Integer.parseInt(params[0]);
			}
			if(Integer.parseInt(params[1]) >=0 && !StringUtils.isEmpty(params[2])){
				cid = Integer.parseInt(params[1]);	
				
				publishProgress(50);
				booktemp = parse.parseRead(params[2], cid, 1, wid, Integer.parseInt(params[3]), params[4]);
				publishProgress(60);
				if (booktemp != null) {
					if (booktemp.prologue == null)booktemp.prologue = false;
					if (chapters != null && chapters.size() > 0) {
						// The book has a prologue when its first listed chapter is "0".
						booktemp.prologue = "0".equals(chapters.get(0).chapter);
						booktemp.chapterVec = chapters;
						booktemp.f = Integer.valueOf(params[3]);
						booktemp.dirid = params[4];
					}
					else{
						booktemp.prologue = false;
						booktemp.chapterVec = null;
						booktemp.f = Integer.valueOf(params[3]);
						booktemp.dirid = params[4];
					}
					
					if(this.isCancelled()){
						bookVec = null;
					}
					if (bookVec != null) {
						bookVec.add(booktemp);
					}
				}
				else{
					// Marker for a failed read that onPostExecute turns into the timeout handling.
					bookVec.add("");
				}
			}
			else{
				bookVec = null;
			}
			
		publishProgress(90);
		return bookVec;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			ContentView.this.finish();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			BookUtils.loading(mProgress, progress[0], this, ContentView.this, GlobeConstant.CONTENTVIEW);		
		
		}
		
		@Override
		protected void onPostExecute(Vector<Object> result) {
			if (result != null) {
				if (result.get(0).equals("")) {
					NetTool.timeoutConnectHttp(ContentView.this, mProgress);
				} else {
					book = (Book) result.get(0);
					// A null chapter list means no list was available, so this is treated like a
					// failed read.
					if (book.chapterVec == null){
						NetTool.timeoutConnectHttp(ContentView.this, mProgress);
					}else{
							try {
									if(!book.id.equals("") && !book.name.equals(""))
										saveOrUpdateFootprint(book);
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(ctx, "服务器繁忙", Toast.LENGTH_LONG).show();
									ContentView.this.finish();
								}
								setInfo();
								// The buttons get listeners only after a successful read, so they
								// do nothing before the first chapter loads.
								setPreListener();
								setNextListener();
								// Fixes the text width at screen width minus 10 px.
								curchapter.setWidth(ScreenSizeFactory.getWidth(ContentView.this)-10);
								SharedPreferences preferences=getSharedPreferences(TEXTSETTING_INFOS, MODE_PRIVATE);
								int textsize=preferences.getInt(TEXTSIZE, 17);
								setTextStyle(curchapter, textsize, null);
								setIndexColor();
								publishProgress(100);
								startScroll();		
						}			
			
				}
			}
					
		}
	}
	
	/**
	 * Loads another chapter of the current book with the stored wid and its own progress dialog;
	 * returns null when parameters don't parse, the read fails, no chapter list exists or the task
	 * is cancelled.
	 */
	private class OpenSmsAsyncTask extends AsyncTask<String, Integer, Book>{
		private ProgressDialog mProgress;

		public void setMProgress(ProgressDialog progress) {
			mProgress = progress;
		}

		@Override
		protected Book doInBackground(String... 
				params) {
			Book booktmp = null;
			publishProgress(10);
			XmlParse parse = new XmlParse(ContentView.this);
			int cid ;
			int f ;
			publishProgress(50);
			try {
				cid = Integer.parseInt(params[0]);
				f = Integer.parseInt(params[1]);
			} catch (Exception e) {
				return booktmp;
			}
			if(this.isCancelled()){
				booktmp = null;
			}else{
				// Reads the book id from the activity field, so the chapter belongs to the book
				// already shown.
				booktmp = parse.parseRead(book.id, cid, 1, wid, f, params[2]);
				publishProgress(60);
				if(booktmp != null){
					   if(this.isCancelled())return null;
					   
						if (chapters != null && chapters.size() > 0) {
								if (booktmp.prologue == null)booktmp.prologue = false;
								booktmp.prologue = "0".equals(chapters.get(0).chapter);
								booktmp.chapterVec = chapters;
								booktmp.f = f;
								booktmp.dirid = params[2];
								publishProgress(90);
								return booktmp;
						}else{
							booktmp = null;
						}
				}
				else{
					booktmp = null;
				}
			}
			return booktmp;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			ContentView.this.next.setEnabled(true);//防止连续快速点击
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			BookUtils.loading(mProgress, progress[0], this, ContentView.this, GlobeConstant.CONTENTVIEW);		
		
		}
		@Override
		protected void onPostExecute(Book result) {
			if(result != null){
				// The loaded chapter replaces the shared book before rendering, so setIndexColor
				// sees the new position.
				book = result;
				setInfo();
				setIndexColor();			
			}
			else{
				NetTool.timeoutConnectHttp(ContentView.this, mProgress);
			}
			publishProgress(100);
			// The success toast needs a network, a result and chapter text.
			if(NetTool.isNetworkAvailable(ContentView.this) == true && result != null && book.info != null){
				Toast.makeText(ContentView.this, "成功跳转", Toast.LENGTH_SHORT).show();
			}
			
			// Re-enabled on every outcome so the next button cannot stay disabled after a failed
			// load.
			ContentView.this.next.setEnabled(true);//防止连续快速点击
				
		}
	
		
	}
}
