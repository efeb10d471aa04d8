/*
 * Shows the splash image while the show data syncs, then opens Main. When the build's locked
 * resource is "true" and no unlock has been saved, onStart first asks for an unlock code;
 * otherwise it starts the sync, and syncDone is its callback. Unless started with "no_delay",
 * launching waits for both the sync and a delay timer, and whichever finishes last opens Main. The
 * flags syncFinished and launchNewActivity, together with the null state of artificialDelayTimer,
 * coordinate that decision, and both paths run on the UI thread. After a successful sync, the
 * screen also records the latest past alert, queues image downloads and starts the alert-checking
 * service.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LaunchScreen extends Activity implements SyncEngine.Delegate {
	/**
	 * Set once syncDone runs; the delay timer reads it to decide between launching and showing
	 * progress.
	 */
	private boolean syncFinished;
	/**
	 * True while Main may still be opened automatically; it is cleared when a dialog takes over or
	 * once a launch happens.
	 */
	private boolean launchNewActivity;
	/**
	 * Non-null only while the delay is pending; the timer's UI callback resets it to null.
	 */
	private Timer artificialDelayTimer;
	private Timer sponsorLaunchTimer;
	private Handler handler;
	
	/**
	 * With an update available, the dialog's "Not Now" launches Main and clearing
	 * launchNewActivity stops the automatic launch. The rest of the post-sync work still runs.
	 */
	@Override
	public void syncDone() {
		launchNewActivity = true;
		syncFinished = true;

		if (SyncEngine.isUpdateAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("An update is available");
			builder.setMessage("An update to this beta is available in the Market. Click Download to view the update inside of the Market");
			builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface _dialog, int id) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + getPackageName()));
					startActivity(intent);
				}
			});
			builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					launchMainActivity();
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			launchNewActivity = false;
		}

		// Without a usable database or show record, an error dialog replaces the launch, and the
		// method returns before any data work.
		if (!FMDatabase.isValidDatabase(this) || SyncEngine.getShowRecord(this) == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Internet is required to initialize this app");
			builder.setMessage("An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error.");
			builder.setPositiveButton("OK",	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			builder.setNegativeButton("Email", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("mailto:support%2Bandroid@feedback.example?subject=" + Uri.encode("Error Downloading Updates on Android for " + getString(R.string.app_name)) + "&body=" + Uri.encode("If you have any information that my help us, please add a message before the error log:\n\n\n\nError Log:\n" + SyncEngine.getSyncLog())));
					startActivity(i);
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			syncFinished = true;
			launchNewActivity = false;
			return;
		}
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// The cutoff is now in Unix seconds, so only alerts already past qualify, and the latest
		// of them is stored as "LatestAlertId".
		Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1", new String[] {Long.toString(new Date().getTime()/1000)});
		if (c.moveToFirst()) {
			SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
			SharedPreferences.Editor pedit = prefs.edit();
			pedit.putString("LatestAlertId", c.getString(0));
			pedit.commit();
		}
		c.close();

		// Each place with a non-null background image is queued for background download.
		c = db.rawQuery("SELECT backgroundImage FROM places", null);
		while (c.moveToNext()) {
			if (!c.isNull(0))
				ImageCaching.cacheURL(this, c.getString(0), null);
		}
		c.close();

		JSONObject show = SyncEngine.getShowRecord(this);
		if (show.has("sponsor_launch_url"))
			ImageCaching.cacheURL(this, show.optString("sponsor_launch_url"), null);
		if (show.has("sponsor_logo_url"))
			ImageCaching.cacheURL(this, show.optString("sponsor_logo_url"), null);

		if (!BackgroundAlertChecker.isRunning())
			startService(new Intent(this, BackgroundAlertChecker.class));

		// Main opens here only if the delay has already elapsed or was never started ("no_delay");
		// otherwise the timer callback opens it. The message prints in either non-launch case.
		if (launchNewActivity && artificialDelayTimer == null) {
			launchNewActivity = false;
			launchMainActivity();
		} else {
			System.out.println("Sync finished, but timer appears to be alive");
		}
	}
	
	/**
	 * finish removes the splash from the back stack, so Back from Main does not return here.
	 */
	private void launchMainActivity() {
		Intent main = new Intent(this, Main.class);

		startActivity(main);
		finish();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		handler = new Handler();
		
		setContentView(R.layout.launch_screen);
		ImageView image = (ImageView) findViewById(R.id.image);
		image.setImageResource(R.drawable.launch_screen);
		// On 320x480 screens the image is shown centered, without scaling.
		if (getResources().getDisplayMetrics().widthPixels == 320 && getResources().getDisplayMetrics().heightPixels == 480) {
			image.setScaleType(ImageView.ScaleType.CENTER);
		}
	}
	
	/**
	 * The sponsor image counts only if it is already cached. Because download is false, a miss
	 * just queues it for later launches.
	 */
	public void handleSync() {
		Bundle extras = getIntent().getExtras();
		syncFinished = false;
		JSONObject show = SyncEngine.getShowRecord(this, false);
		boolean hasSponsorLaunch = false;
		if (show != null && show.has("sponsor_launch_url")) {
			Bitmap img = ImageCaching.imageForURL(this, show.optString("sponsor_launch_url"), false);
			if (img != null)
				hasSponsorLaunch = true;
		}
		
		boolean hideProgress = false;
		// Without "no_delay", the delay runs and the sync is told not to show its progress. If the
		// sync is still running when the delay ends, the timer shows the progress dialog instead.
		if (extras == null || !extras.containsKey("no_delay")) {
			artificialDelayTimer = new Timer();
			hideProgress = true;
			artificialDelayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Posted to the UI thread, as syncDone runs there and reads the same flags.
					handler.post(new Runnable() {
						@Override
						public void run() {
							artificialDelayTimer = null;
							if (syncFinished) {
								if (launchNewActivity) {
									launchMainActivity();
									System.out.println("Launching main activity from timer");
								} else {
									System.out.println("Sync finished, but launchNewActivity is false");
								}
							} else {
								SyncEngine.displayProgressDialog();
								System.out.println("Displaying progress bar...");
							}
						}
					});
				}
			}, hasSponsorLaunch ? 3000 : 1500);
			if (hasSponsorLaunch) {
				sponsorLaunchTimer = new Timer();
				// At 1500 ms the splash switches to the sponsor image, which then shows for the
				// remaining 1500 ms of the 3000 ms delay.
				sponsorLaunchTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this, false);
								if (show != null && show.has("sponsor_launch_url")) {
									Bitmap img = ImageCaching.imageForURL(LaunchScreen.this, show.optString("sponsor_launch_url"), false);
									if (img != null) {
										ImageView image = (ImageView) findViewById(R.id.image);
										// Marks the bitmap as 72 dpi, so drawing scales it
										// relative to the screen density.
										img.setDensity(72);
										image.setImageBitmap(img);
										if (getResources().getDisplayMetrics().widthPixels == 320 && getResources().getDisplayMetrics().heightPixels == 480) {
											image.setScaleType(ImageView.ScaleType.CENTER);
										}
									}
								}
							}
						});
					}
				}, 1500);
			}
		}
		// The "force_sync" extra requests a full sync; otherwise autosync is used.
		if (extras != null && extras.containsKey("force_sync"))
			SyncEngine.sync(this, this, !hideProgress);
		else
			SyncEngine.autosync(this, this, !hideProgress);
	}
	
	/**
	 * Repeats until success or Cancel: a rejected code or any error opens the dialog again, and
	 * Cancel closes the screen.
	 */
	private void handleUnlock() {
		final LayoutInflater factory = LayoutInflater.from(this);
	    final View textEntryView = factory.inflate(R.layout.unlock_dialog, null);
	    new AlertDialog.Builder(this)
	        .setTitle("Unlock")
	        .setView(textEntryView)
	        .setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                TextView tv = (TextView)textEntryView.findViewById(R.id.unlock_code);
	                String code = tv.getText().toString();
	                DefaultHttpClient httpClient = new DefaultHttpClient();
					try {
						// The code is URI-encoded into the path after the build's shortcode.
						HttpGet method = new HttpGet(new URI("https://m.app-server.example/" + getString(R.string.fm_shortcode) + "/unlock/" + Uri.encode(code)));
						InputStream in = httpClient.execute(method).getEntity().getContent();
						StringBuilder sb = new StringBuilder();
						int len1 = 1024;
						byte[] buffer = new byte[len1];
						int len;
						while ((len = in.read(buffer)) > 0) {
							for (int i = 0; i < len; i++) {
								sb.append((char) buffer[i]);
							}
						}
						String value = sb.toString();
						JSONObject result = new JSONObject(value);
						// Only a JSON "result" of "OK" unlocks.
						if (result.optString("result").equals("OK")) {
							handleSync();
							// Only the key's presence matters, since onStart tests
							// contains("unlocked").
							SharedPreferences.Editor editPrefs = getPreferences(MODE_PRIVATE).edit(); 
							editPrefs.putBoolean("unlocked", true); 
							editPrefs.commit();
							return;
						} else {
							handleUnlock();
						}
					} catch (Exception e) {
						handleUnlock();
					}
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                finish();
	            }
	        })
	        .create().show();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The check reruns on each start, so an app that has not been unlocked asks for the code
		// again.
		if (getResources().getString(R.string.locked).equals("true") && !getPreferences(MODE_PRIVATE).contains("unlocked")) {
			handleUnlock();
		} else {
			handleSync();
		}
	}

	/**
	 * The timers end when the screen stops, so none opens Main once the user has left; onStart
	 * runs the sync and its timers again on return.
	 */
	@Override
	public void onStop() {
		if (artificialDelayTimer != null)
			artificialDelayTimer.cancel();
		if (sponsorLaunchTimer != null)
			sponsorLaunchTimer.cancel();
		super.onStop();
	}
}
