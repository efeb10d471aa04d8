/*
 * Shows one speaker's detail page as HTML in the inherited web view. The speaker's row is looked
 * up by the rowid passed in the "id" extra and used to fill the raw speaker_html template.
 * Optional image, title and company blocks are filled in only when their columns hold values. The
 * speaker's scheduled sessions are then added as a list of events, and the rendered page is loaded
 * into the view.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;

import com.talnora.android.followme.mblv2011.R;

import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.jtpl.Template;

public class SpeakerDetailHTML extends HTMLView {
	long speakerId;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle params = getIntent().getExtras();
		
		actionBar.setText(SyncEngine.localizeString(this, "Speaker"));
		
		speakerId = params.getLong("id");
		
		Cursor speaker = FMDatabase.getDatabase(this).rawQuery("SELECT speakers.name, speakers.title, speakers.company, speakers.bio, speakers.rowid, speakers.serverId, speakers.picture FROM speakers WHERE speakers.rowid=?", 
				new String[]{Long.toString(speakerId)});
		
		speaker.moveToFirst();
		setTimedAction("Speaker Detail");
		// Column 5 is the speaker's serverId, which becomes the id recorded for the timed action.
		setTimedId(speaker.getString(5));
		
		try{
			
			Template tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.speaker_html), "UTF-8"));
			
			// Each optional block is parsed only when its column is non-null, so a missing image,
			// title or company leaves its section out.
			if (!speaker.isNull(6)) {
				tpl.assign("IMGSRC", speaker.getString(6));
				tpl.parse("main.image");
			}
			
			tpl.assign("NAME", speaker.getString(0));
			
			if (!speaker.isNull(1)) {
				tpl.assign("TITLE", speaker.getString(1));
				tpl.parse("main.title");
			}
			
			if (!speaker.isNull(2)) {
				tpl.assign("COMPANY", speaker.getString(2));
				tpl.parse("main.company");
			}
			
			tpl.assign("DESCRIPTION", speaker.getString(3));
			
			Cursor speakerSchedules = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.rowid, schedules.serverId, sessions.title, schedules.date FROM scheduleSpeakers INNER JOIN schedules ON schedules.rowid = scheduleSpeakers.scheduleId INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE scheduleSpeakers.speakerId = ?", new String[]{Long.toString(speakerId)});
			boolean hasEvents = false;
			
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMM d 'at' h:mm a");
			sdf.setTimeZone(FMDatabase.getTimeZone(this));
	
			while (speakerSchedules.moveToNext()) {
				// Only the first event gets the "first" CSS class, because hasEvents is set to
				// true only after each row is emitted.
				tpl.assign("CSSCLASS", hasEvents?"":"first");
				tpl.assign("SCHEDULEID", speakerSchedules.getString(1));
				// The schedule date is stored in seconds, so it is multiplied by 1000 for Date's
				// milliseconds and formatted in the database's time zone.
				tpl.assign("SCHEDULEDESC", speakerSchedules.getString(2) + " on " + sdf.format(new Date(speakerSchedules.getLong(3)*1000)));
				tpl.parse("main.events.event");
				hasEvents = true;
	
			}
			
			// With no schedule rows the events wrapper is never parsed, so the page shows no empty
			// list.
			if (hasEvents) {
				tpl.parse("main.events");
			}
			speakerSchedules.close();
			// The main block is parsed after all its nested blocks so that their output is
			// included in it.
			tpl.parse("main");
			// The asset base URL lets relative links and styles in the generated HTML resolve
			// against the app's assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		} catch (Exception e) {

		}
				
		
		speaker.close();
		
	}
	
	
}
