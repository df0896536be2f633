/*
 * Activity that sends one text message, with the number and text taken from its launching intent,
 * and reports the outcome as its result. onCreate presets a failed result, registers a receiver
 * for the sent broadcast and passes a PendingIntent for it to SmsManager. The receiver overwrites
 * the result with the real outcome and finishes the activity. onDestroy unregisters the receiver.
 */
package com.norvavel.ebook.uxbook.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.Log;

/**
 * Sends the order SMS (text "smscom" to number "smsport") and answers GlobeConstant.SENDSMS with
 * "sendsmssuccess", true only when the radio's sent confirmation reports success.
 */
public class SendSms extends Activity {
	private static final String TAG = "SendSms";
	public static final String ACTION_SENT = "com.norvavel.ebook.uxbook.SMS_SENT";

	private final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only RESULT_OK counts as sent; any radio error code answers false.
			boolean success = getResultCode() == Activity.RESULT_OK;
			Log.d(TAG, "sent: " + getResultCode());
			answer(success);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText("正在发送订购短信...");
		setContentView(tv);
		// Preset to false, so leaving before the confirmation arrives reports that nothing was
		// paid.
		answer(false);
		registerReceiver(sentReceiver, new IntentFilter(ACTION_SENT));
		// The explicit package sends the sent broadcast to this app, where the receiver registered
		// above picks it up by its action.
		PendingIntent sent = PendingIntent.getBroadcast(this, 0,
				new Intent(ACTION_SENT).setPackage(getPackageName()),
				PendingIntent.FLAG_IMMUTABLE);
		Bundle extras = getIntent().getExtras();
		SmsManager.getDefault().sendTextMessage(extras.getString("smsport"), null,
				extras.getString("smscom"), sent, null);
	}

	private void answer(boolean paid) {
		setResult(GlobeConstant.SENDSMS, new Intent().putExtra(GlobeConstant.SENDSMSSUCCESS, paid));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(sentReceiver);
		super.onDestroy();
	}
}
