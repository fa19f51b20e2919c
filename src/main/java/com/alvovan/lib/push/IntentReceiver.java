package com.alvovan.lib.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the broadcast sent when the user opens a push notification and starts
 * classToStartByClick, which the application sets at start.
 */
public class IntentReceiver extends BroadcastReceiver {

	public static final String ACTION_NOTIFICATION_OPENED = "com.alvovan.lib.push.NOTIFICATION_OPENED";

	public static Class<?> classToStartByClick;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			if (classToStartByClick == null) {
				Log.e("IntentReceiver", "IntentReceiver no class to start");
				return;
			}
			final Intent launch = new Intent(context, classToStartByClick);
			// The push's extras travel to the started screen.
			if (intent.getExtras() != null) {
				launch.putExtras(intent.getExtras());
			}
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
