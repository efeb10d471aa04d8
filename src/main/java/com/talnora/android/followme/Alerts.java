/*
 * Lists conference alerts that are already due and flagged for Android, newest first, and opens
 * the detail screen for the one tapped. The query is rerun on every resume, so alerts that have
 * come due since the last visit appear when the user returns to the list.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.talnora.android.followme.mblv2011.R;

import java.util.Date;

public class Alerts extends TimedListActivity implements AdapterView.OnItemClickListener {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTimedAction("Alerts");
        
        setContentView(R.layout.alerts_list);
        
        ListView lv = getListView();
        lv.setOnItemClickListener(this);

    }
    @Override
    protected void onResume() {
        SQLiteDatabase db = FMDatabase.getDatabase(this.getApplicationContext());
        // rowid is aliased to _id because cursor adapters need that column; the date limit is the
        // current time in seconds, matching how dates are stored.
        Cursor alerts = db.query("conferenceAlerts", new String [] { "rowid as _id", "status" }, "date < ? and android <> 0", new String [] { Long.toString(new Date().getTime() / 1000) }, null, null, "DATE desc");
        // The cursor of the previous resume is closed with the adapter it fed.
        if (getListAdapter() != null)
            ((CursorAdapter) getListAdapter()).getCursor().close();
        setListAdapter(new AlphaSimpleCursorAdapter(getApplicationContext(), R.layout.exhibitor_list_row, alerts, 2,
                new String[] { "status" }, new int[] { R.id.caption }));
        
        super.onResume();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this, AlertDetail.class); 
		// The adapter's item id is the alert's rowid, which AlertDetail looks up.
		i.putExtra("id", id);
		this.startActivity(i);
		parent.clearFocus();
	}
}
