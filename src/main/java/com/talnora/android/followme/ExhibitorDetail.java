/*
 * Shows one exhibitor's details from the local database, looking it up by the rowid passed in the
 * "id" extra. It fills text fields from the exhibitors row, loads the logo and two map images
 * through ImageReceiver, lists handout links, and lists booth locations. onCreate copies the rowid
 * and serverId out of the exhibitor cursor before closing it, then uses them for the handout and
 * booth queries and the map image paths. An options menu item toggles a bookmark in UserDatabase,
 * and its title is refreshed from the stored state each time the menu opens.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

public class ExhibitorDetail extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Rowid from the launching intent, kept so that the menu handlers can query and toggle the
	 * bookmark.
	 */
	long exhibitorId;
	/**
	 * onPrepareOptionsMenu finds this item by index 0, not by this id, so it must stay the first
	 * item added.
	 */
	final int MENU_BOOKMARK = Menu.FIRST;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Bundle.getLong returns 0 when the key is absent.
		exhibitorId = extras.getLong("id");

		SQLiteDatabase db = FMDatabase.getDatabase(getApplicationContext());

        // The column order fixes the getString indices used below, from 0 for name up to 7 for
        // serverId.
        Cursor exhibitor = db.query("exhibitors",
                new String[]{"name", "description", "website", "phone", "logoURL", "email", "rowid", "serverId"},
                "rowid=?", new String[] {Long.toString(exhibitorId)} , null, null, null);
		setContentView(R.layout.exhibitor_detail);
                ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
                actionBar.setText(SyncEngine.localizeString(this, "Exhibitor"));

        // The cursor has to be placed on the single matched row before any field is read.
        exhibitor.moveToFirst();

        ImageView logo = (ImageView) findViewById(R.id.logo_url);
        new ImageReceiver(ExhibitorDetail.this, exhibitor.getString(4), logo);

        TextView name = (TextView)findViewById(R.id.name);
        name.setText(exhibitor.getString(0));

        TextView description = (TextView)findViewById(R.id.description);
        // The description is markup turned into styled text by SafeHTML, then made scrollable;
        // Linkify turns web addresses, emails and phone numbers into links.
        description.setText(SafeHTML.fromHtml(exhibitor.getString(1)));
        description.setMovementMethod(new ScrollingMovementMethod());
        description.setClickable(false);
        description.setLongClickable(false);
        android.text.util.Linkify.addLinks(description, android.text.util.Linkify.ALL);

        TextView website = (TextView)findViewById(R.id.website);
        website.setText(exhibitor.getString(2));
        android.text.util.Linkify.addLinks(website, android.text.util.Linkify.ALL);

        TextView phone = (TextView)findViewById(R.id.phone);
        phone.setText(exhibitor.getString(3));
        android.text.util.Linkify.addLinks(phone, android.text.util.Linkify.ALL);

        TextView email = (TextView)findViewById(R.id.email);
        email.setText(exhibitor.getString(5));
        android.text.util.Linkify.addLinks(email, android.text.util.Linkify.ALL);
        // These values are needed after the cursor is closed, so they are copied out first.
        String exhibitorIdString = exhibitor.getString(6);
        String exhibitorServerId = exhibitor.getString(7);

        exhibitor.close();

        // Handouts are matched on exhibitorId against the rowid string and listed by name in
        // descending order.
        Cursor exhibitorHandout = db.rawQuery("SELECT exhibitorHandouts.permalink as permalink,exhibitorHandouts.name as name " +
                "FROM exhibitorHandouts " +
                "INNER JOIN exhibitors ON exhibitors.oid = exhibitorHandouts.exhibitorId " +
                "WHERE exhibitorHandouts.exhibitorId=?  " +
                "ORDER BY exhibitorHandouts.name DESC",
                new String[] {exhibitorIdString});

        // The count drives the loop below, and moveToFirst places the cursor on the first handout
        // before that loop reads it.
        int handoutCount = exhibitorHandout.getCount();
        exhibitorHandout.moveToFirst();


        if(handoutCount != 0 ){
            TextView handout_link_list = (TextView)findViewById(R.id.handout_link_list);
            handout_link_list.setText("");
            for(int i=0;i < handoutCount; i++) {
                String name2 = exhibitorHandout.getString(1);
                String link = exhibitorHandout.getString(0);

                // Each handout is built as an anchor tag and parsed into a clickable span.
                // LinkMovementMethod is what makes those spans respond to taps.
                String tempLinkString = "<a href=\"" + link +"\">" + name2 + "</a>";
                handout_link_list.append(android.text.Html.fromHtml(tempLinkString));
                handout_link_list.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

                handout_link_list.append("\n");

                exhibitorHandout.moveToNext();
            }
            exhibitorHandout.close();
        }
        else{
            TextView handout_link_list = (TextView)findViewById(R.id.handout_link_list);
            // Empty state shown when the exhibitor has no handouts.
            handout_link_list.setText("No handouts Provided");
            exhibitorHandout.close();
        }

        ImageView overviewMap = (ImageView) findViewById(R.id.map_overview);
        // The image paths are built from the fm_shortcode string resource and the exhibitor
        // serverId, with an _overview or _zoom suffix.
        new ImageReceiver(ExhibitorDetail.this, "http://static.cdn.example/" + getString(R.string.fm_shortcode) + "/maps/mobile/" + exhibitorServerId + "_overview.png", overviewMap);

        ImageView zoomMap = (ImageView) findViewById(R.id.map_zoom);
        new ImageReceiver(ExhibitorDetail.this, "http://static.cdn.example/" + getString(R.string.fm_shortcode) + "/maps/mobile/" + exhibitorServerId + "_zoom.png", zoomMap);

        // Booths are joined to their places and sorted by place name, then booth number.
        Cursor exhibitorBooths = db.rawQuery("SELECT booths.number, places.name " +
        		"FROM boothExhibitors " +
        		"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
        		"INNER JOIN places ON places.rowid = booths.placeId " +
        		"WHERE boothExhibitors.exhibitorId=? " +
        		"ORDER BY places.name, booths.number",
        		new String[] {exhibitorIdString});

        exhibitorBooths.getCount();
        StringBuilder locations = new StringBuilder();
        // Each line is "place: number", or just the number when the booth has no place name.
        // Example: place "Hall A" with booth 101 gives "Hall A: 101".
        while(exhibitorBooths.moveToNext()) {
            if(!exhibitorBooths.isNull(1)) {
                locations.append(exhibitorBooths.getString(1));
                locations.append(": ");
            }
        	locations.append(exhibitorBooths.getString(0));
        	locations.append("\n");
        }
        exhibitorBooths.close();
        
        TextView tv_locations = (TextView) findViewById(R.id.booths);
        tv_locations.setText(locations.toString());
	}

	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title set here is replaced in onPrepareOptionsMenu before the menu is shown.
		menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE, R.string.add_to_schedule);
		return true;
	}

	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case MENU_BOOKMARK:
				UserDatabase.toggleExhibitorBookmark(ExhibitorDetail.this, exhibitorId);
				handled = true;
				break;
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the superclass declines to show the menu, that decision is honoured.
		if(!super.onPrepareOptionsMenu(menu))
			return false;

		MenuItem bmark = menu.getItem(0);

		// This runs before every menu display, so the title reflects any toggle made since the
		// menu was last shown.
		if(UserDatabase.isExhibitorBookmarked(ExhibitorDetail.this, exhibitorId)) {
			bmark.setTitle(R.string.remove_exhibitor_bookmark);
		} else {
			bmark.setTitle(R.string.add_exhibitor_bookmark);
		}
		return true;
	}
}
