/*
 * Shows the conference schedule as an expandable list with one group per calendar day, from the
 * earliest to the latest schedule date, in the conference time zone. Each group's children are
 * that day's schedule rows, leaving out sessions tied to an exhibitor. getGroupCursor loads a
 * day's rows on first request and caches them in eventsByGroup, and onDestroy closes them. The
 * activity is its own adapter. Tapping a child opens EventDetail with the schedule rowid that
 * getChildId supplies. Schedule dates are stored in seconds, so they are multiplied by 1000 for
 * Date and divided by 1000 for queries.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class Events extends TimedExpandableListActivity implements ExpandableListView.OnChildClickListener, ExpandableListAdapter {
    /**
     * Midnight of the earliest scheduled day, in the conference time zone; every group's day
     * window is counted forward from it.
     */
    private Date startDate;
    /**
     * Group count, and also the length of eventsByGroup, so group positions index that array
     * directly.
     */
    private int numberOfDays;
    /**
     * Per-day cursors indexed by group position; a slot stays null until that day is first asked
     * for.
     */
    private Cursor[] eventsByGroup;
    private java.text.SimpleDateFormat dateFormatter;
    private java.text.SimpleDateFormat timeFormatter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTimedAction("Events");
        
        SQLiteDatabase db = FMDatabase.getDatabase(getApplicationContext());
        // The smallest and largest start times over all schedules give the span of days to show.
        Cursor dates = db.query("schedules", new String[] {"min(date)", "max(date)"}, 
                null, null, null, null, null);
        dates.moveToFirst();
        // Stored times are seconds since the epoch, so they are scaled to milliseconds for Date.
        startDate = new Date((long)(dates.getDouble(0) * 1000));
        Date endDate = new Date((long)(dates.getDouble(1) * 1000));
        dates.close();
        
        // Moving the start back to the start of its hour zero in the conference zone makes each
        // group cover one whole day there.
        GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(this));
        calendar.setTime(startDate);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.SECOND, 0);
        startDate = calendar.getTime();

        // get the difference in days
        long diff = endDate.getTime() - startDate.getTime();
        // Milliseconds are converted to fractional days and rounded up. Example: an end time 1.5
        // days after start-of-day gives 129600000 ms, which is 1.5 days and ceils to 2 groups; a
        // difference of zero gives zero groups.
        numberOfDays = (int) Math.ceil((((diff / 24D) / 60D) / 60D) / 1000D);
        
        eventsByGroup = new Cursor[numberOfDays];

        // Headers read like a weekday name followed by month and day, and child rows show month,
        // day and clock time. Both formatters use the conference zone so that shown times agree
        // with the day windows.
        dateFormatter = new java.text.SimpleDateFormat("EEEE, MMMM d");
        dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        timeFormatter = new java.text.SimpleDateFormat("MMMM d 'at' h:mm a");
        timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        setContentView(R.layout.events_list);

        setListAdapter(this);
        getExpandableListView().setOnChildClickListener(this);
    }
    
    /**
     * The day cursors are cached for the life of the screen and closed with it.
     */
    @Override
    protected void onDestroy() {
        // Slots for days that were never expanded are still null, hence the check.
        for (Cursor c : eventsByGroup) {
            if (c != null)
                c.close();
        }
        super.onDestroy();
    }

    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The id the list passes in is the schedule rowid from getChildId, so EventDetail receives
        // a schedule row, not a session row.
        Intent i = new Intent(this, EventDetail.class);
        i.putExtra("id", id);
        startActivity(i);
        return true;        
    }

	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Column 1 of a day cursor is the session title.
	 */
	public Object getChild(int groupPosition, int childPosition) {
        // get the session title
        Cursor c = getGroupCursor(groupPosition);
        c.moveToPosition(childPosition);
        return c.getString(1);
	}

	/**
	 * Column 0 is schedules.rowid; hasStableIds returning true relies on these ids staying fixed.
	 */
	public long getChildId(int groupPosition, int childPosition) {
        // get the schedule row id
	    Cursor c = getGroupCursor(groupPosition);
	    c.moveToPosition(childPosition);
	    return c.getLong(0);
	}

	public int getChildrenCount(int groupPosition) {
	    return getGroupCursor(groupPosition).getCount();
	}

	/**
	 * convertView is not reused; a fresh row is inflated on every call. Column 2 holds the start
	 * time in seconds.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
        Cursor c = getGroupCursor(groupPosition);
        c.moveToPosition(childPosition);
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.events_list_event, null);
        TextView title = (TextView)row.findViewById(R.id.title);
        title.setText(c.getString(1));
        TextView date = (TextView)row.findViewById(R.id.date);
        Date d = new Date((long)(c.getDouble(2) * 1000));
        date.setText(timeFormatter.format(d));
        return row;
	}

	/**
	 * The group id goes in the upper 32 bits and the child id in the lower. Example: group 3 with
	 * rowid 57 gives (3 << 32) | 57. Child ids must fit in 32 bits for the pairs to stay distinct.
	 */
	public long getCombinedChildId(long groupId, long childId) {
		return (groupId << 32) | childId;
	}

	public long getCombinedGroupId(long groupId) {
		return (groupId << 32) ;
	}

	/**
	 * The header text is startDate plus groupPosition days, formatted with dateFormatter.
	 */
	public Object getGroup(int groupPosition) {
        // return date as string
	    GregorianCalendar calendar = new GregorianCalendar();
	    calendar.setTime(startDate);
	    calendar.add(GregorianCalendar.DAY_OF_MONTH, groupPosition);
	    String formatted = dateFormatter.format(calendar.getTime());
	    return formatted;
	}

	public int getGroupCount() {
		return numberOfDays;
	}

	/**
	 * The group position doubles as the id, and getCombinedGroupId shifts it into the upper half.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
        // inflate the date header row and return it
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.events_list_date, null);
        TextView caption = (TextView)row.findViewById(R.id.caption);
        caption.setText((String)getGroup(groupPosition));
        return row;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * This returns false even when there are zero days.
	 */
	public boolean isEmpty() {
		return false;
	}

	public void onGroupCollapsed(int groupPosition) {
		return;		
	}

	public void onGroupExpanded(int groupPosition) {
		return;		
	}

	/**
	 * Observers are not stored, so the list gets no change notifications; the data is fixed for
	 * the life of the screen.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
	    return;
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
	    return;
	}

	/**
	 * The window is [startDate + n days, startDate + n + 1 days), given as seconds to match
	 * schedules.date. Example: n = 1 selects rows from the second day's midnight up to, but not
	 * including, the third day's midnight. The rows are ordered by start time, so the child
	 * position follows the clock, and the column order 0 rowid, 1 title, 2 date is what the
	 * getters read.
	 */
	private Cursor getGroupCursor(int groupPosition) {
	    if(eventsByGroup[groupPosition] == null) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(startDate);
            calendar.add(GregorianCalendar.DAY_OF_MONTH, groupPosition);
            long thisDayStart = calendar.getTimeInMillis();
            calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
            long thisDayEnd = calendar.getTimeInMillis();	        
	        SQLiteDatabase db = FMDatabase.getDatabase(getApplicationContext());
            eventsByGroup[groupPosition] = db.rawQuery("SELECT " +
                    "schedules.rowid, " +
                    "sessions.title, " +
                    "schedules.date, " +
                    "schedules.duration, " +
                    "schedules.locationDescription, " +
                    "sessions.title " +
                    "FROM schedules " +
                    "INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                    "WHERE schedules.date >= ? AND schedules.date < ? AND sessions.exhibitorId IS NULL " +
                    "ORDER BY schedules.date", new String[] {
	                        Long.toString(thisDayStart / 1000),
	                        Long.toString(thisDayEnd / 1000)	            
	            });    
                
	    }
	    return eventsByGroup[groupPosition];
	}
}
