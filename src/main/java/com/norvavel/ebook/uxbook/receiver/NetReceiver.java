/*
 * Relays connectivity broadcasts to a single listener held in a static field: onReceive reads the
 * network info from the intent's extras, logs it and passes its state to whatever callback was
 * last registered.
 */
package com.norvavel.ebook.uxbook.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.norvavel.ebook.uxbook.utility.Log;

public class NetReceiver extends BroadcastReceiver {

	private static final String TAG = "netReceiver";

	private static OnNetStateChange callback;
	 
	/**
	 * Replaces any earlier listener; passing null stops forwarding.
	 */
	public static void setOnNetStateChange(OnNetStateChange _callback) {
		callback = _callback;
	}

	public interface OnNetStateChange {
		public void callback(State state);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		NetworkInfo lNetworkInfo = intent
				.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		Log.d(TAG, "Network info [" + lNetworkInfo + "]");
		if(callback!=null){
			callback.callback(lNetworkInfo.getState());
		}
	}

}
