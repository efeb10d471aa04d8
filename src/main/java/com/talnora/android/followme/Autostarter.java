/*
 * Starts the alert-checking service on any broadcast it receives, unless the service already
 * reports itself as running.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Autostarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BackgroundAlertChecker.isRunning()) {
	        context.startService(new Intent(context, BackgroundAlertChecker.class));
		}
	}
}
