/*
 * Shows one local place, loaded by the "id" extra as a rowid, with its name, website, address and
 * description. loadWeb and loadMap take a View so they can serve as click handlers, and they open
 * the website or a map search for the address.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

public class LocalBusinessDetail extends Activity {
	/**
	 * Static fields are shared by all instances; each onCreate overwrites them, so the most
	 * recently created screen's place wins.
	 */
	static String website;
	static String address;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_place);

		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Local Place"));

		Bundle extras = getIntent().getExtras();
		long id = extras.getLong("id");
		
		SQLiteDatabase db = FMDatabase.getDatabase(getApplicationContext());
		Cursor place = db.query("localPlaces", new String[] {"name", "description", "website", "address", "latitude", "longitude", "rowid", "serverId"}, "rowid = ?", new String[] {Long.toString(id)}, null, null, null);
		// Assumes the rowid exists; the later reads depend on this row.
		place.moveToNext();
		
		website = place.getString(2);
		address = place.getString(3);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(place.getString(0));
		
		TextView web = (TextView) findViewById(R.id.website);
		web.setText(website);
		TextView loc = (TextView) findViewById(R.id.location);
		loc.setText(address);
		TextView description = (TextView) findViewById(R.id.description);
		description.setText(place.getString(1));
		place.close();
	}
	
	public void loadWeb(View v) {
		Uri uri = Uri.parse("http://" + website);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	public void loadMap(View v) {
		// The address is encoded and its spaces become '+', so "1 Main St #2" becomes "1+Main+St+%232".
		Uri uri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(address).replace("%20", "+"));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
}
