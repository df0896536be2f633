/*
 * Static helpers shared by the app's activities. They build image and text views that highlight on
 * focus and carry a Book as their view tag, lay Book vectors out as table rows, and open
 * activities with book extras plus a WID flag. They also build option menus and run progress and
 * timeout dialogs tied to AsyncTasks. For the progress flow, makeProgressDialog or
 * makeProgressDialogNoCancel creates the dialog first, then the task calls loading(...) repeatedly
 * to update it; dismissing the dialog cancels any still-running task given at creation. Purchases
 * go through openFeeDialog, which runs its task only with a ready SIM, and openSms, which records
 * the order, reports it through XmlParse and opens the SMS screen.
 */
package com.norvavel.ebook.uxbook.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ebook.uxbook.R;
import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.sms.SendSms;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 封装数据访问
 */
public class BookUtils {
	
	private static final String TAG = "BookUtils";

	/**
	 * 隐藏任务栏
	 */
	public static void hideTitle(Activity ctx){
		//去掉标题 
		ctx.requestWindowFeature(Window.FEATURE_NO_TITLE); 		 
		/**隐藏状态栏***/
		int flag=WindowManager.LayoutParams.FLAG_FULLSCREEN; 
		// The fullscreen flag is passed as both value and mask, so only that bit changes and the
		// other window flags stay as they are; requestWindowFeature above only takes effect if
		// this runs before the activity sets its content view.
		Window myWindow=ctx.getWindow(); 
		myWindow. setFlags (flag,flag); 
	}
	
	/**
	 * 读取数据库中存储的Wid（仅写入日志），无网络时返回"-1"，否则返回"1"
	 * @param ctx
	 * @return
	 */
	public static String getDbWid(Activity ctx){
	    // The stored value is only logged. The returned string depends on network state alone: a
	    // stored "123" gives "-1" offline and "1" online.
	    DataService dataservice = new DataService(ctx);
		String widValue = dataservice.getWidValue();

		if(StringUtils.isEmpty(widValue)){
			widValue = "-1";
		}
		Log.d(TAG, "w===" + widValue);
		
		// openSms feeds this result to Integer.parseInt, so it must stay a numeric string.
		if(!NetTool.isNetworkAvailable(ctx)){
			return "-1";
		}
		
		return "1";
	}
	
