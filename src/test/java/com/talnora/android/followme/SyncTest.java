package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives synchronization, ads, picture uploads and the background alert checker against servers
 * whose data lives in files under target/stubs, checking both the local SQLite databases and what
 * the server side saved. Most tests call sync() from AppTest first to fill the event, ad and user
 * databases, then change local state, sync again and compare. Some tests move a server file aside
 * so that requests fail, and always restore it in finally so later tests find it intact. Work on
 * other threads is awaited by polling, with waitFor or by watching thread names, before the main
 * looper is drained to run what those threads posted.
 */
public class SyncTest extends AppTest {
	/**
	 * Reads column 0 of the first row, so the query must return at least one row, as count(*)
	 * always does; moveToFirst's result is not checked.
	 */
	static int count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	JSONObject keptByServer() throws Exception {
		// The file name is deviceId with every non-word character turned into an underscore, so
		// "ab:12-cd" would be read from ab_12_cd.json.
		return new JSONObject(new String(Files.readAllBytes(new File("target/stubs/devices/" + deviceId.replaceAll("\\W", "_") + ".json").toPath()), "UTF-8"));
	}

	@Test
	public void adsSyncStoresLiveAdsAndReplacesTheirRegions() throws Exception {
		sync();
		SQLiteDatabase ads = AdEngine.getDatabase(app);
		assertEquals(3, count(ads, "SELECT count(*) FROM ads"));
		assertEquals(4, count(ads, "SELECT count(*) FROM adRects"));
		// A second synchronize must leave the same counts, so it replaces the ads and regions
		// instead of adding to them.
		AdEngine.synchronize(app);
		assertEquals(3, count(ads, "SELECT count(*) FROM ads"));
		assertEquals(4, count(ads, "SELECT count(*) FROM adRects"));
		AdEngine.Ad ad = AdEngine.load(app, 1);
		assertEquals("booth:EX1", AdEngine.getAdRects(app, ad)[0].action);
	}

	@Test
	public void weightedPickSkipsAdsThatAreNotLive() throws Exception {
		sync();
		int acme = 0;
		// Each pick is one weighted random draw, and 400 of them expect about 300 for Acme; the
		// bounds leave 60 either side.
		for (int i = 0; i < 400; i++) {
			String vendor = AdEngine.getNextAd(app).vendor;
			assertFalse("Old Ads".equals(vendor));
			if ("Acme Robotics".equals(vendor))
				acme++;
		}
		// Biases 3 and 1: about three in four picks.
		assertTrue(acme > 240 && acme < 360);
	}

	@Test
	public void uploadSendsStatisticsRatingsAndProfileThenClearsAndMarksThem() throws Exception {
		sync();
		UserDatabase.logAction(app, "Tagged Exhibitor", "EX1");
		// Local session 11 is the event with server id S1, which the ratings check below relies
		// on.
		UserDatabase.rateSession(app, 11, 4);
		app.getSharedPreferences("FM_Profile", 0).edit().putString("FM_First_Name", "Ada").commit();
		sync();
		JSONObject kept = keptByServer();
		JSONArray stats = kept.getJSONArray("statistics");
		boolean tagged = false;
		// Each uploaded statistic carries its action under "n" and its object under "o".
		for (int i = 0; i < stats.length(); i++)
			tagged |= stats.getJSONObject(i).getString("n").equals("Tagged Exhibitor") && stats.getJSONObject(i).getString("o").equals("EX1");
		assertTrue(tagged);
		assertEquals("S1", kept.getJSONArray("ratings").getJSONObject(0).getString("s"));
		assertEquals(4, kept.getJSONArray("ratings").getJSONObject(0).getInt("r"));
		assertEquals("Ada", kept.getJSONObject("profile").getString("fn"));
		SQLiteDatabase user = UserDatabase.getDatabase(app);
		// Only the second sync's own timing row is left; the uploaded rows are gone.
		assertEquals(0, count(user, "SELECT count(*) FROM userStatistics WHERE action <> 'Synchronization'"));
		// Ratings stay on the device after upload and are only flagged as uploaded.
		assertEquals(1, count(user, "SELECT count(*) FROM userScheduleRatings WHERE uploaded = 1"));
		assertEquals(2, app.getSharedPreferences("FM_Profile", 0).getInt("FM_Profile_Version", 0));
	}

	@Test
	public void newerServerProfileReplacesTheLocalOne() throws Exception {
		app.getSharedPreferences("FM_Profile", 0).edit().putString("FM_First_Name", "Grace").putString("FM_Company", "Navy").commit();
		sync();
		// clear() also removes FM_Profile_Version, so the local profile reads as version 0 and the
		// server's copy from the first sync counts as newer.
		app.getSharedPreferences("FM_Profile", 0).edit().clear().commit();
		sync();
		assertEquals("Grace", app.getSharedPreferences("FM_Profile", 0).getString("FM_First_Name", null));
		assertEquals("Navy", app.getSharedPreferences("FM_Profile", 0).getString("FM_Company", null));
		assertEquals(1, app.getSharedPreferences("FM_Profile", 0).getInt("FM_Profile_Version", 0));
	}

