/*
 * Shows the detail page of a remote book. initContent takes the Book from the intent, or builds
 * one from "bookid". It then starts BookDownAsyncTask behind a progress dialog; the task resolves
 * the wid, parses the brief and cover, and onPostExecute fills the views and enables the read
 * button. The read button opens ChapterView directly for ordered, free or unpriced books. Other
 * books go through a fee dialog with OpenSmsAsyncTask, and a successful SENDSMS result then opens
 * ChapterView. mProgress is shared by both tasks and is replaced when the fee path starts.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.LoadBookImage;
import com.norvavel.ebook.uxbook.utility.LocalUtils;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.NetTool;
import com.norvavel.ebook.uxbook.utility.StringUtils;
import com.norvavel.ebook.uxbook.xml.XmlParse;

public class BookDownView extends Activity {

    /**
     * Stays false until onPostExecute, so taps on the read button before loading finishes do
     * nothing.
     */
    boolean readBtn=false;
	ImageView bimg;
	TextView ctv;
	ImageView dtv;
	TextView bookname;
	TextView bookauthor;
	ImageView rbtn;
	Book currBook;
	String content;
	String bookid;
	private ScrollView scrollinfo;// 内容的滚动条
	private DataService dataservice;
	Context ctx;
	ProgressDialog mProgress;
	String title;
	String author;
	String tag="BookDownView";
	boolean sendsmssuccess;

	protected void onDestroy() {//释放资源，减少内存泄露
		super.onDestroy();
		// Dismissed on destroy so the dialog's window does not outlive the activity.
		if(mProgress!=null){
			mProgress.dismiss();
		}
	}
	
	protected void onResume() {
		super.onResume();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 隐藏标题栏
		 */
		BookUtils.hideTitle(this);
		dataservice =new DataService(this);
		setContentView(R.layout.bookdown);
		findViews();
		initContent();
		setListeners();
	}
	
	private void findViews(){
	 	bimg=(ImageView)findViewById(R.id.cover_brief);
	 	ctv=(TextView)findViewById(R.id.content_brief);
	 	dtv=(ImageView)findViewById(R.id.downbut_brief);
	 	bookname=(TextView)findViewById(R.id.title_brief);
	 	bookauthor=(TextView)findViewById(R.id.info_brief);
	 	rbtn =(ImageView)findViewById(R.id.back_brief);
	}
	
	private void initContent() {
		// The application context is kept for the background task, which reads dimension resources
		// from it.
		ctx = this.getApplicationContext();
		Intent intent = getIntent();

		currBook = (Book) intent.getSerializableExtra("book");

		// Without a Book extra, the book carries only the id from the "bookid" extra.
		if (currBook == null) {
			currBook = new Book();
			bookid = intent.getStringExtra("bookid");
			currBook.id = bookid;
		}
		BookDownAsyncTask bat = new BookDownAsyncTask();
		mProgress = BookUtils.makeProgressDialog(this, new AsyncTask[] { bat });
		// The dialog is created with the task, shown at progress 1, and only then is the task
		// executed.
		BookUtils.loading(mProgress, 1, null, this, GlobeConstant.BOOKDOWNVIEW);//打开加载界面的进度条
		bat.execute(setParams());

	}

	private String[] setParams() {
		// The fixed order is [0] wid, [1] book id or "", [2] f as a string, [3] dirid or "".
		// doInBackground reads these positions.
		String[] params = new String[4];
		params[0] = BookUtils.getDbWid(this);
		if (!StringUtils.isEmpty(currBook.id)) {
			params[1] = currBook.id;
		} else {
			params[1] = "";
		}
		if (currBook.f == null || "".equals(currBook.f)) {
			// A missing f becomes Integer.MIN_VALUE in text form, so Integer.valueOf in the task
			// always has a number to parse.
			params[2] = String.valueOf(Integer.MIN_VALUE);
		} else {
			params[2] = String.valueOf(currBook.f);
		}
		if (currBook.dirid != null) {
			params[3] = currBook.dirid;
		} else {
			params[3] = "";
		}
		return params;
	}

	private void setListeners() {
		dtv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			//判断该书是否在myorder中
				if(readBtn){//内容加载完成后按钮才可用
					// -1 means the book name is not in "myorder"; an ordered book opens directly.
					if(dataservice.hasBookName("myorder", currBook.name)==-1){
						// Not ordered: free mode, or an empty com or port, opens directly.
						// Otherwise a fee dialog is shown and a new OpenSmsAsyncTask gets its own
						// progress dialog.
						if((LocalUtils.isFreeModel()||(StringUtils.isEmpty(currBook.com)||StringUtils.isEmpty(currBook.port)))){
							openChapterView();
						}
						else{
							OpenSmsAsyncTask oat = new OpenSmsAsyncTask();
							mProgress = BookUtils.makeProgressDialog(
									BookDownView.this, new AsyncTask[] { oat });
							BookUtils.openFeeDialog(BookDownView.this,
									currBook, oat);
						}
						
					}else{
						openChapterView();
					}
				}
			}

		});
		rbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chapter screen returned with "mbtn": forward the main-button result and close.
		if (resultCode==GlobeConstant.CHAPTERVIEW) {
			if (data != null) {
				if (!StringUtils.isEmpty(data.getStringExtra("mbtn"))) {
					BookUtils.onMainButtonResult(this, GlobeConstant.BOOKDOWNVIEW);
					finish();
				}
			}
		}
		if(resultCode==GlobeConstant.SENDSMS){//13 switch to bookDownView and jump the chapterView
			 // Opens chapters only when "sendsmssuccess" is true; a missing extra counts as false.
			 sendsmssuccess=data.getBooleanExtra("sendsmssuccess", false);
			 if(sendsmssuccess){
				 openChapterView();
			 }
			 
		}

	}

	private void openChapterView() {
		BookUtils.openNewActivityForResult(currBook, BookDownView.this, ChapterView.class, false, GlobeConstant.BOOKDOWNVIEW);
	}

	private void openmain() {
		BookUtils.onMainButtonResult(this, GlobeConstant.BOOKDOWNVIEW);
		this.finish();
	}

	private class BookDownAsyncTask extends AsyncTask<String, Integer, Book> {

		Bitmap loadedBitmap;

		protected Book doInBackground(String... params) {
			publishProgress(10);
			Book booktemp = new Book();
			int wid = 0;
			XmlParse parse = new XmlParse(BookDownView.this);
			// A stored wid of "-1" means none yet: parseInfo(-1) obtains one and it is registered
			// in DataService.
			if(params[0].equals("-1")){
				wid= parse.parseInfo(-1);
				
				dataservice.register( String.valueOf(wid));
			}else{
				wid = Integer.parseInt(params[0]);
			}
			Log.d("wid", "+++++wid+++++" + wid);
			// Progress values 10 to 80 are fixed milestones, not measured amounts.
			publishProgress(20);
			publishProgress(30);
			// An empty book id returns null without parsing, which leads to the placeholder texts.
			if (!StringUtils.isEmpty(params[1])) {
				booktemp = parse.parseJianjie(params[1], wid, Integer
						.valueOf(params[2]), params[3]);
				publishProgress(40);
				if (booktemp != null) {//下载图片
					int width = (int) BookDownView.this.ctx.getResources()
							.getDimension(R.dimen.rowwidth);
					int height = (int) BookDownView.this.ctx.getResources()
							.getDimension(R.dimen.rowheight);
					// The downloaded cover is resized to 80x100. A failed download falls back to
					// nopic at rowwidth by rowheight. With no imageURL, loadedBitmap stays null
					// and the layout's image is kept.
					if (booktemp.imageURL != null) {
						loadedBitmap = BookUtils.returnBitMap(BookDownView.this,booktemp.imageURL);
						if (loadedBitmap != null) {
							loadedBitmap = LoadBookImage.resizeImage(
									loadedBitmap, 80, 100)
									.getBitmap();
						} else {
							loadedBitmap = LoadBookImage.resizeImage(
									BitmapFactory.decodeResource(
											BookDownView.this.getResources(),
											R.drawable.nopic), width, height)
									.getBitmap();
						}
					}
					publishProgress(50);
					// The name comes from the title. A non-empty tip on the incoming book
					// overrides the parsed one. f and dirid are copied from params so they survive
					// when currBook is replaced.
					booktemp.name = booktemp.title;
					publishProgress(60);
					if (!StringUtils.isEmpty(currBook.tip)) {
						booktemp.tip = currBook.tip;

					}
					publishProgress(70);
					booktemp.f = Integer.valueOf(params[2]);
					booktemp.dirid = params[3];
					publishProgress(80);
				}else{
					booktemp=null;
				}
			}else{
				booktemp=null;
			}

			return booktemp;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			BookUtils.loading(mProgress, progress[0], this, BookDownView.this, GlobeConstant.BOOKDOWNVIEW);
		}

		protected void onCancelled() {
			super.onCancelled();
			// 100 is published only if the task already finished; a cancel always closes the
			// activity.
			if (getStatus() == Status.FINISHED) {
				publishProgress(100);
			}
			BookDownView.this.finish();
		}

		protected void onPostExecute(Book result) {
			publishProgress(100);
			String booknametext="";
			String bookauthortext="";
			String infotext="";
			if(result!=null){
				// On success currBook is replaced and null fields show as empty. On failure the
				// labels get placeholders and timeoutConnectHttp is called with the dialog.
				currBook = result;
				if(loadedBitmap!=null){
				bimg.setImageBitmap(loadedBitmap);
				}
				
				if (currBook.title == null) {
					booknametext = "";
				}else{
					booknametext = currBook.title;
				}
				if (currBook.author == null) {
					bookauthortext ="";
				}else{
					bookauthortext =currBook.author;
				}
				if (currBook.info == null) {
					infotext="";
				}else{
					infotext = currBook.info;
				}
			}else{
				booknametext = "书名：";
				bookauthortext = "作者：";
				infotext = "暂无";
				NetTool.timeoutConnectHttp(BookDownView.this,mProgress);
			}
			BookUtils.setTextType(ctv, infotext, 12, null);
			BookUtils.setTextType(bookname, booknametext, 18, null);
			BookUtils.setTextType(bookauthor, bookauthortext, 15, null);
			// Enabled in both outcomes, so after a failure the button acts on the unchanged
			// currBook.
			readBtn=true;
		}

	}

	/**
	 * Runs openSms off the UI thread, reporting through the shared mProgress. Opening chapters
	 * afterwards happens in onActivityResult when the SENDSMS result arrives.
	 */
	private class OpenSmsAsyncTask extends AsyncTask<Void, Integer, Void> {

		protected Void doInBackground(Void... params) {
			publishProgress(10);
			BookUtils.openSms(BookDownView.this, currBook);
			publishProgress(100);
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			BookUtils.loading(mProgress, progress[0], this, BookDownView.this, GlobeConstant.BOOKDOWNVIEW);
		}

		protected void onPostExecute(Void result) {
		}

	}

}
