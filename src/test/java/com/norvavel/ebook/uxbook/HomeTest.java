/*
 * Robolectric tests for the home screen, the update flow and the disclaimer, run against the local
 * store server. They boot RootActivity, answer its about, update and disclaimer dialogs, and fire
 * connectivity broadcasts to load the three galleries. They then check the intents, toasts and
 * dialogs that follow. The last test makes the store unreachable or has it serve an error page,
 * and checks that each list screen shows the network-failure dialog, counting every such dialog
 * shown so far. Several tests preset hideAbout so the about dialog does not come first.
 */
package com.norvavel.ebook.uxbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Gallery;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.settings.ColorPanel;
import com.norvavel.ebook.uxbook.utility.GlobeState;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

/** J1 home, J2 update, J3 disclaimer. */
public class HomeTest extends AppTest {

	private RootActivity boot() {
		// With isboot set, the launch runs the start-up path: the tests below see the about dialog
		// or the update prompt right after it.
		GlobeState.isboot = true;
		return launch(RootActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	@Test
	public void homeLoadsGalleriesOnConnectivityAndCoverOpensBook() {
		RootActivity home = boot();
		AlertDialog about = latestDialog();
		assertEquals("关于幻剑书吧", shadowOf(about).getTitle());
		// The neutral button of the about dialog stores hideAbout, which the next assert reads
		// back.
		click(about, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(Rules.openSettings().getBoolean("hideAbout", false));

		// Two broadcasts arrive back to back; the store records just one start below, so the
		// second broadcast did not begin another loading round.
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // a round is running
		Gallery hot = home.findViewById(R.id.zuirelist);
		waitFor(() -> hot.getAdapter() != null && ((Gallery) home.findViewById(R.id.mianfeilist)).getAdapter() != null
				&& ((Gallery) home.findViewById(R.id.zuixinlist)).getAdapter() != null);
		// The store serves three hot books. Clicking the first opens BookDownView with that Book
		// as a serialized extra.
		assertEquals(3, hot.getAdapter().getCount());
		hot.performItemClick(null, 0, 0);
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(BookDownView.class.getName(), page.getComponent().getClassName());
		assertEquals("云海孤城", ((Book) page.getSerializableExtra("book")).name);
		assertEquals(1, store.starts().size());

		// The shelf and newest buttons each start their screen; the newest list is told apart only
		// by its title extra.
		home.findViewById(R.id.shuku).performClick();
		assertEquals(ShukuView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.zuixin).performClick();
		assertEquals("newbook", shadowOf(home).getNextStartedActivity().getStringExtra("title"));
	}

	@Test
	public void loadingDialogStaysUntilAllThreeGalleriesLoadAndLeavingUnregisters() {
		// AsyncTask work goes into this queue instead of running. The test can then run one
		// background task at a time and check the loading dialog between tasks.
		Queue<Runnable> background = new ConcurrentLinkedQueue<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		RootActivity home = controller.get();
		GlobeState.setCurrentContext(home);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Each round runs one queued task and idles the looper so its result is delivered. The
		// dialog must stay up until the third gallery has its adapter, and an empty queue makes
		// poll return null and the run throw.
		while (countGalleries(home) < 3) {
			assertTrue(loading.isShowing());
			background.poll().run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(loading.isShowing());

		// Destroying the activity must also unregister its ConnectionChangedReceiver from the
		// application.
		controller.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.broadcastReceiver instanceof RootActivity.ConnectionChangedReceiver));
	}

	private static int countGalleries(RootActivity home) {
		int n = 0;
		for (int id : new int[] { R.id.zuixinlist, R.id.zuirelist, R.id.mianfeilist }) {
			n += ((Gallery) home.findViewById(id)).getAdapter() == null ? 0 : 1;
		}
		return n;
	}

	@Test
	public void aboutShowsAShortVersionName() {
		// The version is changed before launch. The about text must contain 1.0 followed by a line
		// break, not a longer version string.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0";
		RootActivity home = launch(RootActivity.class, new Intent(Intent.ACTION_MAIN));
		// The correlate menu item opens the about dialog even without a boot.
		shadowOf(home).clickMenuItem(R.id.correlate);
		assertTrue(texts(shadowOf(latestDialog()).getView()).get(0).contains("版本号：1.0\n"));
	}

	@Test
	public void aboutStaysHiddenOnceChosenAndBackKeyAsks() {
		// commit writes synchronously, so the setting is in place before boot reads it.
		Rules.openSettings().edit().putBoolean("hideAbout", true).commit();
		RootActivity home = boot();
		// hideAbout keeps the about dialog away, and the matching versions mean no update prompt
		// either, so no dialog has been shown.
		assertNull(latestDialog());
		// The back key asks for confirmation in a dialog, and the exit menu item shows a
		// confirmation of its own.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定退出示例书屋?", shadowOf(latestDialog()).getTitle());
		shadowOf(home).clickMenuItem(R.id.exit);
		assertEquals("确认退出程序？", shadowOf(latestDialog()).getMessage());
	}

	@Test
	public void updateCheckSaysLatestWhenVersionsMatch() {
		Rules.openSettings().edit().putBoolean("hideAbout", true).commit();
		RootActivity home = boot();
		shadowOf(home).clickMenuItem(R.id.update);
		assertEquals("已经是最新版本！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerVersionOffersDownloadThenDisclaimerOnce() {
		Rules.openSettings().edit().putBoolean("hideAbout", true).commit();
		// A version above the installed one makes boot show the update prompt; the mounted storage
		// state lets the download go ahead.
		store.setVersion("9.9.9");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RootActivity home = boot();
		AlertDialog update = latestDialog();
		assertEquals("是否更新到最新版本?", shadowOf(update).getMessage());
		click(update, AlertDialog.BUTTON_POSITIVE);
		// The update's callback runs loadData, which shows the disclaimer once.
		assertNotNull(shown("免责声明"));
		// Reading with a default of true means only an explicitly stored false passes, so showing
		// the disclaimer must have written the key.
		assertFalse(home.getSharedPreferences("sharedpreferences", 0).getBoolean("key_avow_state", true));
		File apk = new File(Environment.getExternalStorageDirectory(), "uxbook.apk");
		// The APK is written to external storage in the background. Once it is complete, the app
		// opens it with an ACTION_VIEW intent of the package-archive type, peeked first so the
		// wait does not consume it.
		waitFor(() -> apk.exists() && apk.length() > 0);
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null
				&& Intent.ACTION_VIEW.equals(shadowOf(home).peekNextStartedActivity().getAction()));
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", open.getType());
	}

	@Test
	public void updateWithoutSdCardOrNetworkSaysSo() throws Exception {
		Rules.openSettings().edit().putBoolean("hideAbout", true).commit();
		store.setVersion("9.9.9");
		RootActivity home = boot();
		// Storage is not set to mounted at this point, so accepting the update only shows a toast.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("请插入T卡！", ShadowToast.getTextOfLatestToast());

		// A download that fails says so.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UpdateUtility update = new UpdateUtility(home);
		assertTrue(update.checkIsUpdate());
		// Stopping the store after the version check makes the download itself fail.
		store.stop();
		update.showUpdateDialog(b -> { });
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("update failed!"));

		// An error page instead of the version counts as an unstable network.
		store = new StoreServer("1.0.0");
		XmlParse.baseurl = store.baseUrl() + "missing/";
		assertFalse(new UpdateUtility(home).checkIsUpdate());
		assertEquals("网络连接不稳定，建议使用更稳定的网络连接。", ShadowToast.getTextOfLatestToast());

		// With no active network the check shows a dialog instead of a toast.
		shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		new UpdateUtility(home).checkIsUpdate();
		assertEquals("网络连接不存在，请检查网络是否正常", shadowOf(latestDialog()).getMessage());
	}

	/**
	 * Counts every network-failure dialog shown so far in the test, so each later wait expects a
	 * higher total.
	 */
	private static long timeouts() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& "网络连接失败，请检查！".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	@Test
	public void storeUnreachableShowsTimeoutDialog() throws Exception {
		// Points every request at a local port that the store server does not use, so every
		// request fails.
		XmlParse.baseurl = "http://127.0.0.1:1/ebook/client_ui/widget/";
		Intent list = new Intent().putExtra("title", "newbook").putExtra("name", "最新上架").putExtra("_id", "3");
		ResultView view = launch(ResultView.class, list);
		waitFor(() -> latestDialog() != null && "网络连接失败，请检查！".equals(shadowOf(latestDialog()).getMessage()));
		// Confirming the failure dialog finishes the screen that showed it.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());

		// The shelf's order list and its best-sellers each report the failure.
		ShubaoView shelf = launch(ShubaoView.class, new Intent());
		// The shelf's two failures join the earlier one, making three.
		waitFor(() -> timeouts() == 3);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shelf.isFinishing());

		// So do the chapters, also when the store answers with an error page, and the search.
		launch(ChapterView.class, new Intent().putExtra("bookid", "101"));
		waitFor(() -> timeouts() == 4);
		// The missing/ path makes the running store answer the chapter request with an error page
		// instead of a connection failure.
		XmlParse.baseurl = store.baseUrl() + "missing/";
		launch(ChapterView.class, new Intent().putExtra("bookid", "101"));
		waitFor(() -> timeouts() == 5);
		launch(ResultView.class, new Intent().putExtra("title", "search").putExtra("_id", "江湖"));
		waitFor(() -> timeouts() == 6);

		// The reader's colour panel can be closed before a chapter has loaded.
		ContentView reader = launch(ContentView.class, new Intent().putExtra("bookid", "101"));
		waitFor(() -> timeouts() == 7);
		// Menu item 101 opens the ColorPanel dialog, which then is the latest dialog; its
		// cancel_iv view closes it.
		shadowOf(reader).clickMenuItem(101);
		((ColorPanel) ShadowDialog.getLatestDialog()).findViewById(R.id.cancel_iv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
