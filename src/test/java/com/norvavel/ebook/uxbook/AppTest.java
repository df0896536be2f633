/*
 * Base class for Robolectric tests that drive the app's activities against a local StoreServer.
 * Before each test it starts the server with the app's own versionName, points XmlParse.baseurl at
 * it, sets the device id and clears the static fields the app keeps across screens. After each
 * test it stops the server. Subclasses start screens as the system would with launch and next.
 * They let the main looper and background work progress with waitFor, and inspect what is shown
 * with the dialog and view helpers.
 */
package com.norvavel.ebook.uxbook;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.database.VisitDatabase;
import com.norvavel.ebook.uxbook.settings.ColorPanel;
import com.norvavel.ebook.uxbook.utility.GlobeState;
import com.norvavel.ebook.uxbook.utility.LocalUtils;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import store.PhoneStart;
import store.StoreServer;

/**
 * Runs the app against the store stand-in, with the app's process-wide state reset per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Protected and not final, so a test may replace it; stopStore then stops whichever server is
	 * current.
	 */
	protected StoreServer store;

	@Before
	public void startStore() throws Exception {
		// With the installed versionName, the server reports the same version, so the update check
		// finds nothing newer unless a test calls setVersion.
		store = new StoreServer(RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName);
		XmlParse.baseurl = store.baseUrl();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setDeviceId(PhoneStart.IMEI);
		// These VisitDatabase fields are set to null through reflection, so no database handle
		// from an earlier test carries over.
		for (String name : new String[] { "adapter", "wdb", "rdb" }) {
			Field f = VisitDatabase.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Robolectric runs every test in one process, so static values set by one test would
		// otherwise leak into the next.
		GlobeState.setCurrentContext(RuntimeEnvironment.getApplication());
		GlobeState.isboot = false;
		RootActivity.isUpdated = false;
		LocalUtils.nums = 0;
		LocalContentView.pagefactory = null;
		LocalContentView.clipbookname = null;
		ColorPanel.resetXColor();
	}

	@After
	public void stopStore() {
		store.stop();
	}

	/** Lets the main looper and the background tasks run until cond holds. */
	protected static void waitFor(BooleanSupplier cond) {
		// Polls every 20 ms for up to 20 seconds. Idling the main looper each round runs posted
		// callbacks such as task results, and the sleep gives real threads time to make progress.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume. GlobeState is then pointed at
		// it, so code that looks up the current activity or context finds this one.
		T act = Robolectric.buildActivity(cls, intent).setup().get();
		GlobeState.setCurrentActivity(act);
		GlobeState.setCurrentContext(act);
		return act;
	}

	/** Launches the screen that from started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// taken only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		// A start of any other screen fails the test and names the component that was started.
		if (!intent.getComponent().getClassName().equals(cls.getName())) {
			fail("started " + intent.getComponent());
		}
		return launch(cls, intent);
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button and lets its handler run. */
	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs anything the click handler posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A dialog shown so far with this title, or null. */
	protected static AlertDialog shown(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// getTitle gives a CharSequence; String.valueOf makes a String so equals compares
			// text, and a null title becomes "null".
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The texts of all TextViews under v, in layout order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Depth-first, with children in index order.
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** The first TextView under v that shows text. */
	protected static TextView find(View v, String text) {
		// Depth-first search; the first match in child order wins, and null means nothing matched.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