	/**
	 * 设置图片按钮，有点击事件，添加Book 和 OnClickListener(可为null)
	 * @param book
	 * @param d
	 * @param ol
	 * @return
	 */
	public static ImageView setImageButton(Book book,Drawable d,OnClickListener ol,Context ctx){
	    // Declared final so the focus listener below can change this view's own background.
	    final ImageView ib = new ImageView(ctx);
	    ib.setImageDrawable(d);
	    ib.setBackgroundColor(0);
	    ib.setPadding(10, 5, 10, 3);
	    ib.setScaleType(ImageView.ScaleType.FIT_XY) ;
		// A focused view gets the focus drawable and an unfocused one goes back to black, so key
		// navigation shows which cover is selected.
		ib.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					Log.d(TAG, "onFocus");

					ib.setBackgroundResource(R.drawable.focusbackground);
					
				} else {

					Log.d(TAG, "no hasFocus");

					ib.setBackgroundColor(ctx.getResources().getColor(R.color.black));
					
				}
			}
		});
	    // Storing the Book as the tag lets one shared OnClickListener find the clicked book
	    // through v.getTag(); a null book or listener is simply not applied.
	    if(book != null){
	        ib.setTag(book);	        
	    }	    
	    if(ol != null){
	        ib.setOnClickListener(ol);
	    }
		return ib;
	}
	
	
	   /**
     * 设置图片图片，有点击事件，添加Book 和 OnClickListener(可为null)
     * @param book
     * @param imageID
     * @param ol
     * @param ctx
     * @return
     */
    public static ImageView setImageView(Book book,int imageID,OnClickListener ol,Context ctx) {      
		// ImageFilter builds the view from the drawable resource id. The reflected image it
		// returns then gets the same focus highlighting, tag and listener handling as
		// setImageButton.
		ImageFilter image_filter = new ImageFilter(ctx, imageID);
		ImageView ib = image_filter.createReflectedImage();
		
    	ib.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					Log.d(TAG, "onFocus");

					ib.setBackgroundResource(R.drawable.focusbackground);
					
				} else {

					Log.d(TAG, "no hasFocus");

					ib.setBackgroundColor(ctx.getResources().getColor(R.color.black));
					
				}
			}
		});
	    if(book != null){
	        ib.setTag(book);           
	    }     
	    if(ol != null){
	        ib.setOnClickListener(ol);
	    }
	    
        return ib;
    }
	
	
	/**
	 * 设置TextView得到点击事件，添加 Book和 OnClickListener(可为null)
	 * @param book
	 * @param text
	 * @param ol
	 * @return
	 */
	public static TextView setTextView(Book book,String text,OnClickListener ol,Context ctx){
		final TextView tv = new  TextView(ctx);
		tv.setText(text);
		tv.setTextSize(15);
		tv.setPadding(1, 1, 1, 1);
    	tv.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					Log.d(TAG, "onFocus");

					// Text views use the shorter focus drawable, unlike the image helpers.
					tv.setBackgroundResource(R.drawable.shortfocus);
					
				} else {

					Log.d(TAG, "no hasFocus");

					tv.setBackgroundColor(ctx.getResources().getColor(R.color.black));
					
				}
			}
		});
		// Unlike the image helpers, tag and listener are set without null checks; a null book or
		// listener leaves the view with no tag or click handler.
		tv.setTag(book);
		tv.setOnClickListener(ol);
		return tv;
	}
	
	
	/**
	 * 获取书籍信息或二级类
	 * @return
	 */
	public static  Vector<Book> getBooksFromServer(Context ctx,String flag,int wid){
		// Flags are compared ignoring case, and any flag other than the four below returns this
		// empty vector.
		Vector<Book> list = new Vector<Book>();
		XmlParse parse = new XmlParse(ctx);
		
		if (flag.equalsIgnoreCase("free")){
			list = parse.parseSecondBook(4522);
		} else if (flag.equalsIgnoreCase("newbook")) {
			list = parse.parseSecondBook(4523);
		} else if (flag.equalsIgnoreCase("userlike")) {
			// "userlike" and "changxiao" make the identical parse call, so both flags give the
			// same list.
			list = parse.parseBooklistNew(4520, 5);
		} else if (flag.equalsIgnoreCase("changxiao")) {
			list = parse.parseBooklistNew(4520, 5);
		} 
		return list;
	}
	
	/**
	 * 添加收藏和书签设置监听器
	 * @param shoucang
	 * @param shuqian
	 */
	public static void addSqScListener(final Activity ctx ,TextView shoucang,final TextView shuqian ,final Book book) {
		
		// One DataService, created per call, is shared by both click listeners.
		final DataService service = new DataService(ctx);
		
		shoucang.setOnClickListener(new OnClickListener() {	
		
			private void addShoucang() {
				// Each click goes through save-or-update, so repeated clicks on the same book
				// don't need separate handling here.
				service.saveOrUpdateFavorite(book);
			}
			
			public void onClick(View v) {
				addShoucang();
				Toast.makeText(ctx, "收藏成功", Toast.LENGTH_LONG).show();
			}
		});
	
		shuqian.setOnClickListener(new OnClickListener() {			
			private void addShuqian() {
				service.saveOrUpdateBookMark(book);
			}
			
			public void onClick(View v) {
				addShuqian();
				Toast.makeText(ctx, "添加书签成功", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	/**
	 * 打开新Activity,可以选择是否关闭当前Activity
	 * @param book
	 * @param from
	 * @param to
	 * @param finishActivity
	 */
	public static void openNewActivity(Book book,Activity from, Class<? extends  Activity> to,boolean finishActivity){
	    final Intent intent = new Intent();
	    intent.setClass(from, to);
		if (book != null) {
		    // The receiver gets the whole book under "book" and its id separately under "bookid".
		    intent.putExtra("book", book);
			intent.putExtra("bookid",book.id);
			Log.i(TAG, "book:::" + book.toString());
		}
		// getDbWid puts "1" here when the network is up and "-1" when it is down.
		intent.putExtra("WID", BookUtils.getDbWid(from));
		from.startActivity(intent);
		// Finishing after startActivity removes the caller from the back stack, so Back from the
		// new screen does not return here.
		if(finishActivity){
			from.finish();
		}
	}
	
	
	/**
	 * Same as openNewActivity, but it also passes the book's current chapter index and offset so
	 * the target can resume at that position, and it starts the target with startActivityForResult
	 * and requestCode.
	 */
	public static void openNewActivityForResult(Book book,Activity from, Class<? extends  Activity> to,boolean finishActivity,final int requestCode){
	    final Intent intent = new Intent();
	    intent.setClass(from, to);
		if (book != null) {
		    intent.putExtra("book", book);
			intent.putExtra("bookid",book.id);
			intent.putExtra("chapterid",book.curIndex);
			intent.putExtra("offset",book.offset);
			Log.i(TAG, "book:::" + book.toString());
		}
		intent.putExtra("WID", BookUtils.getDbWid(from));
		from.startActivityForResult(intent, requestCode);
		if(finishActivity){
			from.finish();
		}
	}
	
	
	/**
	 * 点击主菜单，给上一级带上返回值mbtn
	 * @param context
	 * @param resultCode
	 */
	public static void onMainButtonResult(Activity context ,int resultCode){
		Intent it = new Intent();
		// The "mbtn" extra marks the result as coming from the main-menu action; the caller
		// receives it once this activity finishes.
		it.putExtra("mbtn", "true");
		context.setResult(resultCode, it);
	}
	
	
 
    /**
     * 获取前5条，用于在Gallery中显示
     * @param gly
     * @param list
     */
	public static Vector<Bitmap> getBookCovers(Context ctx, Gallery gly, Vector<Book> list) {
		// Returns null, not an empty vector, when the gallery or the list is missing or empty, so
		// callers must check for it.
		if (gly == null || list == null || list.isEmpty()) {
			return null;
		}
		Vector<Bitmap> bitmaps = new Vector<Bitmap>();
		
		// At most five covers are fetched. A failed fetch adds null, so positions stay aligned
		// with the list: a 7-book list yields 5 entries and a 3-book list yields 3.
		for (int i = 0; i < 5 && i < list.size(); i++) {
			Bitmap bitmap = returnBitMap(ctx, list.get(i).imageURL);
			bitmaps.add(bitmap);
		}
		return bitmaps;
	}
	/**
	 * 以列表形式显示分类
	 * 
	 * @param vect  列表内容
	 * @param column 列数
	 * @param ctx
	 * @param ol  点击事件
	 * @param tl  被添加的布局
	 */
	public static void loadTypeList(Vector<Book> vect, final int column, final Activity ctx,
			OnClickListener ol, TableLayout tl) {
		final int sum = vect.size();							//列表大小
		int fwidth = (ScreenSizeFactory.getWidth(ctx) - 60) / column;	//每栏所占的宽度
		// Row count is the ceiling of sum/column. For example, 7 books in 3 columns gives 2+1 = 3
		// rows, the last holding one cell. column must be non-zero.
		final int linenum = (sum/column)+(sum%column>0?1:0);		//列表行数
		for (int i = 0; i < linenum; i++) {							//每行
			final TableRow row = new TableRow(ctx);					
			for (int j = 0; j < column; j++) {						//每行的栏
				int n = i * column + j;								//用于获取列表内容中index
				// Positions past the list end are skipped, so the last row may be shorter than the
				// others.
				if (n < sum) {
					Book book = vect.get(n);						//获取每个Book
					TextView tv = BookUtils.setTextView(book, book.name, ol, ctx);	
					tv.setBackgroundResource(R.drawable.bj_ge);
					tv.setTextColor(0xFF724028);
					tv.setTextSize(20);
					tv.setGravity(android.view.Gravity.CENTER);
					row.addView(tv);				
				}
			}
			tl.addView(row,new TableLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}
	/**
	 * 列表显示 
	 * 
	 * @param vect  列表内容
	 * @param column 列数
	 * @param ctx
	 * @param ol  点击事件
	 * @param tl  被添加的布局
	 */
	public static void loadList(Vector<Book> vect, final int column, final Activity ctx,
			OnClickListener ol, TableLayout tl) {
		
		final int sum = vect.size();							//列表大小
		int fwidth = (ScreenSizeFactory.getWidth(ctx) - 10) / column;	//每栏所占的宽度
		final int linenum = (sum/column)+(sum%column>0?1:0);		//列表行数
		for (int i = 0; i < linenum; i++) {							//每行
			final TableRow row = new TableRow(ctx);					
			for (int j = 0; j < column; j++) {
				
				int n = i * column + j;								//用于获取列表内容中index
					
				if (n < sum) {
					// Each cell adds two views, a fixed book icon in an 80-px-wide slot followed
					// by the book's name, so a full row holds 2×column children.
					final ImageView iv = new ImageView(ctx);
					iv.setImageResource(R.drawable.books);
					
					iv.
			        setLayoutParams(new android.widget.TableRow.LayoutParams
		        		 (80, 
		        		  LayoutParams.WRAP_CONTENT));
					iv.setAdjustViewBounds(true);
					iv.setMaxHeight(48);
					iv.setMaxWidth(40);
					// The negative left padding shifts the icon left within its slot.
					iv.setPadding(-25, 0, 0, 0);
					row.addView(iv);
					
					Book book = vect.get(n);						//获取每个Book
					TextView tv = BookUtils.setTextView(book, book.name, ol, ctx);	
					// The text appearance is applied first because a style can set size and color,
					// which the setTextType call after it then overrides with 20 sp black.
					tv.setTextAppearance(ctx, R.style.Theme_YellowBoldText);
					BookUtils.setTextType(tv, null, 20, 0xFF000000);
					// Long names are kept to one line of at most nine ems and end with an
					// ellipsis.
					tv.setMaxEms(9);
					tv.setSingleLine(true);
					tv.setEllipsize(TextUtils.TruncateAt.END);     
					row.addView(tv);				
				}
			}
			
			row.setBackgroundResource(R.drawable.bg_list);
			row.setGravity(Gravity.CENTER_VERTICAL);
			tl.addView(row,new TableLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}
	/**
	 * 内容加载中......，请稍候
	 * @param v
	 */
	public static void loading(Context v) {
		
		
		final String text ="内容加载中......请稍候！";
	
		Toast.makeText(v, text,Toast.LENGTH_LONG).show();
	}
	/**
	 * 当有异步任务执行时，显示进度条
	 * @param mProgress
	 * @param progress
	 * @param task
	 * @param ctx
	 */
	public static void loading (final ProgressDialog mProgress,Integer progress,final AsyncTask task,final Activity ctx,final int resultCode) {
		
		// A missing dialog, progress value or activity makes the call a no-op.
		if ( mProgress == null || progress == null || ctx == null) {
			return;
		}
		
		Log.d(TAG, progress + " " + mProgress.toString());
		
		// The dialog closes once the task is gone, cancelled or finished, or the activity is
		// finishing, so it does not outlive its work.
		if(task == null || task.isCancelled() || ctx.isFinishing() || task.getStatus() == AsyncTask.Status.FINISHED) {
			mProgress.dismiss();
			return;
		}
		
		if(task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING){
			// A progress of 100 counts as done and closes the dialog, even though the task may
			// still be running.
			if(progress == 100){	
				mProgress.dismiss();
			}else{
				mProgress.setProgress(progress);
				// The watchdog thread starts only when the dialog goes from hidden to shown, so
				// repeated updates reuse one timer; a dialog hidden by the timeout and shown again
				// by a later update starts a new one.
				if (!mProgress.isShowing()) {
					mProgress.show();
					
					// The Handler binds to the calling thread's looper, so posted work runs on the
					// UI thread when loading is called from onProgressUpdate.
					final Handler handler = new Handler();
					Thread t = new Thread(new Runnable() {
						
						public void run() {
							try {
								long start = System.currentTimeMillis();
								Log.d(TAG, "start:" + start);
								// If the dialog is still showing after two minutes, a timeout
								// alert takes its place.
								Thread.sleep(GlobeConstant.TIMEOUT);
								long end = System.currentTimeMillis();
								Log.d(TAG, "end:" + end);
								Log.d(TAG, "end - start:" + (end - start));
								
								// 设置超时提示, unless the activity is being left
								if (mProgress.isShowing() && !ctx.isFinishing()) {
									// Dialog work is posted back through the handler because this
									// code runs on the worker thread.
									handler.post(new Runnable() {
										
										public void run() {					
											// hide keeps the dialog alive so the OK button can
											// still dismiss it. For a dialog from
											// makeProgressDialog, that dismissal fires the
											// listener that cancels running tasks.
											mProgress.hide();
											AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
												builder.setTitle("超时信息");
												builder.setIcon(android.R.drawable.ic_dialog_info);
												final TextView tv = new TextView(ctx);
												BookUtils.setTextType(tv, "读取超时...请退出", 18,
															0xFFFFFFFF);	
												builder.setView(tv);
												builder.setPositiveButton(R.string.downok,
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog, int which) {
																		// OK first sends the mbtn result with resultCode
																		// back to the previous screen, then dismisses the
																		// progress dialog.
																		onMainButtonResult(ctx,resultCode);
																		mProgress.dismiss();
																	}
																});		
														
												builder.show();
										}
									});
								}
								
							} catch (InterruptedException e) {
								// An interrupted wait only logs, and no timeout alert appears.
								Log.e(TAG, "InterruptedException:" + e.getMessage());
								e.printStackTrace();
							}
						}
					});
					t.start();
				}
			}
		}else{
			mProgress.dismiss();
		}

	}
	/**
	 * 弹出超时对话框
	 * @param context
	 * @param mProgress
	 * @param task
	 */
	public static void buildTimeOutDialog(final Activity context,final ProgressDialog mProgress,final AsyncTask task) {
		try {
	
			Log.d(TAG, "buildTimeOutDialog");
			
			Thread.sleep(1);
			
			Log.d(TAG, "Thread.sleep(1000);");
			
			// task must be non-null. The alert appears only while the task has not finished, and
			// its OK button finishes the activity and cancels the task with interruption.
			if (!AsyncTask.Status.FINISHED.equals(task.getStatus())) {
				
				Log.d(TAG, "task.getStatus()" + task.getStatus());
				Log.d(TAG, "run:" + mProgress.getProgress());
				// The progress dialog is dismissed before the alert shows. If it came from
				// makeProgressDialog, its dismiss listener has already cancelled running tasks.
				mProgress.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setTitle("超时信息");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				final TextView tv = new TextView(context);
				BookUtils.setTextType(tv, "读取超时...请退出", 18,
							0xFFFFFFFF);	
				builder.setView(tv);
				builder.setPositiveButton(R.string.downok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								context.finish();
								task.cancel(true);
							}
						});		
		
				builder.show();
				Log.d(TAG, "builder.show(); ");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		
	}
	/**
	 * 异步进度框
	 * @param ctx
	 * @param tasks
	 * @return
	 */
	public static ProgressDialog makeProgressDialog(Activity ctx,final AsyncTask... tasks){
		final ProgressDialog mProgress = new ProgressDialog(ctx);
		mProgress.setOwnerActivity(ctx);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setIndeterminate(false);
		mProgress.setMessage("内容加载中......请稍候！");
		// Because the dialog is cancelable, Back cancels it, which also dismisses it and so runs
		// the dismiss listener below.
		mProgress.setCancelable(true);
		mProgress.setMax(100);
		// Every way of dismissing leads here: the button, Back, the timeout OK, or loading
		// reaching 100. Each task still RUNNING is cancelled with interruption, while PENDING or
		// finished tasks are left alone.
		mProgress.setOnDismissListener(new ProgressDialog.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				Log.d(TAG,"onDismiss...");
				if(tasks != null) {
					for (AsyncTask task : tasks) {
						if (task!=null && task.getStatus() == AsyncTask.Status.RUNNING) {
							task.cancel(true);
							Log.d(TAG,"setNegativeButton :" + task.isCancelled() + "......" + task.getClass().getSimpleName());
						}
					}
				}
			}
		});		
		// The cancel button only dismisses; stopping the tasks is left to the dismiss listener
		// above.
		mProgress.setButton("取消", new ProgressDialog.OnClickListener(){
			
			public void onClick(DialogInterface dialog, int which) {
					mProgress.dismiss();
					dialog.dismiss();
				}
				
		});					
		return mProgress;
	}
	/**
	 * 异步进度框
	 * @param ctx
	 * @param tasks
	 * @return
	 */
	public static ProgressDialog makeProgressDialogNoCancel(Activity ctx,final AsyncTask[] tasks){
		// Same setup as makeProgressDialog but with no cancel button; Back still dismisses it
		// because it stays cancelable, and tasks is a plain array that may be null.
		final ProgressDialog mProgress = new ProgressDialog(ctx);
		mProgress.setOwnerActivity(ctx);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setIndeterminate(false);
		mProgress.setMessage("内容加载中......请稍候！");
		mProgress.setCancelable(true);
		mProgress.setMax(100);
		mProgress.setOnDismissListener(new ProgressDialog.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				Log.d(TAG,"onDismiss...");
				if(tasks != null) {
					for (AsyncTask task : tasks) {
						if (task!=null && task.getStatus() == AsyncTask.Status.RUNNING) {
							task.cancel(true);
							Log.d(TAG,"setNegativeButton :" + task.isCancelled() + "......" + task.getClass().getSimpleName());
						}
					}
				}
			}
		});							
		return mProgress;
	}
	
	/**
	 * 数字的判断
	 * @param str
	 * @return
	 */
	public static boolean isNum(String str) {
		
		// matches requires the whole string to be digits, so "123" gives true while "12a" and ""
		// give false; a null str throws NullPointerException.
		Pattern pattern = Pattern.compile("\\d+"); //数字+的判断

		Matcher matcher = pattern.matcher(str);
		boolean b = matcher.matches();
		
		Log.d(TAG, "matcher.matches():" + b);

		return b;
	}
	/**
	 * 获取网络图片
	 * @param imgurl
	 * @param ctx
	 * @return
	 */
	public static Bitmap returnBitMap(Context ctx,String imgurl) {
		Log.d(TAG, "returnBitMap");
		Bitmap bitmap = null;
	    try {
	    	// The result is null when no stream comes back, when decoding fails, or when an
	    	// IOException is caught.
	    	InputStream is = HttpConnector.getRequestStream(imgurl, ctx);	
	    	Log.d(TAG, "" + is);
	    	if (is != null) {
	    		bitmap = BitmapFactory.decodeStream(is);
	    		Log.d(TAG, (bitmap == null ? "bitmap==null" : bitmap.toString()));
	    		is.close();
	    	}
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    
		return bitmap;
	}
	/**
	 * 关闭软键盘
	 * @param v
	 * @param et
	 */
	public static void closeSoftKeyboard(Context v, EditText et)
	{
		InputMethodManager imm = (InputMethodManager) v
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags of 0 hide the keyboard whichever way it was opened; et must be attached to a
		// window for its token to work.
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
	

	/**
	 * 创建Menu
	 * @param menu
	 */
	public static void onCreateOptionsMenu( Menu menu) {
		// 普通按钮
		menu.add(1, 0, 1, "首页");
		menu.add(1, 1, 2, "加入书签");
		// 二级菜单
		SubMenu s1 = menu.addSubMenu(1, 100, 3, "字体设置");
		// Item ids are what the activity's item-selected handler switches on: 0 home, 1 bookmark,
		// 2 chapter jump, 10–12 font sizes, 30–31 page modes, 40–48 encodings, and 100–103 for the
		// submenus.
		s1.add(11, 10, 1, "大");
		s1.add(11, 11, 2, "中");
		s1.add(11, 12, 3, "小");
		// Group 11 is checkable and exclusive, so only one font size shows as checked.
		s1.setGroupCheckable(11, true, true);
		// The color submenu is added here with no items.
		menu.addSubMenu(1, 101, 4, "颜色设置");
		menu.add(1, 2, 5, "章节跳转");
		SubMenu s3 = menu.addSubMenu(1, 102, 6, "翻页模式");
		s3.add(33, 30, 1, "滚动");
		s3.add(33, 31, 2, "翻页");
		SubMenu s4 = menu.addSubMenu(1, 103, 7, "文本编码");
		s4.add(44, 40, 1, "GB2312(简体中文)");
		s4.add(44, 41, 1, "UTF-8");
		s4.add(44, 42, 1, "UTF-16BE");
		s4.add(44, 43, 1, "ASCII");
		s4.add(44, 44, 1, "ANS");
		s4.add(44, 45, 1, "UTF-16LE");
		s4.add(44, 46, 1, "Big5");
		s4.add(44, 47, 1, "UCS2");
		s4.add(44, 48, 1, "Auto-Detect");
		
	}
	/***
	 * 构建图书阅读的 Menu
	 * @param menu
	 */
	public static  void onBuildOptionsMenu( Menu menu) {
		// 普通按钮
		menu.add(1, 0, 1, "首页");
		// The reading menu shares ids 0–2 and the font submenu with onCreateOptionsMenu. In place
		// of the page-mode and encoding submenus it adds id 3 for going back.
		menu.add(1, 1, 2, "加入书签");
		// 二级菜单
		SubMenu s1 = menu.addSubMenu(1, 100, 3, "字体设置");
		s1.add(11, 10, 1, "大");
		s1.add(11, 11, 2, "中");
		s1.add(11, 12, 3, "小");
		s1.setGroupCheckable(11, true, true);
		menu.addSubMenu(1, 101, 4, "颜色设置");
		menu.add(1, 2, 5, "章节跳转");
		// 普通按钮
		menu.add(1, 3, 6, "返回");
	}
	/***
	 * 构建章节列表的 Menu
	 * @param menu
	 */
	public static  void onCreateOptionsMenuForChapter( Menu menu) {
		// 普通按钮
		menu.add(1, 0, 1, "首页");
		// 普通按钮
		menu.add(1, 1, 2, "返回");
	}
	/**
	 * 设置字体
	 * @param tv
	 * @param text
	 * @param size
	 * @param color
	 * @return
	 */
	public static TextView setTextType(TextView tv,String text,Integer size,Integer color){
		// Empty text, a null size or a null color each leave the current value unchanged; size is
		// applied in sp.
		if(!StringUtils.isEmpty(text)){
			tv.setText(text);
		}
		if(color!=null){
			tv.setTextColor(color);
		}
		if(size!=null){
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
		return tv;
	}
	
	/**
	 * 弹出对话框，是否确定下载,在onOK()事件中执行 oat
	 * @param context
	 * @param book
	 * @param oat
	 */
	public static void openFeeDialog(final Activity context,final Book book,final AsyncTask oat,final String ... params){
		
		Log.d(TAG, "params.length : " + params.length);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.downtitle);
		final TextView tv = new TextView(context);
		// The book's tip text becomes the dialog body, so book must not be null.
		BookUtils.setTextType(tv, book.tip,18,0xFFFFFFFF);	
		builder.setView(tv);
		builder.setPositiveButton(R.string.downok, new  DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// In any SIM state but ready the task does not run.
				if(getSIMCardStatus(context) != TelephonyManager.SIM_STATE_READY) {
					Toast.makeText(context, "请检查SIM卡状态！", Toast.LENGTH_LONG).show();
				} else {
					// With no params the task receives a null argument array. An AsyncTask can
					// execute only once, so each dialog needs a fresh task.
					if(params.length > 0) {
						oat.execute(params);
					} else {
						oat.execute((Object[]) null);
					}
				}
			}
		});
		// The negative button only closes the dialog.
		builder.setNegativeButton(R.string.downno, new  DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		});							
		builder.show();
	}
	
	/**
	 * 彈出短信界面
	 * @param context
	 * @param book
	 */
	public static void openSms(Activity context,Book book){
		// A null book does nothing.
		if (book != null) {
			Log.d(TAG, "openSms:" + book.toString());
			Intent smsIntent = new Intent(context, SendSms.class);
			Bundle bundle = new Bundle();
			bundle.putString("smsport", book.port);
			bundle.putString("smscom", book.com);
			smsIntent.putExtras(bundle);
			//更新MyOrder
			saveOrUpdateMyOrder(context,book);
			//把订购信息传到服务端
			XmlParse parse = new XmlParse(context);
			// getDbWid returns "1" or "-1", so the wid sent here is the network flag, not the
			// stored value.
			int wid = Integer.parseInt(getDbWid(context));
			parse.sendFee(wid,book.id,String.valueOf(book.curIndex),book.com,book.dirid);
			// Request code 2 identifies the SMS screen's result in the caller's onActivityResult.
			context.startActivityForResult(smsIntent, 2);
		}
	}
	
	/**
	 * 更新
	 * @param context
	 * @param book
	 */
	public static void saveOrUpdateMyOrder(Activity context,Book book){
		// curIndex is reset to 1 on the caller's own Book object. Because openSms calls this
		// before sendFee, the fee report always sends chapter "1".
		book.curIndex = 1;
		DataService service = new DataService(context);
		boolean r = service.saveOrUpdateMyOrder(book);

		Log.d(TAG, "saveOrUpdateMyOrder:" + r);
	}
	
	/**
	 * 获取SIM卡的状态
	 * 
	 * @param act
	 * @return TelephonyManager的SIM卡状态，5 (SIM_STATE_READY) 表示良好
	 * */
	public static int getSIMCardStatus(Activity act) {
		TelephonyManager tm = (TelephonyManager) act
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns a TelephonyManager SIM_STATE_* constant; openFeeDialog runs its task only for
		// SIM_STATE_READY.
		return tm.getSimState();
	}
}
