/*
 * Lists every speaker in a single-line list and opens SpeakerDetailHTML for the row that is
 * tapped.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.mblv2011.R;

public class Speakers extends TimedListActivity implements AdapterView.OnItemClickListener {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimedAction("Speakers");
		// The rowid is aliased to _id because SimpleCursorAdapter needs that column, and it
		// becomes the id passed to onItemClick.
		Cursor speakers = FMDatabase.getDatabase(this.getApplicationContext()).rawQuery("SELECT rowid as _id, " + "" +
				" name as name" +  
				" FROM speakers ORDER by coalesce(sort_text, upper(name))", null);
		startManagingCursor(speakers);
		
		setContentView(R.layout.speakers_list);
		
		setListAdapter(new SimpleCursorAdapter(this.getApplicationContext(),R.layout.speaker_list_row,speakers, new String[] {"name"}, new int[] {R.id.caption2}));
		this.getListView().setOnItemClickListener(this);
	}


	@Override
	public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
		
		Intent i = new Intent(this,SpeakerDetailHTML.class);
		// The id is the clicked row's rowid, which is the value SpeakerDetailHTML queries.
		i.putExtra("id", id);
		startActivity(i);
		lv.clearFocus();
	}
}
