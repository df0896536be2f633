/*
 * Reads the default display's metrics through an activity's window manager and scales them by
 * whole percentages.
 */
package com.norvavel.ebook.uxbook.utility;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen sizes in pixels, whole or as a percentage.
 */
public class ScreenSizeFactory {

	private static DisplayMetrics metrics(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		// Metrics are read fresh on each call, so a rotation shows up in the next result.
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static int getWidth(Activity act) {
		return metrics(act).widthPixels;
	}

	/** The pixel width of percent of the screen width. */
	public static int setWidth(Activity act, int percent) {
		// Multiplying first keeps precision, and the division truncates: 1080 px at 33 percent
		// gives 356.
		return getWidth(act) * percent / 100;
	}

	/** The pixel height of percent of the screen height. */
	public static int setHeight(Activity act, int percent) {
		return metrics(act).heightPixels * percent / 100;
	}
}
