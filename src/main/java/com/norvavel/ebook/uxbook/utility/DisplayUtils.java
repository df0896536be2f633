/*
 * Reads the current screen size in pixels from the activity's default display and uses it to test
 * for two exact resolutions. It also caps an ImageView's size.
 */
package com.norvavel.ebook.uxbook.utility;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class DisplayUtils {
	/**
	 * 获得屏幕像素分辨率
	 * 
	 * @param ctx
	 * @return
	 */
	public static List<Integer> getDisplays(Activity ctx) {
		// Index 0 holds the width and index 1 the height, both as reported for the current
		// orientation.
		List<Integer> displays = new ArrayList<Integer>();
		DisplayMetrics dm = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
		displays.add(dm.widthPixels);
		displays.add(dm.heightPixels);
		return displays;
	}

	/**
	 * 改变View大小适应
	 * 
	 * @param iv
	 * @param width
	 * @param height
	 * @return
	 */
	public static ImageView changeViewSize(ImageView iv, int width, int height) {
		if (iv != null) {
			iv.setMaxHeight(height);
			iv.setMaxWidth(width);
			// The max width and height set above only take effect with adjustViewBounds on, and
			// the view then keeps the drawable's aspect ratio within those caps.
			iv.setAdjustViewBounds(true);
		}
		return iv;
	}

	/**
	 * 判断横目扫描屏
	 * 
	 * @param at
	 * @return
	 */
	public static boolean isCooperDisplay(Activity at) {
		return (isCooper(at) || isQVGA(at));
	}

	/**
	 * 320x480
	 * 
	 * @param at
	 * @return
	 */
	public static boolean isCooper(Activity at) {
		List<Integer> displays = getDisplays(at);
		// Matches only a 320 by 480 report, so the same screen held in landscape (480 by 320)
		// returns false.
		return displays != null && displays.get(0) == 320
				&& displays.get(1) == 480;
	}

	/**
	 * QVGA 240x320
	 * 
	 * @param at
	 * @return
	 */
	public static boolean isQVGA(Activity at) {
		List<Integer> displays = getDisplays(at);
		return displays != null && displays.get(0) == 240
				&& displays.get(1) == 320;
	}
}
