/*
 * Runs a background service that polls for the newest alert and posts a notification for it. A
 * single Timer carries a chain of one-shot UpdateTasks: each run checks, notifies, then schedules
 * the next run, every 10 minutes while the show is on and hourly otherwise. Cancelling the timer
 * in onDestroy ends the chain.
 */
package com.talnora.android.followme;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talnora.android.followme.mblv2011.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundAlertChecker extends Service {
	/**
	 * Set on start and cleared when the service is destroyed.
	 */
	static boolean sRunning;
	final Timer updateTimer = new Timer();
		
	public static boolean isRunning() {
		return sRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The short interval applies only strictly between the show's start and end times.
	 */
	private long bestCheckTime() {
		Date start = FMDatabase.getShowStartDate(this);
		Date end = FMDatabase.getShowEndDate(this);
		if (new Date().getTime() > start.getTime() && new Date().getTime() < end.getTime()) {
			return 10 * 60 * 1000;
		}
		else {
			return 60 * 60 * 1000;
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Each onStart call schedules its own chain of checks, which is why Autostarter checks
		// isRunning before starting the service.
		sRunning = true;
		super.onStart(intent, startId);
	    // The first check runs at once; each check queues the next one.
	    updateTimer.schedule(new UpdateTask(this), 0);
	}

	@Override
	public void onDestroy() {
		sRunning = false;
		updateTimer.cancel();
		super.onDestroy();
	}
	
	class UpdateTask extends TimerTask {
		Context ctx;
		
		public UpdateTask(Context context) {
			ctx = context;
		}
		
		@Override
		public void run() {
			JSONObject alert = SyncEngine.getNewestAlert(ctx);
			
			if (alert != null) {
				// An alert without a title or description throws here and gets no notification,
				// but the next check is still scheduled below.
				try {
			        Notification not = new Notification(R.drawable.icon, "New Alert from " + ctx.getString(R.string.app_name), System.currentTimeMillis() + 5000);
			
			        NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent i = new Intent(ctx, LaunchScreen.class);
	                i.putExtra("force_sync", true);
	                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                // Tapping opens LaunchScreen with force_sync set; NEW_TASK is needed to start
	                // an activity from a service context.
	                not.setLatestEventInfo(ctx, alert.getString("title") , alert.getString("description"), PendingIntent.getActivity(ctx, 0, i, 0));
	                not.defaults = Notification.DEFAULT_ALL;
	                not.flags = Notification.FLAG_AUTO_CANCEL;
	                // The fixed id 0 makes each new alert replace the previous notification.
	                manager.notify(0, not);
				}
				catch (JSONException e) { }
			}

			// Each run queues a one-shot run after the interval for the current time.
			updateTimer.schedule(new UpdateTask(ctx), bestCheckTime());

		}
	}
}
