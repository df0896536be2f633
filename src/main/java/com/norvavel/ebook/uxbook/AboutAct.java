/*
 * Shows an about dialog with the app version and contact text, plus a "don't show again" choice
 * that is saved to settings. The constructor reads the stored "hideAbout" flag. init either skips
 * the dialog or calls show. Every button in the dialog cancels it, so the single cancel listener
 * is where the user's choice gets persisted.
 */
package com.norvavel.ebook.uxbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.utility.GlobeState;

public class AboutAct {

	/**
	 * Holds whether the user asked to hide the dialog during the current display; show resets it
	 * to false each time.
	 */
	private boolean mIsChecked;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Snapshot of the stored flag taken at construction; onCancel compares against it so an
	 * unchanged value is not rewritten.
	 */
	private boolean hideAbout;

	public AboutAct() {
		this.prefs = Rules.openSettings();
		this.editor = prefs.edit();
		this.hideAbout = prefs.getBoolean("hideAbout", false);
		this.mIsChecked = false;
	}

	// 决定是否弹出about对话框
	public void init() {
		if (this.hideAbout) {
			// The dialog will not open, so nothing will write settings; the references are
			// dropped.
			this.editor = null;
			this.prefs = null;
		} else {
			this.show();
		}
	}

	public void show() {
		this.mIsChecked = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(GlobeState.getCurrentContext());
		builder.setTitle("关于幻剑书吧");
		TextView tv = new TextView(GlobeState.getCurrentContext());
		tv.setGravity(Gravity.CENTER);

		String version = null;
		try {
			PackageInfo info = GlobeState.getCurrentContext()
					.getPackageManager().getPackageInfo(
							GlobeState.getCurrentContext().getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		version = version.substring(0, Math.min(5, version.length()));

		String helpmsg = "帮助" + "\n" + "版本号：" + version + "\n"
				+ "软件所有权：" + "\n" + "示例软件有限公司" + "\n"+ "客服电话：" +"\n" +"000-00000000"
				+ "\n" + "客服邮箱：" + "\n" + "service@mail.example" + "\n"+ "客服电话：" + "000-00000000";

		tv.setText(helpmsg);
		tv.setTextSize(12);
		tv.setBackgroundColor(0xffffffff);
		tv.setTextColor(0xff000000);
		builder.setView(tv);

		final CharSequence[] items = { "下次不再弹出" };
		// The checkbox starts unchecked, matching the reset of mIsChecked above.
		boolean[] checkedItems = { false };
		DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				mIsChecked = isChecked;
			}
		};

		// add menu forwhich to the dialog
		builder.setMultiChoiceItems(items, checkedItems, listener);

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface dialog,
					int which) {
				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface dialog,
					int which) {
				dialog.cancel();
			}
		});
		builder.setNeutralButton("下次不再弹出",
				new DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog,
							int which) {
						// The neutral button forces hiding even if the checkbox was left unticked.
						mIsChecked = true;
						dialog.cancel();
					}
				});

		// when to quit it ,let the hideAbout equal the mIsChecked
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Writes only when the choice differs from what was stored, e.g. stored false and
				// box ticked writes true; a back-key cancel also lands here.
				if (hideAbout != mIsChecked) {
					editor.putBoolean("hideAbout", mIsChecked);
					editor.commit();
				}
			}
		};
		builder.setOnCancelListener(onCancelListener);

		builder.show();
	}

}
