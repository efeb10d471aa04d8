/*
 * Lists places alphabetically and opens the matching map screen for the tapped place, choosing the
 * screen by the place's type column.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.mblv2011.R;

public class Places extends TimedListActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Places");
        
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // rowid is aliased to _id as cursor adapters need. Sorting uses uppercase sortText, or
        // name when sortText is null, so case does not affect the order.
        Cursor places = db.query("places", new String[]{"rowid as _id", "name"}, null, null, null, null, "UPPER(coalesce(sortText, name))");
        
        setContentView(R.layout.places_list);
        setListAdapter(new AlphaSimpleCursorAdapter(getApplicationContext(), R.layout.exhibitor_list_row, places, 2, new String[]{"name"}, new int[]{R.id.caption}));
		getListView().setOnItemClickListener(this);
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Intent i;
    	
    	// id is the row's _id, which is the places rowid, so this reads the tapped place's type;
    	// the row is expected to exist.
    	Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT type FROM Places WHERE rowid=?", new String[]{Long.toString(id)});
    	c.moveToFirst();
    	
    	// Only the exact value "static" opens GraphicMap; any other type, including null, opens
    	// GLMap.
    	if("static".equals(c.getString(0))){
    		i = new Intent(this, GraphicMap.class);
    	} else {
    		i = new Intent(this, GLMap.class);
    	}
    	c.close();
        i.putExtra("id", id);
        startActivity(i);
        parent.clearFocus();
	}
}
