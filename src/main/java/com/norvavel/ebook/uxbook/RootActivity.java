/*
 * Runs the main screen: three cover galleries (new, hot, free) plus buttons that open the other
 * screens. Loading begins in one of two ways: the connectivity receiver reports mobile or Wi-Fi
 * connected, or loadData runs from the startup update dialog's callback. Both paths check
 * isLoaded, so only one round runs at a time. A round shows a progress dialog and starts
 * CStartAsyncTask and InitGallerys; InitGallerys parses three book lists and starts one InitDraws
 * per gallery, which takes covers from the cache directory or the network and fills its gallery.
 * The activity stores itself in GlobeState as the current context, which Rules.openPrefs reads.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.VisitDatabase;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.GlobeState;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.PackageInfoUtils;
import com.norvavel.ebook.uxbook.utility.StringUtils;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class RootActivity extends Activity {
	private static final String TAG = RootActivity.class.getSimpleName();
	private final int NUM = 5;
	/**
	 * Set true when the startup check finds an update; the back-key exit resets it.
	 */
	public static boolean isUpdated = false;
	/**
	 * Both the connectivity receiver and loadData start loading only while this is 0, and set it
	 * to 1 while the round runs.
	 */
	private int isLoaded;// 0 未加载 1加载中 2初次加载完毕
	private ImageView btn_bookstore, btn_bookmark, btn_bag, btn_local, btn_new,
			btn_hot, btn_free;
	private ProgressDialog initDialog;
	/**
	 * Counts InitDraws tasks finished. It is never decreased, so the dismiss check in
	 * onPostExecute tests for a multiple of three (3 after one round, 6 after two).
	 */
	private Integer task_count = 0;
	private Gallery gallery_new, gallery_hot, gallery_free;

	public RootActivity() {
		isLoaded = 0;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the layout is set, but receiver callbacks are delivered on the main
		// thread after onCreate returns, so init_views has already assigned the galleries by then.
		registerReceiver();
		BookUtils.hideTitle(this);
		setContentView(R.layout.main);
		init_views();
		setListener();
		// 获得未安装的APK信息
		PackageInfoUtils.getUninstalledApkInfo(this, "/sdcard/WebBookVss.apk");
		PackageInfoUtils.getInstalledApkInfo(this);
		GlobeState.setCurrentActivity(this);
		GlobeState.setCurrentContext(this);

		// 应用启动立即进行版本更新检查
		if (GlobeState.isboot) {
			GlobeState.isboot = false;

			AboutAct about = new AboutAct();
			about.init();

			UpdateUtility update = new UpdateUtility(GlobeState
					.getCurrentContext());
			// loadData is reached from here only when an update is found, through the dialog
			// callback; otherwise loading waits for the connectivity receiver.
			if (update.checkIsUpdate()) {
				isUpdated = true;
				update.showUpdateDialog(new updateCallback() {
					@Override
					public void callback(boolean aBoolean) {
						loadData();
					}
				});
			}
		}
	}

	public static interface updateCallback {
		void callback(boolean aBoolean);
	}

	/** 广播接受者，监听网络 **/
	ConnectionChangedReceiver mReceiver;

	private void registerReceiver() {
		// 注册网络广播
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// An anonymous subclass is needed because ConnectionChangedReceiver is declared abstract,
		// although it has no abstract method.
		mReceiver = new ConnectionChangedReceiver() {
		};
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; each created instance registers its own
		// receiver, so each must unregister it here.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 使用getMenuInflater()方法，获得MenuInflater对象的实例。
		MenuInflater menuinflate = getMenuInflater();
		// 调用MenuInflater类的inflate()方法添加菜单项布局文件。
		menuinflate.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 用switch语句添加菜单项对应的事件响应。
		switch (item.getItemId()) {
		case R.id.correlate:
			AboutAct about = new AboutAct();
			about.show();
			break;
		case R.id.update:
			UpdateUtility update = new UpdateUtility(
					GlobeState.getCurrentContext());
			// The menu path passes an empty callback, so the check's outcome is not used here.
			update.check(new updateCallback() {
				@Override
				public void callback(boolean aBoolean) {

				}
			});
			break;
		case R.id.exit:
			new AlertDialog.Builder(this).setMessage("确认退出程序？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							GlobeState.isboot = true;
							System.exit(0);// 关闭当前虚拟机
						}
					}).show();

			break;
		}
		return true;

	}

	protected void onResume() {
		// When isboot is true on resume, a fresh instance is started with CLEAR_TOP and this one
		// finishes, so the new onCreate runs the update check; the lines below still run on this
		// instance.
		if (GlobeState.isboot) {
			Intent intent = new Intent();
			intent.setClass(this, RootActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			finish();
		}

		GlobeState.setCurrentActivity(this);
		GlobeState.setCurrentContext(this);

		// The click handlers switch these buttons to their _new backgrounds before leaving, and
		// this restores the normal look on return.
		btn_bag.setBackgroundResource(R.drawable.btn_bag);
		btn_bookmark.setBackgroundResource(R.drawable.btn_bookmark);
		btn_bookstore.setBackgroundResource(R.drawable.btn_bookstore);
		btn_local.setBackgroundResource(R.drawable.btn_local);

		super.onResume();
	}

	public static void updateCancel() {
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		new UpdateUtility(GlobeState.getCurrentContext());
		// Same guard as the connectivity receiver; after a finished round isLoaded is 2, so later
		// calls do not reload.
		if (UpdateUtility.isNetworkAvailable(this) && isLoaded == 0) {
			isLoaded = 1;
			showInitDialog();
			new InitGallerys().execute(new Integer[] {});
			new CStartAsyncTask().execute(new String[] {});
		}

		// The disclaimer step runs whether or not a load round started.
		showAvow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按返回键时确认退出主程序
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			new AlertDialog.Builder(this)
					.setTitle("确定退出示例书屋?")
					.setNegativeButton(R.string.downno,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.downok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									VisitDatabase.close();
									isLoaded = 0;
									isUpdated = false;
									android.os.Process.killProcess(android.os.Process.myPid());
									finish();
								}
							}).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 初始化View
	 */
	private void init_views() {
		// ******************************************************************************
		gallery_new = (Gallery) findViewById(R.id.zuixinlist);
		gallery_hot = (Gallery) findViewById(R.id.zuirelist);
		gallery_free = (Gallery) findViewById(R.id.mianfeilist);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Converts 14 dp to pixels; at density 1.5 this is 21 px, and the cast truncates any
		// fraction.
		gallery_new.setSpacing((int) (14 * metric.density));
		gallery_hot.setSpacing((int) (14 * metric.density));
		gallery_free.setSpacing((int) (14 * metric.density));
		// ******************************************************************************
		btn_bookstore = (ImageView) findViewById(R.id.shuku);
		btn_bookmark = (ImageView) findViewById(R.id.shuqian);
		btn_bag = (ImageView) findViewById(R.id.shubao);
		btn_local = (ImageView) findViewById(R.id.bendi);
		btn_new = (ImageView) findViewById(R.id.zuixin);
		btn_hot = (ImageView) findViewById(R.id.zuire);
		btn_free = (ImageView) findViewById(R.id.mianfei);
	};

	private void setListener() {

		btn_bookstore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_bookstore.setBackgroundResource(R.drawable.btn_bookstore_new);
				Intent goViewIntent = new Intent(RootActivity.this,
						ShukuView.class);
				startActivity(goViewIntent);
			}
		});
		btn_local.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_local.setBackgroundResource(R.drawable.btn_local_new);
				Intent goViewIntent = new Intent(RootActivity.this,
						BendiView.class);
				startActivity(goViewIntent);
			}
		});
                
		btn_bookmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_bookmark.setBackgroundResource(R.drawable.btn_bookmark_new);
				Intent goViewIntent = new Intent(RootActivity.this,
						BookMarkView.class);
				startActivity(goViewIntent);
			}
		});
		btn_bag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_bag.setBackgroundResource(R.drawable.btn_bag_new);
				Intent goViewIntent = new Intent(RootActivity.this,
						ShubaoView.class);
				startActivity(goViewIntent);
			}
		});
		btn_new.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openNewPage();
			}
		});
		btn_hot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openHotPage();
			}
		});
		btn_free.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFreePage();
			}
		});
	}

	private void openHotPage() {
		// The three open*Page methods differ only in the title, name and _id extras; the result
		// comes back to onActivityResult under request code ROOTVIEW.
		Intent resultView = new Intent(this, ResultView.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "hotbook");
		bundle.putString("name", "最热图书");
		bundle.putString("_id", "2");
		resultView.putExtras(bundle);
		startActivityForResult(resultView, GlobeConstant.ROOTVIEW);
	}

	private void openNewPage() {
		Intent resultView = new Intent(this, ResultView.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "newbook");
		bundle.putString("name", "最新上架");
		bundle.putString("_id", "3");
		resultView.putExtras(bundle);
		startActivityForResult(resultView, GlobeConstant.ROOTVIEW);
	}

	private void openFreePage() {
		Intent resultView = new Intent(this, ResultView.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "freebook");
		bundle.putString("name", "免费专区");
		bundle.putString("_id", "4");
		resultView.putExtras(bundle);
		startActivityForResult(resultView, GlobeConstant.ROOTVIEW);
	}

	private void showAvow() {
		SharedPreferences mSharedPreferences = this.getSharedPreferences(
				"sharedpreferences", MODE_PRIVATE);
		// The default is true, so the disclaimer shows on the first call; since false is written
		// below on every call, it appears at most once while the preference file is kept.
		boolean avowState = mSharedPreferences.getBoolean("key_avow_state",
				true);
		if (avowState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("免责声明");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			LayoutInflater li = LayoutInflater.from(this);
			ScrollView layout = (ScrollView) li.inflate(R.layout.about, null);

			TextView versionid = (TextView) layout.findViewById(R.id.versionid);
			TextView versionowner = (TextView) layout
					.findViewById(R.id.versionowner);
			TextView phone = (TextView) layout.findViewById(R.id.phone);
			TextView email = (TextView) layout.findViewById(R.id.email);
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), PackageManager.GET_CONFIGURATIONS);
				// versionCode is an int, so the leading space makes this a string concatenation.
				versionid.setText(" " + info.versionCode);
				versionowner.setText("SAMPLE-MEDIA");
				phone.setText("000-55501234");
				email.setText("support@mail.example");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			builder.setPositiveButton(R.string.downok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.setView(layout);
			builder.show();
		}

		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("key_avow_state", false);
		edit.commit();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This tests resultCode, not requestCode, so any child that returns BOOKDOWNVIEW with a
		// non-empty mbtn extra closes this screen.
		if (resultCode == GlobeConstant.BOOKDOWNVIEW) {
			if (data != null
					&& !StringUtils.isEmpty(data.getStringExtra("mbtn"))) {
				this.finish();
			}
		}
	}

	/*****************************************************************************************/
	// 以下内容与图片读取 缓存 有关
	/**
	 * 读取本地缓存图片
	 * 
	 * @param bookid
	 * @return
	 */
	private Bitmap readBitmapFromCache(String bookid) {
		Bitmap bitmap = null;
		try {
			// decodeFile returns null for a missing or undecodable file, and callers treat null as
			// a cache miss; the catch also turns any other exception into null.
			bitmap = BitmapFactory.decodeFile(getCacheDir().getPath() + "/"
					+ bookid + ".png");
		} catch (Exception e) {
		}
		return bitmap;
	}

	private void writeBitmapToCache(String bookid, Bitmap bitmap) {
		if (bookid != null && bitmap != null) {
			// Uses the same bookid.png name that readBitmapFromCache looks up; the data is written
			// as JPEG at quality 50, and BitmapFactory detects the format from the content rather
			// than the name.
			File myCaptureFile = new File(getCacheDir(), bookid + ".png");
			try (BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(myCaptureFile))) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}
		}
	}

	// ***************************************************************
	public abstract class ConnectionChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// 设备可能没有移动网络或WiFi, 此时对应的NetworkInfo为null
			if ((mobNetInfo != null && mobNetInfo.isConnected())
					|| (wifiNetInfo != null && wifiNetInfo.isConnected())) {
				// Starts a round only from the idle state, so repeated connectivity broadcasts
				// during or after a load start nothing new.
				if (isLoaded == 0) {
					isLoaded = 1;
					showInitDialog();
					new InitGallerys().execute(new Integer[] {});
					new CStartAsyncTask().execute(new String[] {});
				}
			}

		}
	}

	// *********************************异步线程加载资源***************************************
	private class CStartAsyncTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// The progress values only reach onProgressUpdate, which just calls super, so no
			// progress is shown; reqCStart runs off the main thread.
			publishProgress(10);
			XmlParse parse = new XmlParse(RootActivity.this);
			parse.reqCStart();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			publishProgress(100);
		}
	}

	private class InitDraws extends AsyncTask<Integer, Integer, Integer> {
		private Gallery gallery;
		private List<Book> list;
		/**
		 * Stays null when doInBackground returns early; onPostExecute still passes it to
		 * initGallery.
		 */
		List<Drawable> list_draw;

		public InitDraws(Gallery gallery, List<Book> list) {
			this.gallery = gallery;
			this.list = list;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Even on this early return, onPostExecute runs and increments task_count, so an empty
			// list still counts toward closing the dialog.
			if (gallery == null || list == null || list.size() == 0) {
				return null;
			}
			list_draw = new Vector<Drawable>();
			for (int i = 0; i < list.size(); i++) {
				Book book = list.get(i);
				// 从本地读取
				Bitmap icon = readBitmapFromCache(book.id);
				if (icon == null) {
					icon = BookUtils.returnBitMap(RootActivity.this,
							book.imageURL); // 本地无缓存,则网络下载
					writeBitmapToCache(book.id, icon);
				} else {
					Log.d(TAG, "书籍:id=" + book.id + "的封面从本地读取");
				}

				// A null placeholder keeps index i in list_draw aligned with list, so a gallery
				// position maps directly to books.get(position).
				if (icon == null) {
					list_draw.add(null);
				} else {
					list_draw.add(new BitmapDrawable(icon)); // 封面图片
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer id) {
			initGallery(gallery, list_draw, list);

			// 三个Gallery都加载完后关闭进度框
			synchronized (RootActivity.this) {
				// Example: the third task of a round to finish sees 3, closes the dialog and
				// marks loading done.
				task_count++;
				if (task_count % 3 == 0) {
					dismissInitDialog();
					isLoaded = 2;
				}
			}
		}
	}

	private class InitGallerys extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			XmlParse parser = new XmlParse(RootActivity.this);// 新建对象
			// A stored id of -1 makes parseInfo(-1) run before the three book lists are requested.
			int WID = Integer.parseInt(BookUtils.getDbWid(RootActivity.this));

			if (WID == -1) {
				parser.parseInfo(-1);
			}
			
			// The lists are parsed here on the background thread, one after another, and each
			// InitDraws task starts as soon as its list is ready.
			new InitDraws(gallery_new, parser.parseBooklistNew(4501,5)).execute();// 最新上架
			new InitDraws(gallery_hot, parser.parseBooklistNew(4502,5)).execute();// 最热图书
			new InitDraws(gallery_free, parser.parseBooklistNew(4503,5)).execute();// 免费专区

			return 0;
		}
	}

	/**
	 * 初始化Gallery
	 * 
	 * @param gallery
	 * @param list
	 * @param books
	 */
	private void initGallery(Gallery gallery, List<Drawable> list,
			final List<Book> books) {
		if (gallery != null) {
			gallery.setSelected(true);
			// A new ImageAdapter is set on every call, then read back through getAdapter so its
			// drawables can be set and refreshed.
			gallery.setAdapter(new ImageAdapter(this));
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// books is the same list whose covers fill the adapter, so position indexes it
					// directly; the chosen book opens in BookDownView.
					BookUtils.openNewActivity(books.get(position),
							RootActivity.this, BookDownView.class, false);
				}

			});
			gallery.setGravity(Gravity.BOTTOM);
			ImageAdapter adpt = (ImageAdapter) gallery.getAdapter();
			adpt.setBitmapDrawable(list);
			adpt.notifyDataSetChanged();
			// Starts with the middle item selected: five covers give 5 / 2 = 2, the third item; an
			// empty adapter gives 0.
			gallery.setSelection(adpt.getCount() / 2);
		}
	}

	// ************************************************************************************************************************************
	private void showInitDialog() {
		// Created lazily; dismissInitDialog sets the field to null, so each load round builds a
		// new dialog.
		if (initDialog == null) {
			initDialog = new ProgressDialog(this);
			initDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			initDialog.setTitle("loading");
			initDialog.setMessage("正在载入信息...");
		}
		if (!initDialog.isShowing()) {
			initDialog.show();
		}
	}

	private void dismissInitDialog() {
		if (initDialog != null) {
			if (initDialog.isShowing()) {
				initDialog.dismiss();
			}
			initDialog = null;
		}
	}
}
