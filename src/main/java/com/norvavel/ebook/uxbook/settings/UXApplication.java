/*
 * Application subclass that owns the process-wide background and text colors that ColorPanel reads
 * and changes; its lifecycle overrides only call the superclass and log.
 */
package com.norvavel.ebook.uxbook.settings;

import android.app.Application;
import android.content.res.Configuration;

import com.norvavel.ebook.uxbook.utility.Log;

public class UXApplication extends Application {

	private static String mTag = "UXApplication";
	
	/**
	 * These starting values match ColorPanel.resetXColor: an opaque light background and opaque
	 * black text.
	 */
	public static XColor mBgXColor = new XColor(0xfffff4d8);
	public static XColor mTextXColor = new XColor(0xFF000000);

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(mTag, "onConfigurationChanged");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(mTag, "onCreate");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(mTag, "onLowMemory");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(mTag, "onTerminate");
	}
	

}
