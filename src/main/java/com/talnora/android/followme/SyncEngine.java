/*
 * Runs the app's background sync with the event servers and answers show-configuration lookups.
 * sync starts doSync on its own thread, which compares revisions, may download the gzipped
 * database and show config, uploads statistics, ratings and profile, applies the server's reply,
 * and then posts postSync to the handler. postSync stamps the sync time, calls the delegate,
 * clears the shared context and dismisses any dialog. Static fields carry state between these
 * steps: syncContext and syncCallback for the sync in progress, the cached showRecord used by the
 * feature, banner and caption lookups, and a sync log trimmed at the start of each sync.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.Settings;

import com.talnora.android.followme.mblv2011.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEngine {
	public interface Delegate {
		public void syncDone();
	}
	/**
	 * Parsed show configuration, filled from the network or from show.json by getShowRecord and
	 * kept for later lookups.
	 */
	static JSONObject showRecord;
	/**
	 * Set as soon as a download attempt starts, whether or not it succeeds, so getShowRecord does
	 * not retry the network on every call.
	 */
	static boolean hasTriedDownloadingShowConfig;
	private static ProgressDialog progressDialog;
	/**
	 * Tells postSync whether to stamp last_sync_date; cleared at the start of doSync.
	 */
	private static boolean downloadedUpdates;
	/**
	 * Created by the first sync or autosync call, so it posts to the looper of that caller's
	 * thread.
	 */
	private static Handler handler;
	private static Delegate syncCallback;
	/**
	 * Non-null only while a sync is in progress: sync sets it and postSync clears it.
	 */
	private static Context syncContext;
	/**
	 * Cleared only by autosync and set only by checkForUpdate.
	 */
	private static boolean updateAvailable;
	private static ArrayList<SyncLogEntry> syncLog;
	/**
	 * Keys in the FM_Profile preferences, used both to build the upload and to store a newer
	 * profile from the server.
	 */
	private static String FNAME = "FM_First_Name";
	private static String LNAME = "FM_Last_Name";
	private static String EMAIL = "FM_Email";
	private static String JOBTITLE = "FM_Job_Title";
	private static String COMPANY = "FM_Company";
	private static String PHONE = "FM_Phone";
	private static String TWITTER = "FM_Twitter";
	private static String VERSION = "FM_Profile_Version";
	private static class SyncLogEntry {
		public Date date;
		public String message;
		public SyncLogEntry(String m) {
			date = new Date();
			message = m;
		}
	}
	/**
	 * Drops the oldest entries until at most 50 remain, e.g. 57 entries lose the first 7; the log
	 * can grow past 50 again during a sync.
	 */
	private static synchronized void clearSyncLog() {
		if(syncLog != null) {
			while( syncLog.size() > 50 )
				syncLog.remove(0);
		}
	}
	/**
	 * Synchronized because the sync thread and the caller's thread both append.
	 */
	private static synchronized void addToSyncLog(String message) {
		if(syncLog == null)
			syncLog = new ArrayList<SyncLogEntry>();
		syncLog.add(new SyncLogEntry(message));
	}
	/**
	 * Each entry is printed as its formatted time, ": ", the message and a blank line; before
	 * anything is logged the result is empty.
	 */
	public static synchronized String getSyncLog() {
		if(syncLog != null) {
			StringBuilder builder = new StringBuilder();
			SimpleDateFormat df = new SimpleDateFormat("MMM d, h:mm a");
			// Times are shown in UTC, not in the device's zone.
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			for(SyncLogEntry entry : syncLog) {
				builder.append(df.format(entry.date));
				builder.append(": ");
				builder.append(entry.message);
				builder.append("\n\n");
			}
			return builder.toString();
		} else {
			return "";
		}
	}
	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}
	/**
	 * Compares current_android_version from the show config (0 when absent) with the installed
	 * versionCode; a null show record makes optInt throw, which is caught and logged.
	 */
	private static void checkForUpdate(Context ctx) {
		try {
			JSONObject showConfig = getShowRecord(ctx);
			int serverVersion = showConfig.optInt("current_android_version", 0);
			try {
				int currentVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).versionCode; 
				// Only ever sets the flag, so once set it stays true until autosync resets it.
				if(serverVersion > currentVersion) {
					updateAvailable = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			
		} catch (Exception exc) {
			addToSyncLog("Exception occurred while downloading android version: " + exc.toString());
			System.out.println("Exception occurred while downloading android version.");
		}
	}
	
	/**
	 * downloadedUpdates becomes true only after the whole gunzipped stream has been written. Any
	 * exception leaves it false, so last_sync_date is not advanced. The stream goes to a file beside
	 * the database, which replaces it only once complete, so a failed download keeps the old data.
	 */
	private static void downloadDatabase(Context ctx) {
		try {
			addToSyncLog("Downloading database");
			URL u = new URL("https://api.eventapp.example/" + ctx.getString(R.string.fm_abbreviation) + "/data/db.sqlite3.gz");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			// 30 s to connect and 60 s between reads.
			c.setConnectTimeout(30000);
			c.setReadTimeout(60000);
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
			File db = FMDatabase.getDatabasePath(ctx);
			// Creates the database directory so the download file can be opened on first run.
			db.getParentFile().mkdirs();
			File download = new File(db.getAbsolutePath() + ".download");
			FileOutputStream f = new FileOutputStream(download);
	        InputStream in = c.getInputStream();
	        GZIPInputStream gz = new GZIPInputStream(in);
	        byte[] buffer = new byte[1024];
	        int len1 = 0;
	        while ( (len1 = gz.read(buffer)) > 0 ) {
	            f.write(buffer,0, len1);
	        }
	        f.close();
			// The rename comes only after resetDatabase, and a failed rename throws so
			// downloadedUpdates stays false.
			FMDatabase.resetDatabase();
			if(!download.renameTo(db))
				throw new IOException("Could not replace " + db);
	        downloadedUpdates = true;
		} catch (Exception exc) {
			exc.fillInStackTrace();
			addToSyncLog("Exception occurred while downloading new database: " + exc.toString());
			System.out.println("Exception occurred while downloading database.");
		}
	}
	/**
	 * Returns true, meaning a download is needed, when there is no local database, when the server
	 * revision is higher, or on any exception. Example: local 12 with server "13" gives true,
	 * while server "12" gives false.
	 */
	private static boolean serverHasUpdates(Context ctx) {
		try {
			addToSyncLog("Checking for updates: checking for local database");
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			if(db != null) {
				addToSyncLog("Checking for updates: pinging server for current revision");
				Cursor version = db.rawQuery("SELECT currentRevision FROM shows LIMIT 1", null);
				// An empty shows table makes getInt throw, which lands in the catch and returns
				// true.
				version.moveToFirst();
				int localVersion = version.getInt(0);
				version.close();
				URL u = new URL("https://api.eventapp.example/" + ctx.getString(R.string.fm_abbreviation) + "/data/currentVersion");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setConnectTimeout(30000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				StringBuilder sb = new StringBuilder();
				InputStream in = c.getInputStream();
		        byte[] buffer = new byte[1024];
		        int len1 = 0;
		        // Each byte becomes one char, so the body is read as ASCII digits; whitespace such
		        // as a trailing newline makes parseInt throw, and the result is then true.
		        while ( (len1 = in.read(buffer)) > 0 ) {
		            for(int i=0; i < len1; i++)
		            	sb.append((char)buffer[i]);
		        }
		        String value = sb.toString();
				int serverVersion = Integer.parseInt(value);
				return (serverVersion > localVersion);
			} else {
				return true;
			}
		} catch (Exception exc) {
			addToSyncLog("Exception occurred while downloading current version: " + exc.toString());
			System.out.println("Exception occurred while downloading current version.");
			return true;
		}
	}
	private static void downloadShowConfig(Context ctx) {
		// Marked before the request, so a failed attempt also counts.
		hasTriedDownloadingShowConfig = true;
		try {
			addToSyncLog("Downloading show config");
			URL u = new URL("https://m.eventapp.example/" + ctx.getString(R.string.fm_shortcode) + "/settings/json");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(30000);
			c.setReadTimeout(60000);
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			InputStream in = c.getInputStream();
	        byte[] buffer = new byte[1024];
	        int len1 = 0;
	        while ( (len1 = in.read(buffer)) > 0 ) {
	            sb.write(buffer, 0, len1);
	        }
	        // Decoded only after all bytes are collected, so a multibyte character split across
	        // two reads stays intact.
	        String value = sb.toString("UTF-8");
	        // Parsed before anything is written, so a body that is not JSON never reaches
	        // show.json and leaves showRecord unchanged.
	        showRecord = new JSONObject(value);
	        File of = new File(ctx.getFilesDir(), "show.json");
	    	of.createNewFile();
	    	FileOutputStream os = new FileOutputStream(of);
	    	os.write(value.getBytes("UTF-8"));
	    	os.close();
		} catch (Exception exc) {
			addToSyncLog("Exception occurred while downloading show config: " + exc.toString());
			System.out.println("Exception occurred while downloading show config.");
		}
	}
	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, true);
	}
	/**
	 * The network is tried at most once until the flag is reset, and not at all when tryToDownload
	 * is false. After that, the copy cached in show.json is used. The result is null if both fail.
	 */
	public static JSONObject getShowRecord(Context ctx, boolean tryToDownload) {
		if(showRecord == null && tryToDownload && !hasTriedDownloadingShowConfig) {
			downloadShowConfig(ctx);
		}
		if(showRecord == null) {
			try {
				File f = new File(ctx.getFilesDir(), "show.json");
		    	BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		    	StringBuilder b = new StringBuilder();
				// The cached file is read line by line and rejoined with newlines before parsing.
				while(true) {
					String oneLine = stream.readLine();
					if(oneLine == null) {
						break;
					}
					b.append(oneLine);
					b.append('\n');
				}
				stream.close();
				showRecord = new JSONObject(b.toString());
			} catch (Exception exc) {
				addToSyncLog("Exception occurred while loading show config from disk: " + exc.toString());
			}
		}
		return showRecord;
	}
	/**
	 * Runs on the handler's thread after doSync. Stamping last_sync_date only when
	 * downloadedUpdates is set starts autosync's one-hour window from a good sync, and clearing
	 * syncContext marks the sync as finished for sync and displayProgressDialog.
	 */
	private static Runnable postSync = new Runnable() {
		public void run() {
			if(downloadedUpdates) {
				SharedPreferences prefs = syncContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("last_sync_date", new Date().getTime());
				editor.commit();
			}
			syncCallback.syncDone();
			syncCallback = null;
			syncContext = null;
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};
	/**
	 * Builds one JSON upload from device fields, every statistics row, the ratings not yet
	 * uploaded and the profile; on HTTP 200 it removes the sent rows and applies the reply. A
	 * JSONException while building leaves jsonSource null, so nothing is sent.
	 */
	private static void sendUserInformation(Context ctx) {
		JSONObject fullObject = new JSONObject();
		String jsonSource = null;
		ArrayList<Long> statisticsUploaded = new ArrayList<Long>();
		ArrayList<Long> ratingsUploaded = new ArrayList<Long>();
		try {
			addToSyncLog("Updating server information");
			fullObject.put("device_id", Settings.System.getString(ctx.getContentResolver(), Settings.System.ANDROID_ID));
			fullObject.put("device_model", android.os.Build.MODEL);
			fullObject.put("device_brand", android.os.Build.BRAND);
			fullObject.put("system_version", android.os.Build.VERSION.RELEASE);
			
			
			// Dates are stored in seconds and multiplied by 1000 below, then formatted in the
			// device's default zone.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmm");
			HashMap<String, Integer> stringMap = new HashMap<String, Integer>();
			HashMap<String, Integer> sidMap = new HashMap<String, Integer>();
			
			JSONArray statistics = new JSONArray();
			Cursor stats = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid,action,serverId,date,duration,subId FROM userStatistics", null);
			while(stats.moveToNext()) {
				JSONObject oneStat = new JSONObject();
				
				statisticsUploaded.add(stats.getLong(0));
				// Action names are numbered in order of first appearance, e.g. "open", "tap",
				// "open" give n = 0, 1, 0 and sn {"open":0,"tap":1}.
				Integer actionIndex = stringMap.get(stats.getString(1));
				if(actionIndex == null) {
					actionIndex = stringMap.size();
					stringMap.put(stats.getString(1), actionIndex);
				}
				oneStat.put("n", actionIndex);
				
				oneStat.put("d", dateFormatter.format(new Date(stats.getLong(3)*1000)));
				// serverId, subId and the ratings' scheduleId all share sidMap, so the same id
				// gets the same index in any column.
				if(!stats.isNull(2)) {
					Integer idIndex = sidMap.get(stats.getString(2));
					if(idIndex == null) {
						idIndex = sidMap.size();
						sidMap.put(stats.getString(2), idIndex);
					}
					oneStat.put("o", idIndex);
				}
				if(!stats.isNull(5)) {
					Integer subidIndex = sidMap.get(stats.getString(5));
					if(subidIndex == null) {
						subidIndex = sidMap.size();
						sidMap.put(stats.getString(5), subidIndex);
					}
					oneStat.put("i", subidIndex);
				}
				// A duration is sent only when it is positive.
				if(stats.getFloat(4) > 0) {
					oneStat.put("s", stats.getFloat(4));
				}
				statistics.put(oneStat);
			}
			stats.close();
			JSONArray ratings = new JSONArray();
			// Only ratings with uploaded = 0 are sent, whereas statistics have no filter and are
			// deleted once sent.
			Cursor ratingsc = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, scheduleId, date, rating FROM userScheduleRatings WHERE uploaded = 0",null);
			while(ratingsc.moveToNext()) {
				JSONObject oneRating = new JSONObject();
				oneRating.put("d", dateFormatter.format(new Date(ratingsc.getLong(2)*1000)));
				Integer idIndex = sidMap.get(ratingsc.getString(1));
				if(idIndex == null) {
					idIndex = sidMap.size();
					sidMap.put(ratingsc.getString(1), idIndex);
				}
				oneRating.put("s", idIndex);
				oneRating.put("r", ratingsc.getInt(3));
				ratings.put(oneRating);
				ratingsUploaded.add(ratingsc.getLong(0));
			}
			ratingsc.close();
			
			JSONObject profile = new JSONObject();
			SharedPreferences myPrefs = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
			profile.put("fn", myPrefs.getString(FNAME, null));
			profile.put("ln", myPrefs.getString(LNAME, null));
			profile.put("e", myPrefs.getString(EMAIL, null));
			profile.put("t", myPrefs.getString(JOBTITLE, null));
			profile.put("c", myPrefs.getString(COMPANY, null));
			profile.put("p", myPrefs.getString(PHONE, null));
			profile.put("tp", myPrefs.getString(TWITTER, null));
			// Sends the local profile version plus one, e.g. a stored 3 goes out as 4.
			profile.put("v", myPrefs.getInt(VERSION, 0)+1);
			
			
			// The maps become objects mapping each string to its index, which lets the server
			// decode n, o, i and s.
			fullObject.put("sn", new JSONObject(stringMap));
			fullObject.put("s", statistics);
			fullObject.put("i", new JSONObject(sidMap));
			fullObject.put("r", ratings);
			fullObject.put("p", profile);
			jsonSource = fullObject.toString();
		} catch (JSONException e) {
		}
		
		if(jsonSource != null) {
			try {
				byte[] data = jsonSource.getBytes("UTF-8");
				URL u = new URL("https://m.eventapp.example/" + ctx.getString(R.string.fm_shortcode) + "/android/update");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setConnectTimeout(30000);
				c.setReadTimeout(60000);
				c.setRequestMethod("POST");
				c.addRequestProperty("Content-Type", "application/json");
				c.setDoOutput(true);
				c.setDoInput(true);
				c.connect();
				
				OutputStream upload = c.getOutputStream();
				upload.write(data);
				upload.close();
				
				// On any other status the statistics and ratings stay in place and are sent again
				// on the next sync.
				if(c.getResponseCode() == 200) {
					BufferedReader stream = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
					StringBuilder b = new StringBuilder();
					while(true) {
						String oneLine = stream.readLine();
						if(oneLine == null) {
							break;
						}
						b.append(oneLine);
						b.append('\n');
					}
					stream.close();
					SQLiteDatabase db = UserDatabase.getDatabase(ctx);
					// Only the rowids read above are touched, so rows added during the upload are
					// kept.
					for(Long id : statisticsUploaded) {
						db.execSQL("DELETE FROM userStatistics WHERE rowid=?", new String[] { Long.toString(id) });
					}
					for(Long id : ratingsUploaded) {
						db.execSQL("UPDATE userScheduleRatings SET uploaded = 1 WHERE rowid=?", new String[] { Long.toString(id) });
					}
					JSONObject jsonResponse = new JSONObject(b.toString());
					//update saved schedule links
					UserDatabase.getDatabase(syncContext).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
					JSONArray schedules = jsonResponse.optJSONArray("schedule");
					if(schedules != null) {
						for (int i = 0; i < schedules.length(); i++) {
							JSONObject schedule = schedules.getJSONObject(i);
							
							Cursor existingScheduleItem = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ?", new String[] {schedule.optString("schedule_id")});
							if(existingScheduleItem.moveToFirst()) {
								UserDatabase.getDatabase(syncContext).execSQL("UPDATE userScheduleItems SET isFromServer = 1, isDeleted = 0, color= 2105376 WHERE rowid = ?", new String[] {existingScheduleItem.getString(0)});
							} else {
								UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userScheduleItems (scheduleServerId, isFromServer, isDeleted, color) values (?, 1, 0, 2105376)", new String[] {schedule.optString("schedule_id")});
							}
							existingScheduleItem.close();				
						}
					}
					UserDatabase.updateBookmarks(syncContext);
					SharedPreferences.Editor prefsEditor = syncContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
					prefsEditor.putBoolean("beta", jsonResponse.optBoolean("beta", false));
					JSONObject newProfile = jsonResponse.optJSONObject("profile");
					SharedPreferences myPrefs = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
					SharedPreferences.Editor profileEditor = myPrefs.edit();
					// The server profile is applied only when its version is higher, e.g. local 3
					// and server 4 overwrite it; with no profile the version is 0 and nothing
					// changes. A missing field throws before either editor commits, so the beta
					// flag is not saved either.
					int version = newProfile != null ? newProfile.getInt("version") : 0;
					int curVersion = myPrefs.getInt(VERSION, 0);
					if(version > curVersion) {
						profileEditor.putString(FNAME, newProfile.getString("first_name"));
						profileEditor.putString(LNAME, newProfile.getString("last_name"));
						profileEditor.putString(EMAIL, newProfile.getString("email"));
						profileEditor.putString(JOBTITLE, newProfile.getString("title"));
						profileEditor.putString(COMPANY, newProfile.getString("company"));
						profileEditor.putString(PHONE, newProfile.getString("phone"));
						profileEditor.putString(TWITTER, newProfile.getString("twitter_profile"));
						profileEditor.putInt(VERSION, version);
					}
					profileEditor.commit();
					prefsEditor.commit();
				}
			} catch (Exception exc) {
				addToSyncLog("Exception occurred while updating server information: " + exc.toString());
			}
		}
	}
	/**
	 * Order matters: the revision check decides on the database download, the upload and update
	 * check follow, and postSync is posted last so the delegate sees the finished work.
	 */
	private static Runnable doSync = new Runnable() {
		public void run() {
			 addToSyncLog("Syncronizing");
			 UserDatabase.timeAction(syncContext, "Synchronization");
			 downloadedUpdates = false;
			 if(serverHasUpdates(syncContext)) {
				 downloadDatabase(syncContext);
				 // Clears the flag so that getShowRecord may try the network again when no record
				 // is cached.
				 hasTriedDownloadingShowConfig = false;
				 getShowRecord(syncContext);
			 } else {
				 // A server with nothing newer counts as up to date, so last_sync_date still
				 // advances.
				 downloadedUpdates = true;
			 }
			 sendUserInformation(syncContext);
			 AdEngine.synchronize(syncContext);
			 checkForUpdate(syncContext);
			 UserDatabase.stopTimingAction(syncContext, "Synchronization");
			 addToSyncLog("Done syncing");
			 handler.post(postSync);
		}
	};
	/**
	 * Syncs when the last successful sync is over an hour (3600000 ms) old or the database is
	 * invalid; a never-synced app stores -1, so -1 + 3600000 < now starts a sync. Otherwise the
	 * callback runs at once on the caller's thread.
	 */
	public static void autosync(Context ctx, Delegate callback, boolean displayDialog) {
		clearSyncLog();
		addToSyncLog("Autosyncing");
		if(handler == null)
			handler = new Handler();
		SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		long lastSyncDate = prefs.getLong("last_sync_date", -1);
		long now = new Date().getTime();
		updateAvailable = false;
		if(lastSyncDate + 3600000 < now || !FMDatabase.isValidDatabase(ctx)) {
			sync(ctx, callback, displayDialog);
		} else {
			callback.syncDone();
		}
	}
	/**
	 * Returns the alert only when its _id differs from the stored LatestAlertId, storing the new
	 * id so each alert is returned once; a repeated id or any failure gives null. No timeouts are
	 * set for this request.
	 */
	public static JSONObject getNewestAlert(Context ctx) {
		try {
			URL u = new URL("https://api.eventapp.example/" + ctx.getString(R.string.fm_abbreviation) + "/data/current_alert.android.json");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();

			ByteArrayOutputStream sb = new ByteArrayOutputStream();

			InputStream in = c.getInputStream();

	        byte[] buffer = new byte[1024];

	        int len1 = 0;

	        while ( (len1 = in.read(buffer)) > 0 ) {
	            sb.write(buffer, 0, len1);
	        }

	        String value = sb.toString("UTF-8");

			JSONObject alert = new JSONObject(value);
			SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			String latestAlert = prefs.getString("LatestAlertId", null);
			if(latestAlert == null || !latestAlert.equals(alert.getString("_id"))) {
				SharedPreferences.Editor pedit = prefs.edit();
				pedit.putString("LatestAlertId", alert.getString("_id"));
				pedit.commit();
				return alert;
			}
		} catch (Exception exc) {
		}
		return null;
	}
	/**
	 * The dialog is created on the handler's thread and uses syncContext, so sync() must have set
	 * the context first. Once postSync has cleared the context, the sync has ended and no dialog
	 * is shown.
	 */
	public static void displayProgressDialog() {
		handler.post(new Runnable() {
			public void run() {
				if(syncContext == null)
					return;
				progressDialog = ProgressDialog.show(syncContext, "Please wait...", "Downloading Updates...", true);
			}
		});
	}
	/**
	 * Falls back to 10 when there is no show record or it has no features object.
	 */
	public static long bannerRefreshPeriod(Context ctx) {
		JSONObject showRecord = getShowRecord(ctx);
		JSONObject features = showRecord != null ? showRecord.optJSONObject("features") : null;
		if(features != null) {
			return features.optLong("bannerRotationTime", 10);
		} else {
			return 10;
		}
	}
	/**
	 * A feature turned off, or absent with a false default, is still enabled when betaFeatures
	 * marks it and the beta preference saved from the server's reply is true. Example: features
	 * {x:false}, betaFeatures {x:true} and beta true give true.
	 */
	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		JSONObject showRecord = getShowRecord(ctx);
		if(showRecord == null)
			return defaultValue;
		JSONObject features = showRecord.optJSONObject("features");
		JSONObject betaFeatures = showRecord.optJSONObject("betaFeatures");
		boolean enabled = defaultValue;
		if(features != null) {
			enabled = features.optBoolean(name, defaultValue);
		}
		if(!enabled) {
			if(betaFeatures != null) {
				if(betaFeatures.optBoolean(name, false)) {
					enabled = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("beta", false);
				}
			}
		}
		return enabled;
	}
	public static void sync(Context ctx, Delegate callback, boolean displayDialog) {
		clearSyncLog();
		addToSyncLog("Sync");
		if(handler == null)
			handler = new Handler();
		// A second call before postSync runs replaces the callback and context of the first, and
		// the sync already running reports to it; only one sync thread runs at a time.
		boolean running = syncContext != null;
		syncCallback = callback;
		syncContext = ctx;
		if(!running) {
			Thread thread = new Thread(null, doSync, "Synchronizer");
			thread.start();
		}
		if(displayDialog)
			displayProgressDialog();
	}
	public static String localizeString(Context ctx, String original) {
		return localizeString(ctx, original, original);
	}
	/**
	 * Uses custom_captions[key] when present and non-empty; optString gives "" for a missing key,
	 * so original is returned then.
	 */
	public static String localizeString(Context ctx, String key, String original) {
		JSONObject show = getShowRecord(ctx);
		if (show != null && show.has("custom_captions")) {
			JSONObject captions = show.optJSONObject("custom_captions");
			String custom = captions.optString(key);
			if (custom != null && custom.length() > 0) {
				return custom;
			}
		}
		return original;
	}
}
