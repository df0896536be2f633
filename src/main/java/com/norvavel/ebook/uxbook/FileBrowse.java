/*
 * Shows one directory level as a table, with a row for each subdirectory and each file ending in
 * ".txt", plus a ".." row leading to the parent. The path comes from the "localfilepath" extra and
 * defaults to "/". The row listeners read the path back from the clicked view's tag. A folder
 * click replaces this screen with a new FileBrowse at that path. A file click wraps the path in a
 * Book and opens LocalContentView for a result.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.LocalUtils;
import com.norvavel.ebook.uxbook.utility.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FileBrowse extends Activity {
	ImageButton mbtn;
	private TableLayout tlList;
	String tag = "FileBrowse";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BookUtils.hideTitle(this);
		setContentView(R.layout.localbrowse);
		findViews();
		loadInformation();
		setListeners();
	}

	private void findViews() {
		mbtn = (ImageButton) findViewById(R.id.mainbutton);
		tlList = (TableLayout) findViewById(R.id.filelist);
	}

	private void loadInformation() {
		String ext_sdcard = Environment.getExternalStorageState();
		List<File> flist = new ArrayList<File>();
		String filepath = getIntent().getStringExtra("localfilepath");
		if (filepath == null) {
			filepath = "/";
		}
		File f = new File(filepath);
		// The root "/" has no parent, so it gets no ".." row.
		if (f.getParent() != null) {
			TableRow tr = new TableRow(this);
			tr.addView(LocalUtils.setTextView(f.getParentFile().getPath(),
					"..", folderListener, this));
			tlList.addView(tr);
		}
		flist = readDirectory(filepath);

		// An empty listing, including a directory that cannot be read, shows one padded
		// placeholder row.
		if (flist.size() > 0) {
			for (File file : flist) {
				TableRow tr = new TableRow(this);
				tr.setLayoutParams(new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				if (file.isDirectory()) {

					TextView tv = LocalUtils.setTextView(file.getPath(),
							file.getPath(), folderListener, this);
					tv.setGravity(Gravity.LEFT);
					tr.addView(tv);
				} else {
					TextView tv = LocalUtils.setTextView(file.getPath(),
							file.getPath(), fileListener, this);
					tv.setGravity(Gravity.LEFT);
					tr.addView(tv);
				}
				tlList.addView(tr);
			}
		} else {
			TableRow tr = new TableRow(this);
			tr.setPadding(1, 50, 1, 1);
			tr.addView(LocalUtils.setTextView("", "本地没有文件可以浏览", null, this));
			tlList.addView(tr);
		}

	}

	private void setListeners() {
		mbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileBrowse.this.finish();
			}
		});
	}

	/**
	 * For a directory, returns its subdirectories and its ".txt" files in listFiles order; a null
	 * listFiles result gives an empty list. For a non-directory path, returns that one file if it
	 * passes the filter.
	 */
	private List<File> readDirectory(String filepath) {
		List<File> result = new ArrayList<File>();
		File f = new File(filepath);
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			if (fs != null) {
				for (File file : fs) {
					if (file.isDirectory()) {
						result.add(file);
					} else if (file.isFile()) {
						fileFilter(result, file);
					}
				}
				return result;
			}
		} else {
			fileFilter(result, f);
		}
		return result;
	}

	private void fileFilter(List<File> result, File f) {
		// The extension is the text after the last dot and is matched case-sensitively, so "a.TXT"
		// is rejected. A name with no dot gives lastIndexOf -1 and substring(0), so the whole name
		// is compared.
		int i = f.getName().lastIndexOf(".");
		String ext = f.getName().substring((i + 1));
		if ("txt".equals(ext)) {
			result.add(f);
		}
	}

	private Vector<File> readFile(String filepath) {
		Vector<File> flist = new Vector<File>();
		File f = new File(filepath);
		if (f.isDirectory()) {
			File[] fs = new File(filepath).listFiles();
			for (File file : fs) {
				flist.addAll(readFile(file.getPath()));
			}
			return flist;
		}
		int i = f.getName().lastIndexOf(".");
		String ext = f.getName().substring((i + 1));
		if ("txt".equals(ext)) {
			flist.add(f);
		}
		return flist;
	}

	private View.OnClickListener fileListener = new View.OnClickListener() {
		public void onClick(View v) {
			String url = v.getTag().toString();
			openFileContent(url);
		}
	};

	private View.OnClickListener folderListener = new View.OnClickListener() {
		public void onClick(View v) {
			String url = v.getTag().toString();
			openFileBrowse(url);
		}
	};

	/**
	 * Each folder step closes this screen and starts a fresh one for the chosen path, using
	 * FILEBROWSE as the request code.
	 */
	private void openFileBrowse(String filepath) {
		Intent i = new Intent();
		i.setClass(this, FileBrowse.class);
		i.putExtra("localfilepath", filepath);
		this.finish();
		this.startActivityForResult(i, GlobeConstant.FILEBROWSE);

	}

	/**
	 * The name holds the full path and the title its last segment. For example,
	 * "/sdcard/books/a.txt" gives the title "a.txt".
	 */
	private void openFileContent(String filepath) {
		Book b = new Book();
		b.name = filepath;
		String[] temp = filepath.split("/");
		b.title = temp[temp.length - 1];
		BookUtils.openNewActivityForResult(b, this, LocalContentView.class,
				false, GlobeConstant.FILEBROWSE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When LocalContentView returns with a non-empty "mbtn", the main-button result is passed
		// upward as FILEBROWSE and this screen closes.
		if(resultCode == GlobeConstant.LOCALCONTENTVIEW && data != null && !StringUtils.isEmpty(data.getStringExtra("mbtn"))){
			BookUtils.onMainButtonResult(this, GlobeConstant.FILEBROWSE);
			this.finish();
		}
	}

}
