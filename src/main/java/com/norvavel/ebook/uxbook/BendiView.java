/*
 * Activity for local books, showing two tables: bookmarks and recent reading (footprints), both
 * read from DataService. Every onResume clears and rebuilds both tables and reattaches the browse
 * listener, so returning from another screen shows fresh data. Tapping a row opens
 * LocalContentView if the file at the book's path exists, and shows an alert otherwise. Each row's
 * delete button removes the record by rowId and rebuilds. A child activity returning a non-empty
 * "mbtn" extra makes this activity finish too.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.DisplayUtils;
import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.StringUtils;

import java.io.File;
import java.util.List;

/**
* @function 本地管理
*/
public class BendiView extends Activity {
	Menu menu;
	private TableLayout tlShuqian;
	private ImageView browse;
	private ScrollView sv1, sv2;
	TableRow tableRow;
	private DataService dataservice;
	View.OnClickListener ol;

	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, and after onCreate, so the tables are built once
		// findViews has bound the views.
		loadInformation();
		setListeners();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Menu entries come from BookUtils; onOptionsItemSelected handles ids 0 and 1.
		BookUtils.onCreateOptionsMenuForChapter(menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item 0 reports a main-button result before closing; item 1 only closes.
		case 0:
			BookUtils.onMainButtonResult(this, GlobeConstant.BENDIVIEW);
			this.finish();
			break;
		case 1:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BookUtils.hideTitle(this);
		dataservice =new DataService(this);
		setContentView(R.layout.bendi);
		findViews();
	}

	private void loadInformation() {
		if (DisplayUtils.isCooperDisplay(this)) {
			// On displays that isCooperDisplay reports, the first scroll view gets a fixed height
			// from a dimension resource.
			sv1.getLayoutParams().height = (int) getResources().getDimension(
					R.dimen.bendiscrollviewport);
		}
		// "record" matches neither named branch in getDataFromDb, so it loads bookmarks into
		// tlShuqian.
		getDataFromDb("record", 3, tlShuqian);
		getDataFromDb("footprint", 5, tlRecord);
	}

	private void delMyRecord(final Book book) {
	      Log.d(tag, "del zuijinyuedu rowId:"+book.rowId+" book.id:"+book.id);
	      // Records without a rowId are not deleted; the row reappears after the rebuild.
	      if(book.rowId!=null)
	    	  Log.d(tag, ""+dataservice.delById(book.rowId));
	}

	private void findViews() {//查找所需要的控件
		browse = (ImageView) findViewById(R.id.browselocal);
		tlRecord = (TableLayout) findViewById(R.id.recordLocal);
		tlShuqian = (TableLayout) findViewById(R.id.shuqianLocal);
		sv1=(ScrollView)findViewById(R.id.ScrollView01);
		sv2=(ScrollView)findViewById(R.id.ScrollView02);

	}

