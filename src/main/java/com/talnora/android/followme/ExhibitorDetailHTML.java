package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talnora.android.followme.mblv2011.R;

import java.io.IOException;
import java.io.InputStreamReader;

import net.sf.jtpl.Template;

public class ExhibitorDetailHTML extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
    /**
     * Rowid from the "id" extra; the handout, booth and video queries and the bookmark calls use
     * it.
     */
    long exhibitorId;
    /**
     * Set in onCreate and read later by booth links and action logging.
     */
    String exhibitorServerId;
    final int MENU_BOOKMARK = Menu.FIRST;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar.setText(SyncEngine.localizeString(this, "Exhibitor"));
        actionBar.setOnItemPressedListener(this);

        Bundle extras = getIntent().getExtras();
        exhibitorId = extras.getLong("id");
        String exhibitorIdString = Long.toString(exhibitorId);

        // This right button becomes action bar index 0, which onItemPressed treats as the bookmark
        // button.
        if(UserDatabase.isExhibitorBookmarked(ExhibitorDetailHTML.this, exhibitorId)) {
            actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab));
        } else {
            actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
        }

        SQLiteDatabase db = FMDatabase.getDatabase(getApplicationContext());

        Cursor exhibitor = db.query("exhibitors",
                new String[]{"name", "description", "website", "phone", "logoURL", "email", "serverId", "contactName", "contactTitle"},
                "rowid=?", new String[] {exhibitorIdString} , null, null, null);

        exhibitor.moveToFirst();
        System.out.println("Found Exhibitor with serverId " + exhibitor.getString(6));
        // Sessions link to an exhibitor through its serverId (column 6), whereas handouts, booths
        // and videos use the rowid.
        Cursor events = db.rawQuery("SELECT schedules.rowid, sessions.title FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId WHERE sessions.exhibitorId = ?", new String[] {exhibitor.getString(6)});
        System.out.println("Found " + events.getCount() + " events");
        Cursor exhibitorHandouts = db.rawQuery("SELECT exhibitorHandouts.permalink as permalink, exhibitorHandouts.name as name, exhibitors.serverId as exId, exhibitorHandouts.serverId as id FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid WHERE exhibitorHandouts.exhibitorId = ?  ORDER BY exhibitorHandouts.name",
                new String[] {exhibitorIdString});

        Cursor exhibitorBooths = db.rawQuery("SELECT booths.number, places.name, places.rowid, booths.rowid " +
                "FROM boothExhibitors " +
                "INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
                "INNER JOIN places ON places.rowid = booths.placeId " +
                "WHERE boothExhibitors.exhibitorId=? " +
                "ORDER BY places.name, booths.number",
                new String[] {exhibitorIdString});

        Cursor exhibitorVideos = db.rawQuery("SELECT permalink, name, duration, thumbnail " +
                "FROM exhibitorVideos " +
                "WHERE format = 'rtsp-high' AND exhibitorId = ? " +
                "ORDER BY name", new String[] {exhibitorIdString});


        // Labels the timed action for this screen and tags it with the exhibitor's serverId.
        setTimedAction("Exhibitor Detail");
        exhibitorServerId = exhibitor.getString(6);
        setTimedId(exhibitorServerId);

        try {
            // The template is read as UTF-8. If reading throws, the catch leaves the page
            // unloaded, but the cursors are still closed afterwards.
            Template tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.exhibitor_html), "UTF-8"));
            // Render

            if(!exhibitor.isNull(4)) {
                tpl.assign("LOGOSRC", htmlText(exhibitor.getString(4)));
                tpl.parse("main.logo");
            }

            tpl.assign("NAME", htmlText(exhibitor.getString(0)));


            // The description is assigned without htmlText so its stored markup renders. The other
            // fields are encoded so they display as text.
            if(exhibitor.getString(1) == null) {
                tpl.assign("DESCRIPTION", "");
            } else {
                tpl.assign("DESCRIPTION", exhibitor.getString(1));
            }
            // An empty string is treated like null, and the website block is left out.
            if(exhibitor.getString(2) != null && exhibitor.getString(2).length() > 0) {
                tpl.assign("WEBSITE", htmlText(exhibitor.getString(2)));
                tpl.parse("main.website");
            }
            if(exhibitor.getString(3) != null && exhibitor.getString(3).length() > 0) {
                tpl.assign("PHONE", htmlText(exhibitor.getString(3)));
                tpl.parse("main.phone");
            }
            if(exhibitor.getString(5) != null && exhibitor.getString(5).length() > 0) {
                tpl.assign("EMAIL", htmlText(exhibitor.getString(5)));
                tpl.parse("main.email");
            }
            if(!exhibitor.isNull(7)) {
                tpl.assign("CONTACT", htmlText(exhibitor.getString(7)));
                tpl.parse("main.contact");
            }
            if(!exhibitor.isNull(8)) {
                tpl.assign("TITLE", htmlText(exhibitor.getString(8)));
                tpl.parse("main.title");
            }
            boolean hasEvents = false;
            // Each session fills main.events.event. The enclosing main.events is parsed only if at
            // least one row was seen, so no empty section is emitted.
            while(events.moveToNext()) {
                hasEvents = true;
                tpl.assign("CSSCLASS", "");
                tpl.assign("EVENTID", htmlText(events.getString(0)));
                tpl.assign("EVENT", htmlText(events.getString(1)));
                tpl.parse("main.events.event");
            }
            if(hasEvents) {
                tpl.parse("main.events");
            }

            boolean hasVideos = false;
            while(exhibitorVideos.moveToNext()) {
                // Only the first video gets the "first" CSS class, because the flag is set after
                // the class is assigned.
                tpl.assign("CSSCLASS", hasVideos ? "" : "first");
                hasVideos = true;
                tpl.assign("VIDEOURL", htmlText(exhibitorVideos.getString(0)));
                tpl.assign("VIDEOTHUMB", htmlText(exhibitorVideos.getString(3)));
                tpl.assign("VIDEONAME", htmlText(exhibitorVideos.getString(1)));
                String duration = "";
                // Only durations strictly over 60 seconds get a minute part. Examples: 125 gives
                // "2m 5s", 60 gives "60s", and 45 gives "45s".
                int seconds = exhibitorVideos.getInt(2);
                if(seconds > 60) {
                    int minutes = seconds / 60;
                    seconds = seconds % 60;
                    duration += Integer.toString(minutes) + "m ";
                }
                duration += Integer.toString(seconds);
                duration += "s";
                tpl.assign("VIDEODURATION", duration);
                tpl.parse("main.videos.video");
            }
            if(hasVideos) {
                tpl.parse("main.videos");
            }

            boolean hasBooths = false;
            while(exhibitorBooths.moveToNext()) {
                // PLACEID and BOOTHID carry rowids that the page's booth links pass back to
                // shouldOverrideUrlLoading.
                tpl.assign("CSSCLASS", hasBooths ? "" : "first");
                hasBooths = true;
                String boothDesc = "";
                if(!exhibitorBooths.isNull(1)) {
                    boothDesc += exhibitorBooths.getString(1);
                    boothDesc += ": ";
                }
                boothDesc += exhibitorBooths.getString(0);
                tpl.assign("BOOTH", htmlText(boothDesc));
                tpl.assign("PLACEID", htmlText(exhibitorBooths.getString(2)));
                tpl.assign("BOOTHID", htmlText(exhibitorBooths.getString(3)));
                tpl.parse("main.booths.booth");
            }
            if(hasBooths)
                tpl.parse("main.booths");

            boolean hasHandouts = false;
            // exId is the exhibitor serverId and id is the handout serverId; both go into the page
            // so that opening a handout can be logged.
            while(exhibitorHandouts.moveToNext()){
                tpl.assign("CSSCLASS", hasHandouts ? "" : "first");
                hasHandouts = true;
                String name = exhibitorHandouts.getString(1);
                String link = exhibitorHandouts.getString(0);
                String exId = exhibitorHandouts.getString(2);
                String id = exhibitorHandouts.getString(3);
                tpl.assign("HANDOUTURL", htmlText(link));
                tpl.assign("HANDOUTNAME", htmlText(name));
                tpl.assign("EXHIBITORID", htmlText(exId));
                tpl.assign("HANDOUTID", htmlText(id));
                tpl.parse("main.handouts.handout");
            }
            if(hasHandouts)
                tpl.parse("main.handouts");

            // main is parsed last, after all of its nested blocks, so that tpl.out() contains
            // them.
            tpl.parse("main");
            // The asset base URL lets the generated page reference files bundled in the app's
            // assets.
            webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);

        } catch (IOException ioe){
        }

        // Closing happens outside the try, so it also runs after an IOException.
        exhibitor.close();
        events.close();
        exhibitorHandouts.close();
        exhibitorBooths.close();
        exhibitorVideos.close();
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        System.out.println(url);
        if(url.startsWith("booth://")) {
            String data = url.substring("booth://".length());
            String[] parts = data.split(":");
            long boothId = Long.parseLong(parts[1]);
            long placeId = Long.parseLong(parts[0]);
            Intent i = new Intent(this, GLMap.class);
            i.putExtra("id", placeId);
            i.putExtra("selectedExhibitorId", exhibitorServerId);
            i.putExtra("initialBoothId", boothId);
            startActivity(i);
            UserDatabase.logAction(this, "Locate Exhibitor on Map", exhibitorServerId);
            return true;
        } else if(url.startsWith("event://")) {
            String data = url.substring("event://".length());
            String[] parts = data.split(":");
            System.out.println("Passing eventId of " + parts[0]);
            long eventId = Long.parseLong(parts[0]);
            Intent i = new Intent(this, EventDetail.class);
            i.putExtra("id", eventId);
            startActivity(i);
            return true;
        } else if(url.startsWith("handout://")) {
            // The rest of the URL is split on every colon, so the handout address loses its own
            // "http:" prefix, which is restored from parts[1]. parts[2] and parts[3] are the
            // exhibitor and handout ids used for logging, so at least four fields are expected.
            String data = url.substring("handout://".length());
            String[] parts = data.split(":");
            String newURL = parts[1];
            newURL = "http:" + newURL;
            String exId = parts[2];
            String id = parts[3];
            UserDatabase.logAction(this, "Opening Handout", exId, id);
            Uri uri = Uri.parse(newURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return true;
        } else
            return super.shouldOverrideUrlLoading(view, url);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE, R.string.add_to_schedule);
        return true;
    }

    /**
     * The state is re-read after toggling, so the icon follows what UserDatabase actually stored.
     */
    private void toggleBookmark() {
        UserDatabase.toggleExhibitorBookmark(ExhibitorDetailHTML.this, exhibitorId);
        if(UserDatabase.isExhibitorBookmarked(ExhibitorDetailHTML.this, exhibitorId)) {
            actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
        } else {
            actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case MENU_BOOKMARK:
                toggleBookmark();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(!super.onPrepareOptionsMenu(menu))
            return false;

        MenuItem bmark = menu.getItem(0);

        if(UserDatabase.isExhibitorBookmarked(ExhibitorDetailHTML.this, exhibitorId)) {
            bmark.setTitle(R.string.remove_exhibitor_bookmark);
        } else {
            bmark.setTitle(R.string.add_exhibitor_bookmark);
        }
        return true;
    }

    /**
     * Index 0 is the only right button, the one added in onCreate.
     */
    public void onItemPressed(ActionBar actionBar, int index) {
        if(index == 0) {
            toggleBookmark();
        }
    }

    /**
     * Null passes through unchanged. Other values have their HTML special characters encoded so
     * they cannot alter the page markup.
     */
    private static String htmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
