/*
 * Lists exhibitors from the show database, optionally narrowed to those whose server ids appear in
 * the user database's userExhibitorTags table. The action bar's button 0 flips filterFavorites,
 * swaps its icon and rebuilds the list through setupExhibitorsList, which onCreate also calls once
 * the layout and action bar exist. Tapping a row opens ExhibitorDetailHTML with that row's rowid,
 * and rows with a rowColor get a colored background and black caption text.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

import java.util.ArrayList;

public class Exhibitors extends TimedListActivity implements
		AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

	/**
	 * Read by setupExhibitorsList on every rebuild and changed only by onItemPressed, so the full
	 * list shows until button 0 is first pressed.
	 */
	boolean filterFavorites = false;
	
	@Override
	public void onItemPressed(ActionBar actionBar, int buttonId) {
		// Button 0 toggles the favorites filter
		if (buttonId == 0) {
    		filterFavorites = !filterFavorites;
			if (filterFavorites) {
    			actionBar.setRightButton(
    					getResources().getDrawable(R.drawable.favorite_selected_ab),0);
			} else {
    			actionBar.setRightButton(
    					getResources().getDrawable(R.drawable.favorite_ab),0);				
			}
			// The rebuild replaces the list adapter, so the new filter state shows immediately.
			setupExhibitorsList();
			return;
		}		
	}
    /**
     * Builds a new cursor and adapter on each call; rows are ordered by sort_text, or by the
     * upper-cased name where sort_text is null.
     */
    private void setupExhibitorsList() {
        Cursor exhibitorsCursor;
    	SQLiteDatabase db = FMDatabase.getDatabase(getApplicationContext());
    	if(filterFavorites) {
        	Cursor c = UserDatabase.getDatabase(this).query("userExhibitorTags", 
        			new String[]{"exhibitorServerId"}, 
        			null, null, null, null, null);
        	// One placeholder is added per tagged id, so three tags give "serverId IN(?,?,?)" with
        	// the three ids bound in order rather than written into the SQL.
        	StringBuilder sb = new StringBuilder();
        	ArrayList<String> serverIds = new ArrayList<String>();
        	sb.append("serverId IN(");
        	boolean first = true;
        	while(c.moveToNext()) {
        		if(first) {
        			first = false;
        		} else {
        			sb.append(',');
        		}
        		sb.append('?');
        		serverIds.add(c.getString(0));
        	}
        	sb.append(")");
        	c.close();
    		// The rowid is aliased to _id because cursor adapters look up rows by that column.
    		exhibitorsCursor = db.query("exhibitors", 
    				new String[]{"rowid as _id","name","alpha","rowColor"}, 
    				sb.toString(), serverIds.toArray(new String[serverIds.size()]), null, null,
        			"coalesce(sort_text,upper(name))");
    	} else {
    		exhibitorsCursor = db.query("exhibitors", 
    				new String[]{"rowid as _id","name","alpha","rowColor"}, 
    				null, null, null, null,
        			"coalesce(sort_text,upper(name))");
    	}
        // Column 2 (alpha) is handed to AlphaSimpleCursorAdapter, and only the name column is
        // bound, into the caption view.
        ListAdapter exhibitorsAdapter = 
        	new ExhibitorListAdapter(getApplicationContext(), R.layout.exhibitor_list_row,
        		exhibitorsCursor, 2, new String[]{"name"}, new int[]{R.id.caption});
        setListAdapter(exhibitorsAdapter);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Exhibitors");
        setContentView(R.layout.exhibitors_list);

		ActionBar bar = (ActionBar) findViewById(R.id.action_bar);
    	bar.setText(SyncEngine.localizeString(this, "Exhibitors")); 
		bar.setOnItemPressedListener(this);
    	setupExhibitorsList();
        getListView().setOnItemClickListener(this);
    }

    private static class ExhibitorListAdapter extends AlphaSimpleCursorAdapter {
    	public ExhibitorListAdapter(Context context, int layout, Cursor c,
    			int alphaColumn, String[] from, int[] to) {
    		super(context, layout, c, alphaColumn, from, to);
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = super.getView(position, convertView, parent);
    		// The cursor sits on this row after super.getView, and index 3 is rowColor in the
    		// query's column order.
    		int rowColor = getCursor().getInt(3);
    		if(rowColor != 0xffffffff) {
    			TextView tv = (TextView)view.findViewById(R.id.caption);
    			tv.setTextColor(0xff000000);
    			// The OR forces the top byte to 0xff so a stored color with no alpha bits still
    			// draws opaque, e.g. 0x00336699 becomes 0xff336699.
    			view.setBackgroundColor(0xff000000 | rowColor);
    		}
    		return view;
    	}
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent(this, ExhibitorDetailHTML.class);
        // The id is the _id column, which is the exhibitors rowid.
        intent.putExtra("id", id);
        startActivity(intent);
        parent.clearFocus();
    }
}
