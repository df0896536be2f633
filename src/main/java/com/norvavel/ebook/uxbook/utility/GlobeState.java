/*
 * Keeps process-wide static state: the current activity, context and request code, a boot flag, a
 * shelf type and one reused Toast. The setters overwrite values without checks, and each static
 * reference stays held until it is replaced.
 */
package com.norvavel.ebook.uxbook.utility;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class GlobeState {
	private static final String tag = "GlobeState";
	public static boolean isboot = true;
	private static Activity currentActivity;

	public static void setCurrentActivity(Activity _act) {
		currentActivity = _act;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	private static Context currentContext;

	public static void setCurrentContext(Context _ctx) {
		currentContext = _ctx;
	}

	public static Context getCurrentContext() {
		return currentContext;
	}
	private static int currRequestCode;

	public static void setCurrRequestCode(int requestCode) {
		currRequestCode = requestCode;
	}

	public static int getCurrRequestCode() {
		return currRequestCode;
	}
	private static Toast toast = null;

	public static void gToastShow(String msg) {
		if(toast==null){
			// The toast is created once, from whatever currentContext holds at the first call, so
			// setCurrentContext must run before it. Later changes to the context do not affect the
			// toast.
			toast = Toast.makeText(currentContext, "", Toast.LENGTH_SHORT);
		}
		// Cancelling before show replaces a message that is still on screen instead of queueing
		// behind it.
		toast.cancel();
		toast.setText(msg);
		toast.show();
	}

	//1 为悦享书架，2为耐心之街
	public static int gShelfType;
}
