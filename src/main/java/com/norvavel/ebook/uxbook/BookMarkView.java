/*
 * Shows the saved bookmarks from DataService as table rows, each with an icon, the book name, a
 * chapter label and a delete image. getMyTable builds the list. It runs from onCreate and again
 * from every onResume. Each delete path calls onResume directly so the list is rebuilt at once.
 * Tapping a row opens a dialog that can either read or delete that bookmark. Reading starts
 * ContentView for a result, and onActivityResult closes this screen when a child screen reports
 * the main button through the "mbtn" extra.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Toast;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.DisplayUtils;
import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.ScreenSizeFactory;
import com.norvavel.ebook.uxbook.utility.StringUtils;

import java.util.List;

public class BookMarkView extends Activity {
	/**
	 * Created in onCreate before getMyTable runs. It serves both the bookmark query and the
	 * deletes.
	 */
	DataService dataservice;
	private TableLayout table;
	private ScrollView sv;
	String TAG = "BookMarkView";
	/**
	 * Reused for every row in the build loop, so after the loop it holds only the last row built.
	 */
	TableRow tableRow;
	Menu menu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		BookUtils.onCreateOptionsMenuForChapter(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 0 reports a main-button result through BookUtils and then finishes. Item 1 only
		// finishes. Other ids change nothing here before the superclass call.
		switch (item.getItemId()) {
		case 0:
			BookUtils.onMainButtonResult(this, GlobeConstant.BOOKMARKVIEW);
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

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BookUtils.hideTitle(this);
		setContentView(R.layout.bookmark);
		dataservice = new DataService(this);
		findViews();
		getMyTable();
	}

	/**
	 * Rebuilds the whole table from the current database contents. onCreate and onResume both call
	 * it, so on first launch it runs twice.
	 */
	private void getMyTable() {
		if (DisplayUtils.isCooperDisplay(this)) {
			// Only on displays that DisplayUtils reports as this type is the scroll view height
			// fixed from a dimension resource; otherwise the layout keeps its own height.
			sv.getLayoutParams().height = (int) getResources().getDimension(R.dimen.shuqianscrollview);
			
		}
		
		DisplayUtils.isQVGA(this);
		
		// Clearing first keeps repeated calls from stacking a second copy of every row under the
		// first.
		table.removeAllViews();
		final List<Book> bookMarks = dataservice.queryAllBookMark();
		table.setStretchAllColumns(true);
		
		// With no bookmarks, a single placeholder text view is shown in place of any rows.
		if (bookMarks.size() > 0) {
			for (int i = 0; i < bookMarks.size(); i++) {
				tableRow = new TableRow(this);
				tableRow.getBackground();
				// Held in a final local so that each row's listeners capture that row's bookmark
				// rather than whatever the loop reaches later.
				final Book book = bookMarks.get(i);
				tableRow.setBackgroundResource(R.drawable.bg_list);
				ImageView iv1 = new ImageView(BookMarkView.this);
				iv1.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT,
						1.0F));
				iv1.setImageResource(R.drawable.bm);
				tableRow.addView(iv1);

				TextView tv2 = new TextView(BookMarkView.this);
				// The name and chapter columns get the same width from ScreenSizeFactory so their
				// text lines up from row to row.
				tv2.setWidth(ScreenSizeFactory.setWidth(BookMarkView.this,20));
				BookUtils.setTextType(tv2, book.name, 16, Color.BLACK);
				tableRow.addView(tv2);

				TextView tv3 = new TextView(BookMarkView.this);
				tv3.setWidth(ScreenSizeFactory.setWidth(BookMarkView.this,20));
				// The chapter label wraps the stored curIndex. For example, curIndex 3 puts 3
				// between the two characters.
				BookUtils.setTextType(tv3, "第" + book.curIndex + "章", 16,
						Color.BLACK);
				tableRow.addView(tv3);

				ImageView iv4 = new ImageView(BookMarkView.this);
				iv4.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT,
						1.0F));
				iv4.setImageResource(R.drawable.deletebt);
				iv4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new AlertDialog.Builder(BookMarkView.this)
								.setTitle("删除")
								.setIcon(R.drawable.del)
								.setMessage("确认删除书签？")
								.setPositiveButton("确认",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// A delete from the row's delete image and a delete
												// from the row dialog follow the same steps: remove,
												// toast, then rebuild through onResume.
												delBookMark(book);
												Toast.makeText(
														BookMarkView.this,
														R.string.delbookmark,
														Toast.LENGTH_SHORT)
														.show();
												onResume();
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Toast.makeText(
														BookMarkView.this,
														"取消删除!",
														Toast.LENGTH_LONG)
														.show();
											}
										}).show();
					}
				});

				tableRow.addView(iv4);

				tableRow.setFocusable(true);
				tableRow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openOnClickDialog(book);
					}
				});
				tableRow.setGravity(Gravity.CENTER_VERTICAL);
				table.addView(tableRow, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}
		} else {
			TextView tv = new TextView(BookMarkView.this);
			BookUtils.setTextType(tv, "暂时没有书签信息", 16, Color.BLACK);
			tv.setHeight(50);
			table.addView(tv);
		}
	}

	private void findViews() {
		table = (TableLayout) findViewById(R.id.bookmarkShow);
		sv = (ScrollView)findViewById(R.id.ScrollView01);
	}

	/**
	 * Deletes only when rowId is set. A bookmark with a null rowId stays in the database, yet the
	 * caller still shows the deleted toast and rebuilds the list.
	 */
	private void delBookMark(Book book) {
		Log.d(TAG, "del shuqian rowId:" + book.rowId + " book.id:" + book.id);
		if(book.rowId != null) {
			dataservice.delById(book.rowId);
		}
	}

	/**
	 * Hands ContentView the whole Book plus its id, the saved chapter index, the stored wid and
	 * the saved offset, using request code 6.
	 */
	private void openChapterActivity(Book book) {
		Log.d(TAG, "book:::"+book.toString());
		Intent shuqianIntent = new Intent(BookMarkView.this, ContentView.class);
		shuqianIntent.putExtra("book", book);
		shuqianIntent.putExtra("bookid", book.id);
		shuqianIntent.putExtra("chapterid", book.curIndex);
		shuqianIntent.putExtra("WID", BookUtils.getDbWid(this));
		shuqianIntent.putExtra("offset", book.offset);
		startActivityForResult(shuqianIntent, 6);
	}

	/**
	 * Offers three buttons: read opens the chapter, delete removes the bookmark and refreshes the
	 * list, and cancel only shows a toast.
	 */
	private void openOnClickDialog(final Book book) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("操作");
		builder.setMessage("请选择以下一个操作");
		builder.setPositiveButton("阅读", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					openChapterActivity(book);
			}
		});
		builder.setNeutralButton("删除", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				delBookMark(book);
				Toast.makeText(BookMarkView.this, R.string.delbookmark,
						Toast.LENGTH_SHORT).show();
				onResume();
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(BookMarkView.this, R.string.cancel,
								Toast.LENGTH_SHORT).show();
					}
				});
		builder.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getMyTable();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes only when the result code is one of these four screens and the "mbtn" extra is
		// non-empty. Any other return leaves this screen open, and the onResume that follows
		// rebuilds the list.
		if((resultCode == GlobeConstant.CHAPTERVIEW || resultCode == GlobeConstant.BOOKDOWNVIEW || resultCode == GlobeConstant.CONTENTVIEW || resultCode == GlobeConstant.BOOKMARKVIEW) && data != null && !StringUtils.isEmpty(data.getStringExtra("mbtn"))){
			this.finish();
			Log.d(TAG, "onActivityResult"+isFinishing());
		}
	}
	
	
}
