/*
 * Base class for the app's Robolectric tests. Before each test, resetApp clears the static state
 * the app's classes keep between runs, gives the device a fresh id and records the unlock, so
 * every test starts with no loaded data. The helpers run the app's sync, queue image downloads,
 * open activities and pop the next started intent. waitFor lets background work finish while the
 * main looper runs.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a fresh app (the app's static state reset, a device id of its own), the sample show
 * synced from the stand-in servers, and a bounded wait that runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	Application app;
	String deviceId;

	/**
	 * Writes a private static field by reflection, for state that has no public reset. The class
	 * passed in must declare the field itself.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// UserDatabase's handle is closed before it is cleared, so the next test opens its own
		// connection.
		FMDatabase.resetDatabase();
		if (UserDatabase.database != null)
			UserDatabase.database.close();
		UserDatabase.database = null;
		SyncEngine.showRecord = null;
		SyncEngine.hasTriedDownloadingShowConfig = false;
		for (String f : new String[] {"handler", "syncCallback", "syncContext", "progressDialog"})
			setStatic(SyncEngine.class, f, null);
		for (String f : new String[] {"mDB", "activeAds", "adGenerator"})
			setStatic(AdEngine.class, f, null);
		ImageCaching.downloadsPath = null;
		ImageCaching.downloadedUrls = null;
		ImageCaching.urlsToCache = null;
		ImageCaching.backgroundThread = null;
		BackgroundAlertChecker.sRunning = false;
		// A random id for each test means nothing keyed on the device id carries over between
		// tests.
		deviceId = UUID.randomUUID().toString();
		Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, deviceId);
		// Tests begin behind the unlock check, with the unlock recorded as LaunchScreen records it.
		app.getSharedPreferences(LaunchScreen.class.getName(), 0).edit().putBoolean("unlocked", true).commit();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Runs up to 200 rounds of running the main looper's queued tasks and sleeping 50 ms,
		// about 10 seconds in all, and stops as soon as the condition holds. The final check fails
		// the test with "timed out".
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	/** Runs the app's own sync against the stand-in servers and waits for its callback. */
	void sync() throws Exception {
		// A one-element array is used because the callback can only write through a final capture.
		final boolean[] done = {false};
		SyncEngine.sync(app, new SyncEngine.Delegate() {
			public void syncDone() {
				done[0] = true;
			}
		}, false);
		// waitFor runs the main looper, so a callback posted to the main thread can arrive.
		waitFor(() -> done[0]);
	}

	/** Waits for the image downloads queued so far. */
	void cacheImages(String... urls) throws Exception {
		for (String url : urls)
			ImageCaching.cacheURL(app, url, null);
		waitFor(() -> {
			for (String url : urls)
				if (ImageCaching.fileFromCache(url) == null)
					return false;
			return true;
		});
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
	}

	<T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	static Intent started(Activity from) {
		// Each call pops the next started intent, so it returns a later one each time, or null
		// when none is left.
		return shadowOf(from).getNextStartedActivity();
	}
}
