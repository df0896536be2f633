/*
 * Sends the current activity's task to the background instead of finishing it, after setting
 * GlobeState.isboot.
 */
package com.norvavel.ebook.uxbook;

import com.norvavel.ebook.uxbook.utility.GlobeState;

/**
 * @function 提供应用程序级操作
 */
public class AppMngt {

	public static void exit() {
		// 立马退出到后台
		GlobeState.isboot = true;
		GlobeState.getCurrentActivity().moveTaskToBack(true);
	}

}
