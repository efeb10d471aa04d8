/*
 * Tests MySchedule's day view and EditEvent against the synced show. The schedule test adds a
 * personal item and bookmarks a session, draws ScheduleView into an offscreen bitmap, and touches
 * it at chosen hours: a short press opens an item and a long one opens its context menu. It then
 * steps back a day and opens a session. The edit test checks that a new event starts on the given
 * day, that an end set before the start is pushed to 15 minutes after it, and that saving and
 * reverting behave differently.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ScheduleTest extends AppTest {
	/**
	 * Seconds in an hour, since dates are stored and compared as Unix seconds.
	 */
	static final long HOUR = 3600;

	static void draw(ScheduleView view) {
		// The cache is reset so the draw is built from the view's current day and items. The
		// bitmap only serves as a drawing target.
		view.resetCache();
		view.draw(new Canvas(Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A touch at the given hour of the shown day, held for holdMillis. */
	static void touch(ScheduleView view, double hour, long holdMillis) {
		long down = SystemClock.uptimeMillis();
		// Converts an hour to a y pixel at HOUR_RENDER_HEIGHT pixels per hour, so 12.5 lands
		// halfway through the 12 o'clock hour.
		float y = (float) (hour * view.HOUR_RENDER_HEIGHT);
		view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
		// Moving the main looper's clock by holdMillis lets a long-press timer fire when the hold
		// is long enough. In this test, 10 ms acts as a tap and 1000 ms as a hold.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
	}

	@Test
	public void myScheduleShowsTodayAndOpensOrRemovesItsItems() throws Exception {
		sync();
		// today is the effective date in Unix seconds. Lunch is put 12 hours after it and lasts 60
		// minutes.
		long today = FMDatabase.getEffectiveDate(app).getTime() / 1000;
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userScheduleItems (name, date, duration, color) VALUES ('Lunch', ?, 60, 255)", new Object[] {today + 12 * HOUR});
		// Session 11 is bookmarked so that it appears on the schedule; the test finds it on the
		// previous day.
		UserDatabase.toggleScheduleBookmark(app, 11);

		MySchedule schedule = open(MySchedule.class);
		shadowOf(Looper.getMainLooper()).idle();
		ScheduleView view = (ScheduleView) schedule.findViewById(R.id.schedule);
		Spinner days = (Spinner) schedule.findViewById(R.id.daypicker);
		SimpleDateFormat day = new SimpleDateFormat("EEEE',' MMM d");
		// The expected label is formatted in this fixed time zone, and the spinner's label must
		// match it.
		day.setTimeZone(TimeZone.getTimeZone("America/Phoenix"));
		assertEquals(day.format(new Date(today * 1000)), days.getSelectedItem());
		assertEquals(today * 1000, view.getCurrentDate().getTime());

		draw(view);
		touch(view, 12.5, 10);
		Intent edit = started(schedule);
		assertEquals(EditEvent.class.getName(), edit.getComponent().getClassName());
		touch(view, 12.5, 1000);
		// Menu.FIRST + 2 is the context item that deletes the held item, as the count check below
		// shows.
		schedule.onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 2));
		assertEquals(0, SyncTest.count(UserDatabase.getDatabase(app), "SELECT count(*) FROM userScheduleItems WHERE name = 'Lunch'"));

		// Stepping the spinner back one position moves the view 24 hours earlier.
		days.setSelection(days.getSelectedItemPosition() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((today - 24 * HOUR) * 1000, view.getCurrentDate().getTime());
		draw(view);
		Date keynote = new Date((long) (FMDatabase.getDatabase(app).compileStatement("SELECT date FROM schedules WHERE rowid = 11").simpleQueryForLong() * 1000));
		// This is the session's start in hours after the viewed day, plus 0.2, so the touch lands
		// a fifth of an hour inside its block.
		touch(view, (keynote.getTime() / 1000 - (today - 24 * HOUR)) / 3600.0 + 0.2, 10);
		Intent event = started(schedule);
		assertEquals(EventDetail.class.getName(), event.getComponent().getClassName());
		assertEquals(11, event.getLongExtra("id", 0));

		// The right-most bar button starts a new event on the day being viewed.
		ScreensTest.tapBar(schedule, 0);
		Intent newEvent = started(schedule);
		assertEquals((today - 24 * HOUR) * 1000, newEvent.getLongExtra("date", 0));
	}

	@Test
	public void newEventStartsOnTheViewedDayKeepsFifteenMinutesAndSavesOrReverts() throws Exception {
		sync();
		// yesterday is in milliseconds, which is the form EditEvent's date extra takes.
		long yesterday = FMDatabase.getEffectiveDate(app).getTime() - 24 * HOUR * 1000;
		EditEvent edit = open(EditEvent.class, new Intent().putExtra("date", yesterday));
		SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d, yyyy");
		day.setTimeZone(TimeZone.getTimeZone("America/Phoenix"));
		assertEquals(day.format(new Date(yesterday)), ((Button) edit.findViewById(R.id.start_date_btn)).getText().toString());
		// A new event starts at noon on the given day.
		assertEquals("12:00 PM", ((Button) edit.findViewById(R.id.start_time_btn)).getText().toString());

		edit.findViewById(R.id.end_time_btn).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// An end of 11:00 comes before the 12:00 start, so it is moved to 15 minutes after the
		// start.
		picker.updateTime(11, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12:15 PM", ((Button) edit.findViewById(R.id.end_time_btn)).getText().toString());

		((TextView) edit.findViewById(R.id.name)).setText("Coffee");
		edit.findViewById(R.id.done_btn).performClick();
		assertTrue(edit.isFinishing());
		// The event is saved with a start of yesterday plus 12 hours, in seconds, and a duration
		// of 15.
		assertEquals(1, SyncTest.count(UserDatabase.getDatabase(app), "SELECT count(*) FROM userScheduleItems WHERE name = 'Coffee' AND duration = 15 AND date = " + (yesterday / 1000 + 12 * HOUR)));

		EditEvent revert = open(EditEvent.class, new Intent().putExtra("date", yesterday));
		((TextView) revert.findViewById(R.id.name)).setText("Tea");
		// Revert finishes without saving, so no "Tea" row exists.
		revert.findViewById(R.id.revert_btn).performClick();
		assertTrue(revert.isFinishing());
		assertEquals(0, SyncTest.count(UserDatabase.getDatabase(app), "SELECT count(*) FROM userScheduleItems WHERE name = 'Tea'"));
	}
}
