/*
 * Reads the package name and version from the PackageManager, either from an APK file on disk or
 * for the running app. The results are only written to the log.
 */
package com.norvavel.ebook.uxbook.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Logs the package information of an APK file and of the installed app.
 */
public class PackageInfoUtils {
	private static final String TAG = "PackageInfoUtils";

	/** A missing or unreadable file logs nothing. */
	public static void getUninstalledApkInfo(Context context, String apkPath) {
		// The archive is parsed in place, without being installed.
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			Log.i(TAG, apkPath + ": " + info.packageName + " " + info.versionName);
		}
	}

	public static void getInstalledApkInfo(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			Log.i(TAG, info.packageName + " " + info.versionName + " " + info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup is logged as an error; nothing is thrown or returned.
			Log.e(TAG, e.toString());
		}
	}
}