	@Test
	public void linkedRegistrationScheduleReplacesServerItemsAndKeepsPersonalEvents() throws Exception {
		sync();
		// A personal event has no server id, so a registration sync must leave it alone.
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userScheduleItems (name, date, duration, color) VALUES ('Lunch', 1, 60, 1)");
		Main main = open(Main.class);
		// Menu_LINK_ACCOUNT must match the id that Main gives its link-account item.
		shadowOf(main).clickMenuItem(Menu_LINK_ACCOUNT);
		AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) link.findViewById(R.id.email_address)).setText("attendee@example.com");
		((TextView) link.findViewById(R.id.password)).setText("wrong");
		link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The request runs off the UI thread: the tap returns before the answer is shown.
		assertTrue(ShadowDialog.getLatestDialog() == link);
		// link is reassigned below, so the lambda needs its own final copy.
		final AlertDialog asked = link;
		waitFor(() -> ShadowDialog.getLatestDialog() != asked);
		assertEquals("Error", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		shadowOf(main).clickMenuItem(Menu_LINK_ACCOUNT);
		link = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) link.findViewById(R.id.email_address)).setText("attendee@example.com");
		((TextView) link.findViewById(R.id.password)).setText("secret");
		link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A good password ends with LaunchScreen being started again with force_sync set.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent resync = started(main);
		assertEquals(LaunchScreen.class.getName(), resync.getComponent().getClassName());
		assertTrue(resync.getBooleanExtra("force_sync", false));

		// Robolectric only records the started LaunchScreen without running it, so the forced sync
		// is done by hand here.
		sync();
		SQLiteDatabase user = UserDatabase.getDatabase(app);
		// The registration's two server items replace the earlier ones, S2 among them under its
		// server name.
		assertEquals(2, count(user, "SELECT count(*) FROM userScheduleItems WHERE isFromServer = 1"));
		Cursor c = user.rawQuery("SELECT name FROM userScheduleItems WHERE scheduleServerId = 'S2'", null);
		c.moveToFirst();
		assertEquals("Mobile Workshop", c.getString(0));
		c.close();
		assertEquals(1, count(user, "SELECT count(*) FROM userScheduleItems WHERE name = 'Lunch'"));
	}

	@Test
	public void syncKeepsSavedItemsAtTheirEventsTime() throws Exception {
		sync();
		// Toggling the bookmark on session 11 adds a saved item for S1, and the next sync must
		// copy the event's date onto it exactly, with a delta of 0.
		UserDatabase.toggleScheduleBookmark(app, 11);
		sync();
		Cursor event = FMDatabase.getDatabase(app).rawQuery("SELECT date FROM schedules WHERE serverId = 'S1'", null);
		Cursor saved = UserDatabase.getDatabase(app).rawQuery("SELECT date FROM userScheduleItems WHERE scheduleServerId = 'S1'", null);
		event.moveToFirst();
		saved.moveToFirst();
		assertEquals(event.getDouble(0), saved.getDouble(0), 0);
		event.close();
		saved.close();
	}

	@Test
	public void savedItemWhoseEventIsGoneLeavesTheOthersRefreshed() throws Exception {
		sync();
		SQLiteDatabase user = UserDatabase.getDatabase(app);
		// A saved item whose server id has no event, next to one with a stale name, checks that
		// the missing event doesn't stop the other rows from being refreshed.
		user.execSQL("INSERT INTO userScheduleItems (scheduleServerId, name) VALUES ('GONE', 'Dropped talk')");
		user.execSQL("INSERT INTO userScheduleItems (scheduleServerId, name) VALUES ('S1', 'Old title')");
		sync();
		assertEquals(1, count(user, "SELECT count(*) FROM userScheduleItems WHERE scheduleServerId = 'S1' AND name = 'Opening Keynote'"));
	}

	@Test
	public void failedDatabaseDownloadKeepsTheOldData() throws Exception {
		sync();
		// The event data server fails each request after the connection is made.
		File served = new File("target/stubs/show.sqlite3");
		File kept = new File("target/stubs/show-kept.sqlite3");
		assertTrue(served.renameTo(kept));
		// A directory under the database file's name makes each download fail, and finally puts
		// the real file back even if sync throws.
		assertTrue(served.mkdir());
		try {
			sync();
		} finally {
			served.delete();
			kept.renameTo(served);
		}
		// The failed download must leave the previous database valid and still filled.
		assertTrue(FMDatabase.isValidDatabase(app));
		assertTrue(count(FMDatabase.getDatabase(app), "SELECT count(*) FROM schedules") > 0);
	}

	@Test
	public void secondSyncBeforeTheFirstEndsReportsOnceToTheSecondCaller() throws Exception {
		final int[] done = {0, 0};
		// The second call comes before the first thread ends, and only its callback may run, once.
		SyncEngine.sync(app, () -> done[0]++, false);
		SyncEngine.sync(app, () -> done[1]++, false);
		// Every sync thread ends before the UI thread runs what they posted.
		for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Synchronizer")); i++)
			Thread.sleep(50);
		// Draining the looper runs the callbacks those threads posted, so the counts are final
		// only after this.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, done[0]);
		assertEquals(1, done[1]);
	}

	static final int Menu_LINK_ACCOUNT = android.view.Menu.FIRST + 3;

	Intent share(byte[] jpeg) {
		// The same Uri is registered again on each call, with a fresh stream over the given bytes.
		Uri uri = Uri.parse("content://media/external/images/media/1");
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg));
		return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sharedPictureIsUploadedOrReportedAsFailed() throws Exception {
		Bitmap picture = Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		File uploads = new File("target/stubs/uploads");
		// Counts earlier uploads, or 0 when the directory does not exist yet.
		int before = uploads.isDirectory() ? uploads.list().length : 0;

		UploadPicture upload = open(UploadPicture.class, share(jpeg.toByteArray()));
		waitFor(() -> upload.isFinishing());
		assertEquals("Your picture has been uploaded.", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, uploads.list().length);
		// The stored part is the whole JPEG, up to its end marker.
		byte[] stored = Files.readAllBytes(new File(uploads, before + ".jpg").toPath());
		assertEquals((byte) 0xD9, stored[stored.length - 1]);

		// Storage that can't be written: the server answers an error.
		File moved = new File("target/stubs/uploads-kept");
		assertTrue(uploads.renameTo(moved));
		// A plain file under the directory's name leaves the server nowhere to store the picture.
		assertTrue(uploads.createNewFile());
		try {
			UploadPicture failed = open(UploadPicture.class, share(jpeg.toByteArray()));
			waitFor(() -> failed.isFinishing());
			assertEquals("There was an error uploading this picture. Please try again later.", ShadowToast.getTextOfLatestToast());
		} finally {
			uploads.delete();
			moved.renameTo(uploads);
		}
	}

	@Test
	public void backgroundCheckerNotifiesEachNewAlertOnceAndStartsAtBoot() throws Exception {
		sync();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot broadcast only records the service start, so the checker is then built and
		// started directly.
		assertEquals(BackgroundAlertChecker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		BackgroundAlertChecker checker = Robolectric.buildService(BackgroundAlertChecker.class).create().startCommand(0, 1).get();
		assertTrue(BackgroundAlertChecker.isRunning());
		waitFor(() -> shadowOf(manager).size() == 1);
		assertEquals("Keynote moved", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle());
		// The newest alert id seen is kept in preferences, and the rerun below posts nothing
		// because A2 is already recorded.
		assertEquals("A2", app.getSharedPreferences("Prefs", 0).getString("LatestAlertId", null));
		manager.cancelAll();
		checker.new UpdateTask(checker).run();
		assertEquals(0, shadowOf(manager).size());
		// Cancelling the real timer keeps its scheduled checks from running after the test ends.
		checker.updateTimer.cancel();
	}

	/** A timer that keeps what is queued on it, so that each interval is run by hand. */
	static class QueueTimer extends Timer {
		final List<TimerTask> once = new ArrayList<TimerTask>();
		final List<TimerTask> repeating = new ArrayList<TimerTask>();

		/**
		 * The delay is ignored: the task waits until interval() runs it.
		 */
		public void schedule(TimerTask task, long delay) {
			once.add(task);
		}

		public void schedule(TimerTask task, long delay, long period) {
			repeating.add(task);
		}

		/** Runs what is due after one interval: the repeating tasks and the one-shot tasks queued before. */
		void interval() {
			// One-shot tasks are taken and cleared before any task runs, so a task queued during
			// this interval waits for the next one.
			List<TimerTask> due = new ArrayList<TimerTask>(repeating);
			due.addAll(once);
			once.clear();
			for (TimerTask task : due)
				task.run();
		}
	}

	@Test
	public void backgroundCheckerKeepsOneCheckQueued() throws Exception {
		sync();
		ServiceController<BackgroundAlertChecker> service = Robolectric.buildService(BackgroundAlertChecker.class);
		Field timer = BackgroundAlertChecker.class.getDeclaredField("updateTimer");
		timer.setAccessible(true);
		((Timer) timer.get(service.get())).cancel();
		QueueTimer queue = new QueueTimer();
		timer.set(service.get(), queue);
		// The timer is replaced before create and startCommand, so every check the service
		// schedules lands on the queue.
		service.create().startCommand(0, 1);
		for (int i = 0; i < 3; i++) {
			queue.interval();
			// Each check queues exactly one follow-up: zero would stop the checks and two would
			// double them on every interval.
			assertEquals(1, queue.once.size() + queue.repeating.size());
		}
		service.destroy();
		// Destroying the service must clear the running flag.
		assertFalse(BackgroundAlertChecker.isRunning());
	}
}