	// 各种监听
	private void setListeners() {
		// Called on each onResume; setting the listener again replaces the previous one.
		browse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFiles();
			}
		});
	}

	private void openmain() {
		this.finish();
	}

	private void openFiles() {

		// The file browser is opened for a result with no book, using request code BENDIVIEW.
		BookUtils.openNewActivityForResult(null, BendiView.this, FileBrowse.class, false, GlobeConstant.BENDIVIEW);
	}
	private void openNewActivity(Book book) {

		BookUtils.openNewActivityForResult(book, BendiView.this, LocalContentView.class, false, GlobeConstant.BENDIVIEW);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The check uses resultCode, not requestCode. Any of the three child codes together with a
		// non-empty "mbtn" extra closes this screen as well.
		if (resultCode == GlobeConstant.FILEBROWSE
				|| resultCode == GlobeConstant.LOCALCONTENTVIEW || resultCode == GlobeConstant.BENDIVIEW) {
			if (data != null) {
				if (!StringUtils.isEmpty(data.getStringExtra("mbtn"))) {
					finish();
				}
			}
		}
	}
	String tag = "BendiView";
	private void openChapterActivity(Book book) {
		//声明intent，并将控制转移到指定活动
		 Log.d(tag, "book:::"+ book.toString());
		 // Passes the book, its id, curIndex as the chapter id, and the stored wid; uses request
		 // code 6.
		 Intent shuqianIntent = new Intent(this, LocalContentView.class);
		 shuqianIntent.putExtra("book", book);
		 shuqianIntent.putExtra("bookid", book.id);
		 shuqianIntent.putExtra("chapterid", book.curIndex);
		 shuqianIntent.putExtra("WID", BookUtils.getDbWid(this));
		 startActivityForResult(shuqianIntent, 6);
	}

	private TableLayout tlRecord;

	// 从数据库读取记录并填充到表格中
	private void getDataFromDb(String flag, int size, TableLayout table) {
		// Cleared first so that a rebuild on each resume does not duplicate rows.
		table.removeAllViews();
		List<Book> data = null;
		// The flag selects the query: "footprint" gives footprints, "shoucang" gives favorites,
		// and anything else gives bookmarks.
		if("footprint".equals(flag)) {
			data=dataservice.queryAllLocalFootprint();
		}else if("shoucang".equals(flag)){
			data=dataservice.queryAllLocalFavorite();
		}else{
			data=dataservice.queryAllLocalBookMark();
		}
		// An empty list produces a single placeholder TextView instead of rows.
		if(data.size()>0){
		for(int i=0;i<data.size();i++){
			tableRow=new TableRow(this);
			tableRow.setBackgroundResource(R.drawable.bg_list);
			//此处就是使用了LayoutInflater,xml布局文件转换成对应的view  
	        LayoutInflater  inflater =  getLayoutInflater();  
	        View layout = inflater.inflate(R.layout.item_record, null);  
	        // The background of a fresh TableRow is passed along to setViewListener. Only the
	        // inflated layout, not tableRow, is added to the table.
	        Drawable d = tableRow.getBackground();
			final Book book=data.get(i);
			ImageView iv1 = (ImageView) layout.findViewById(R.id.item_doc);
			iv1.setImageResource(R.drawable.fm_doc);
			iv1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			setViewListener(iv1, book, d, R.drawable.longfocus);
			TextView tv = (TextView) layout.findViewById(R.id.item_tv);
			tv.setMaxEms(10);
			tv.setSingleLine(true);
			tv.setHorizontallyScrolling(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			
			//处理书名
			String title = book.name;
			// The display title is the part after the last '/', e.g. "/sdcard/books/a.txt" becomes
			// "a.txt". A name without a slash is used whole. It is stored in book.title for the
			// next screen.
			int titleindex = book.name.lastIndexOf("/");
			if (titleindex != -1) {
				title = book.name.substring(titleindex + 1);
			}
			book.title = title;
			BookUtils.setTextType(tv, title, 16, Color.BLACK);
			setViewListener(tv, book, d, R.drawable.longfocus);
			tableRow.setGravity(Gravity.CENTER_VERTICAL);//设置列表中textview的对齐方式  
			ImageView iv2 = (ImageView) layout.findViewById(R.id.item_delete);
			// Delete asks for confirmation. On confirm it deletes the record and calls onResume to
			// rebuild both tables.
			iv2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(BendiView.this)
							.setTitle("删除")
							.setIcon(R.drawable.del)
							.setMessage("确认删除？")
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											delMyRecord(book);
											onResume();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
						}
					});

						table.addView(layout);// 添加到表格中
					}
		}
		else{
			TextView tv =new TextView(this);
			// The placeholder text follows the flag: top padding is 20 for favorites and 15
			// otherwise, and the height is 45 in all cases.
			if("footprint".equals(flag)){
				BookUtils.setTextType(tv, "暂时没有最近阅读信息", 16, Color.BLACK);
				tv.setPadding(0, 15, 0, 0);
			}else if("shoucang".equals(flag)){
				BookUtils.setTextType(tv, "暂时没有收藏信息", 16, Color.BLACK);
				tv.setPadding(0, 20, 0, 0);
			}else{
				BookUtils.setTextType(tv, "暂时没有书签信息", 16, Color.BLACK);
				tv.setPadding(0, 15, 0, 0);
			}
			tv.setHeight(45);
			table.addView(tv);
		}
	}

	/**
	 * A click listener is attached only when book is non-null. The click checks the path in
	 * book.name on disk: if the file exists it opens LocalContentView, otherwise it shows a "file
	 * missing" alert.
	 */
	private void setViewListener(final View view, final Book book, final Drawable d, final int background) {
		view.setFocusable(true);
		if (book != null) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final File saveFile = new File(book.name);
					// Set true first and reset to false only in the missing-file branch, so the
					// book carries the result of the latest check.
					book.isfileexists = true;
					if (saveFile.exists()) {
						openNewActivity(book);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(BendiView.this);
						builder.setMessage("文件不存在！");
						builder.setPositiveButton(R.string.downok, new android.content.DialogInterface.OnClickListener() {
							public void onClick(android.content.DialogInterface dialog, int which) {

							}
						});
						builder.show();
						book.isfileexists = false;
					}
				}
			});
		}
	}

}
