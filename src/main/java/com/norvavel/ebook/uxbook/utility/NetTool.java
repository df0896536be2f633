/*
 * Shows connectivity dialogs for an activity. testConnectHttp warns only when isNetworkAvailable
 * finds no connected network, and timeoutConnectHttp warns every time. Both dismiss the given
 * progress dialog and finish the activity when the button is pressed. HttpTest always shows a
 * dialog with the screen resolution and uses the same check to pick its title and what its button
 * does.
 */
package com.norvavel.ebook.uxbook.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.norvavel.ebook.uxbook.R;

public class NetTool {
	public static void testConnectHttp(final Activity ctx,final ProgressDialog mProgress) {
		 Log.d("NetTool", "NetTool");
		// No dialog is built for a missing or finishing activity. The click handler checks again
		// because the activity may have started finishing while the dialog was open.
		if(ctx==null||ctx.isFinishing())return;
		if(!isNetworkAvailable(ctx)){
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        	builder.setTitle("警告");
			builder.setMessage("网络无法连接，请检查！");
			builder.setPositiveButton(R.string.downok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// mProgress may be null; it is dismissed only while it is showing.
					if(mProgress!=null&&mProgress.isShowing()){
						Log.d("NetTool", "mProgress!=null && isShowing()---->dismiss()");
						mProgress.dismiss();
					}
					if(ctx!=null&&!ctx.isFinishing())ctx.finish();
				}
			});
			builder.show();
		}
	}
	public static void timeoutConnectHttp(final Activity ctx,final ProgressDialog mProgress){
			if(ctx==null||ctx.isFinishing())return;
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        	builder.setTitle("警告");
			builder.setMessage("网络连接失败，请检查！");
			builder.setPositiveButton(R.string.downok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(mProgress!=null&&mProgress.isShowing()){
						Log.d("NetTool", "mProgress!=null && isShowing()---->dismiss()");
						mProgress.dismiss();
					}
					if(ctx!=null&&!ctx.isFinishing())ctx.finish();
				}
			});
			builder.show();
	}
	
    /**
     * Returns true as soon as any network from getAllNetworkInfo is in the CONNECTED state; a
     * missing service or a null list gives false.
     */
    public static boolean isNetworkAvailable(Activity mActivity) {
    	Log.d("NetTool", "isNetworkAvailable");
    	// 获取手机所有连接管理对象（包括wi-fi,net等连接的管理）
    	ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (connectivity == null) {
    		return false;
    	} else {
    		// 获取网络连接管理的对象
    		NetworkInfo[] info = connectivity.getAllNetworkInfo();
    		if (info != null) {
    			for (int i = 0; i < info.length; i++) {
    				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }
    
    public static void HttpTest(final Activity mActivity) {
    	if(mActivity==null||mActivity.isFinishing())return;
    	AlertDialog.Builder builders = new AlertDialog.Builder(mActivity);
		boolean bl = isNetworkAvailable(mActivity);
		if (!bl) {
			builders.setTitle("抱歉,暂时无法处理您的请求");
			DisplayMetrics dm = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			builders.setMessage("手机分辨率为" + dm.widthPixels + "x" + dm.heightPixels);
			// Only in the failure case does the dialog add the error layout, and only there does
			// the button finish the activity; in the connected case the button just closes the
			// dialog.
			View convertView = LayoutInflater.from(mActivity).inflate(R.layout.error, null);
			builders.setView(convertView);
			builders.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(mActivity!=null&&!mActivity.isFinishing()){
								mActivity.finish();
							}
						}
					});
			builders.show();
		} else{
			DisplayMetrics dm = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			builders.setTitle("网络正常");
			builders.setMessage("手机分辨率为" + dm.widthPixels + "x"+ dm.heightPixels);
			builders.setPositiveButton("确定",
			        new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			         }
			        });
			        builders.show();
		}
    }
}
