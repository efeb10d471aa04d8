/*
 * Handles ACTION_SEARCH intents with one upper-cased substring query over exhibitors, scheduled
 * sessions and speakers, and shows the merged rows sorted by name. Each row carries three id
 * columns, and only the one for its source is nonzero. The adapter reads these columns to pick an
 * icon and stores the resulting ResultType in the row view's tag. onItemClick reads that tag to
 * choose which detail screen receives the row's _id. onNewIntent reruns the search, so a new query
 * reuses this activity.
 */
package com.talnora.android.followme;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FMSearchableActivity extends ListActivity implements AdapterView.OnItemClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results);
		handleIntent(getIntent());
		getListView().setOnItemClickListener(this);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// Updating the stored intent keeps getIntent in step with the latest query.
		setIntent(intent);
		handleIntent(intent);
	}
	private enum ResultType {
		unknown,exhibitor,schedule,speaker
	}
	private void handleIntent(Intent intent) {
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			query = query.toUpperCase();
			// Both the term and the searched columns are upper-cased, and the % wildcards let the
			// term match anywhere, so "expo" finds "Big Expo Hall".
			String pattern = "%" + query + "%";
			SQLiteDatabase db = FMDatabase.getDatabase(this);
			// Every branch keeps the same column order: 0 _id, 1 exhibitorId, 2 scheduleId, 3
			// speakerId, 4 name, 5 description, 6 date. getView reads these by index. One pattern
			// binds all six placeholders. Session hits key on schedules.rowid, so a session
			// scheduled twice yields two rows.
			Cursor results = db.rawQuery("SELECT DISTINCT rowid as _id, " +
					"rowid as exhibitorId, 0 as scheduleId, 0 as speakerId, " +
					"name as name, substr(description,0,30) || '...' as description, " +
					"0 as date " +
					"FROM exhibitors WHERE upper(name) LIKE ? " +
					"OR upper(description) LIKE ? " +
					"UNION ALL " +
					"SELECT DISTINCT schedules.rowid as _id, 0 as exhibitorId, " +
					"schedules.rowid as scheduleId, 0 as speakerId, " +
					"sessions.title as name, '' as description, schedules.date as date " +
					"FROM schedules " +
					"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
					"WHERE upper(sessions.title) LIKE ? " +
					"OR upper(sessions.description) LIKE ? " +
					"UNION ALL " +
					"SELECT DISTINCT rowid as _id, 0 as exhibitorId, " +
					"0 as scheduleId, rowid as speakerId, " +
					"name as name, bio as description, 0 as date " +
					"FROM speakers " +
					"WHERE upper(name) LIKE ? " +
					"OR upper(bio) LIKE ? " +
					"ORDER BY name",
					new String[]{pattern, pattern, pattern, pattern, pattern, pattern});
			ListAdapter adapter = new SearchResultsAdapter(this, 
					R.layout.search_result_item, results, 
					new String[]{"name", "description"}, 
					new int[]{android.R.id.text1, android.R.id.text2});
			setListAdapter(adapter);
		}
	}
	/**
	 * A non-static inner class, so getView can pass the enclosing activity to
	 * FMDatabase.getTimeZone.
	 */
	public class SearchResultsAdapter extends SimpleCursorAdapter {
		public SearchResultsAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}
		@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = super.getView(position, convertView, parent);
    		ImageView imageView = (ImageView)view.findViewById(R.id.image);
    		ResultType resultType = ResultType.unknown;
    		// The first nonzero id column, tested in this order, decides the type. A row with none
    		// stays unknown and opens nothing.
    		if(getCursor().getInt(1) > 0) {
    			resultType = ResultType.exhibitor;
    			imageView.setImageDrawable(
    					getResources().getDrawable(R.drawable.exhibitor));
    		} else if(getCursor().getInt(2) > 0) {
    			resultType = ResultType.schedule;
    			imageView.setImageDrawable(
    					getResources().getDrawable(R.drawable.events));
    			// Schedule rows have an empty description, so it is replaced by the session time
    			// in the show's zone, such as "June 3 at 2:30 PM". The date column holds seconds,
    			// so it is multiplied by 1000.
    			TextView descriptionTextView = 
    				(TextView) view.findViewById(android.R.id.text2);
    			SimpleDateFormat formatter = 
    				new SimpleDateFormat("MMMM d 'at' h:mm a");
    	        formatter.setTimeZone(FMDatabase.getTimeZone(
    	        		FMSearchableActivity.this));
    			descriptionTextView.setText(formatter.format(new Date(getCursor()
    					.getLong(6)*1000)));
    		} else if(getCursor().getInt(3) > 0) {
    			resultType = ResultType.speaker;
    			imageView.setImageDrawable(
    					getResources().getDrawable(R.drawable.speakers));
    		}
    		// R.id.description serves only as the tag key that onItemClick reads back.
    		view.setTag(R.id.description, resultType);
    		return view;
    	}		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the row's _id, meaning the exhibitor, schedule or speaker rowid, matching what
		// each detail screen expects.
		ResultType type = (ResultType) view.getTag(R.id.description);
		switch(type) {
		case exhibitor:
			Intent i = new Intent(this, ExhibitorDetailHTML.class);
			i.putExtra("id", id);
			startActivity(i);
			break;
		case schedule:
			Intent j = new Intent(this, EventDetail.class);
			j.putExtra("id", id);
			startActivity(j);
			break;
		case speaker:
			Intent k = new Intent(this, SpeakerDetailHTML.class);
			k.putExtra("id", id);
			startActivity(k);
			break;
		default: break;
		}
	}
}
