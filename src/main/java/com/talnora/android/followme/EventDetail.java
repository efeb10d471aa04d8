package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.RatingBar;

import com.talnora.android.followme.mblv2011.R;

import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.jtpl.Template;

public class EventDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	long scheduleId;
	static String exhibitorServerId = "";
	final int MENU_BOOKMARK = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// A missing "id" extra gives 0, and extras itself must be non-null or this line throws.
		scheduleId = extras.getLong("id");

		Cursor c = db.rawQuery(
				"SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription," +
				" sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId" +
				" FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId" +
				" WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
		c.moveToFirst();
		setTimedAction("Event Detail");
		// Column 7 is the schedule's serverId; only that column of this query is used here.
		setTimedId(c.getString(7));
		c.close();
		if(UserDatabase.isScheduleBookmarked(this, scheduleId)) {
			// This adds the action bar's first right button, which onItemPressed treats as
			// position 0 and toggleBookmark later replaces at index 0.
			actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab));
		} else {
			actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
		}
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("rateschedule://")) {
			Cursor evt = FMDatabase.getDatabase(this).rawQuery(
					"SELECT schedules.date FROM schedules WHERE schedules.rowid=?",
					new String[] {Long.toString(scheduleId)});
			evt.moveToFirst();
			// Rating is offered only once the scheduled start has passed; the stored date is in
			// seconds, so it is scaled to milliseconds before comparing with now.
			if (new Date().getTime() > evt.getLong(0) * 1000) {
				final RatingBar bar = new RatingBar(this);
				bar.setNumStars(5);
				bar.setStepSize(1.0f);
				new AlertDialog.Builder(EventDetail.this)
					.setMessage(R.string.rate_session)
					.setView(bar)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.rateSession(EventDetail.this, scheduleId, (int) bar.getRating());
							// Calling onStart again re-renders the page so the new rating replaces
							// the "no rating" section.
							onStart();
							dialog.dismiss();
						}
					})
					.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			} else {
				new AlertDialog.Builder(EventDetail.this)
					.setMessage(R.string.rate_session_not_yet)
					.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
			evt.close();
			return true;
		}
		else if (url.startsWith("booth://")) {
			System.out.println(url);
			String[] args = url.substring("booth://".length()).split(":");
			long boothId = Long.parseLong(args[1]);
			long placeId = Long.parseLong(args[0]);
			
			Intent i = new Intent(EventDetail.this, GLMap.class);
			i.putExtra("id", placeId);
			i.putExtra("selectedExhibitorId", exhibitorServerId);
			i.putExtra("initialBoothId", boothId);
			startActivity(i);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		actionBar.setText(SyncEngine.localizeString(this, "Event"));
		actionBar.setOnItemPressedListener(this);

		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor c = db.rawQuery(
				"SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription," +
				" sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, schedules.locationBoothId, sessions.exhibitorId" +
				" FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId" +
				" WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});

		c.moveToFirst();
		
		Cursor boothCursor;		
		long sessionId = c.getLong(6);
		String boothID = c.getString(8);
		// A session with no booth gets "0" so a null is never passed as a bind argument to the
		// booth query.
		if (boothID == null) { boothID = "0"; }
		System.out.println("Found boothId for this event: " + boothID);
		exhibitorServerId = c.getString(9);
		
		try {
			InputStreamReader tplStream = new InputStreamReader(
					getResources().openRawResource(R.raw.event_html), "UTF-8");
			Template tpl = new Template(tplStream);
			
			tpl.assign("NAME", escapeHtml(c.getString(0)));
			tpl.assign("SCHEDULEID", escapeHtml(c.getString(7)));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d 'at' h:mm a");
			dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
			// Date is read as seconds (possibly fractional) and converted to milliseconds;
			// duration at column 2 is shown as whole minutes.
			Date date = new Date((long) (c.getDouble(1) * 1000));
			String dateDescription = dateFormatter.format(date);
			dateDescription += " for ";
			dateDescription += Integer.toString(c.getInt(2));
			dateDescription += " minutes";
			tpl.assign("DATE", dateDescription);
			
			// Rating
			if (UserDatabase.getSessionRating(this, scheduleId) <= 0) {
				tpl.parse("main.norating");
			}
			else
			{
				tpl.assign("RATING", Integer.toString(UserDatabase.getSessionRating(this, scheduleId)));
				tpl.parse("main.rating");
			}
			
			tpl.assign("DESCRIPTION", c.getString(5));
			String location = c.getString(3);
			// The schedule's own location takes precedence; the session's location is used only
			// when that is null or empty.
			if (location == null || location.length() == 0) {
				location = c.getString(4);
			}
			if (location != null && location.length() > 0) {
				tpl.assign("LOCATION", escapeHtml(location));
				tpl.parse("main.location");
			}

			StringBuilder tracks = new StringBuilder();
			Cursor trackCursor = db.rawQuery(
					"SELECT tracks.title as name, tracks.rowid as _id FROM tracks" +
					" INNER JOIN trackSessions on trackSessions.trackId = tracks.rowid" +
					" WHERE trackSessions.sessionId = ?" +
					" ORDER BY upper(tracks.title)", new String[] { Long.toString(sessionId) });
			while(trackCursor.moveToNext()) {
				// Track titles are joined with ", " in case-insensitive title order, e.g. "Design,
				// Mobile".
				if(tracks.length() > 0) {
					tracks.append(", ");
				}
				tracks.append(escapeHtml(trackCursor.getString(0)));
			}
			trackCursor.close();
			if(tracks.length() > 0) {
				tpl.assign("TRACKS", tracks.toString());
				tpl.parse("main.tracks");
			}
			
			// The booth is looked up by its serverId; only the first matching row fills the booth
			// block.
			boothCursor = db.rawQuery("SELECT name, number, booths.rowid, places.rowid FROM booths INNER JOIN places on places.rowid = placeId WHERE booths.serverId = ?", new String[] { boothID });
			if (boothCursor.moveToNext()) {
				tpl.assign("BOOTHID", boothCursor.getString(2));
				tpl.assign("PLACEID", boothCursor.getString(3));
				tpl.assign("PLACENAME", escapeHtml(boothCursor.getString(0)));
				tpl.assign("BOOTHNUMBER", escapeHtml(boothCursor.getString(1)));
				tpl.parse("main.booth");
			}
			boothCursor.close();

			// Despite its name, first becomes true after the first row, so only the first speaker
			// gets the "first" CSS class; it also records whether any speaker block was filled.
			boolean first = false;
			Cursor speakerCursor = db.rawQuery(
					"SELECT speakers.name as name, scheduleSpeakers.role, speakers.serverId as _id FROM speakers" +
					" INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid" +
					" WHERE scheduleSpeakers.scheduleId = ?" +
					" ORDER BY upper(speakers.name)", new String[] { Long.toString(scheduleId) });
			while(speakerCursor.moveToNext()) {
				tpl.assign("CSSCLASS", first ? "" : "first");
				first = true;
				if(!speakerCursor.isNull(1) && speakerCursor.getString(1).length() > 0) {
					tpl.assign("SPEAKERROLE", escapeHtml(speakerCursor.getString(1)));
					// Each nested block is parsed before its parent, so a role appears only inside
					// that speaker's entry.
					tpl.parse("main.speakers.speaker.role");
				}
				tpl.assign("SPEAKERNAME", escapeHtml(speakerCursor.getString(0)));
				tpl.assign("SPEAKERID", escapeHtml(speakerCursor.getString(2)));
				tpl.parse("main.speakers.speaker");
			}
			// The speakers wrapper is emitted only when at least one speaker row was added.
			if(first) {
				tpl.parse("main.speakers");
			}
			speakerCursor.close();

			String handoutName;
			// Reset so the first handout gets the "first" class and the handouts wrapper is
			// emitted only when a handout exists.
			first = false;
			Cursor eventHandouts = db.rawQuery(
			"SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name " +
			"FROM sessionHandouts " +
			"WHERE sessionHandouts.sessionId=? " +
			"ORDER BY sessionHandouts.name", 
			new String[] {Long.toString(sessionId)});
			
			while (eventHandouts.moveToNext()) {
				tpl.assign("CSSCLASS", first ? "" : "first");
				first = true;
				handoutName = eventHandouts.getString(1);
				String link = eventHandouts.getString(0);
				tpl.assign("HANDOUTURL", link);
				tpl.assign("HANDOUTNAME", escapeHtml(handoutName));
				tpl.parse("main.handouts.handout");
			}
			eventHandouts.close();
			c.close();
			
			if(first) {
				tpl.parse("main.handouts");
			}

			// The main block is parsed last, after all sub-blocks, and loaded with an asset base
			// URL so the page can resolve files in the app's assets.
			tpl.parse("main");
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(),
                    "text/html", "UTF-8", null);
		} catch (Exception e) {
			System.out.println("Error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Null passes through as null; otherwise characters such as < and & are turned into HTML
	 * entities.
	 */
	private static String escapeHtml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_BOOKMARK, 0, R.string.add_to_schedule);
		return true;
	}

	private void toggleBookmark() {
		// The state is read back after toggling, so the icon matches what UserDatabase now holds.
		UserDatabase.toggleScheduleBookmark(this, scheduleId);
		if(UserDatabase.isScheduleBookmarked(this, scheduleId)) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
		} else {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case(MENU_BOOKMARK):
			toggleBookmark();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(!super.onPrepareOptionsMenu(menu)) {
			return false;
		}
		// Item 0 is the single bookmark entry added in onCreateOptionsMenu; its title shows the
		// action the next press will take.
		MenuItem bmark = menu.getItem(0);
		if(UserDatabase.isScheduleBookmarked(this, scheduleId)) {
			bmark.setTitle(R.string.remove_from_schedule);
		} else {
			bmark.setTitle(R.string.add_to_schedule);
		}
		return true;
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int position) {
		if(position==0) { // Favorite button
			toggleBookmark();
		}
	}

}
