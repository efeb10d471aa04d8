/*
 * Shows one day of the user's schedule in a ScheduleView. A spinner lists one caption per show
 * day, starting from the earliest schedule date, and picking a day moves the view to that day. A
 * long-press on an item raises a context menu; the item's row id travels from
 * ScheduleView.ContextMenuInfo into contextMenuRowid and is then used to open or remove the item.
 * The options menu and the first action bar button both start EditEvent for the shown date.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.talnora.android.followme.mblv2011.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class MySchedule extends TimedActivity implements AdapterView.OnItemSelectedListener, ActionBar.ActionBarOnItemPressedListener {
	/**
	 * The ids count up from Menu.FIRST, so the options item and the two context items have
	 * distinct ids.
	 */
	private final int MENU_NEW_EVENT = Menu.FIRST;
	private final int MENU_VIEW_EVENT = Menu.FIRST + 1;
	private final int MENU_REMOVE_EVENT = Menu.FIRST + 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("My Schedule");

    	setContentView(R.layout.my_schedule);
        ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
        scheduleView.setCurrentDate(FMDatabase.getEffectiveDate(this));
        // Registering lets the showContextMenu call that ScheduleView makes on a long-press reach
        // onCreateContextMenu here.
        registerForContextMenu(scheduleView);
        Spinner daypicker = (Spinner) findViewById(R.id.daypicker);

	    JSONObject show = SyncEngine.getShowRecord(this);
    	// The logo is set only when the show record has the key and ImageCaching returns a bitmap;
    	// otherwise the layout's image view is left as it is.
    	if(show.has("sponsor_logo_url")){
	        Bitmap logo = ImageCaching.imageForURL(this, show.optString("sponsor_logo_url"), false);
	        if(logo!=null){
	            ImageView sponsorLogoView = (ImageView) findViewById(R.id.sponsor);
	            sponsorLogoView.setImageBitmap(logo);
	        }
    	}


		int numberOfDays = FMDatabase.getNumberOfDays(this);
    	String[] captions = new String[numberOfDays];
    	// Captions use the show time zone, one per day, as the full weekday name, a comma, then
    	// the short month and day. The calendar adds one day per caption, so month ends roll over.
    	GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));

    	cal.setTime(FMDatabase.getEarliestScheduleDate(this));
    	SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE',' MMM d");
    	dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
    	for (int i = 0; i < numberOfDays; i++) {
    		captions[i] = dayFormatter.format(cal.getTime());
    		cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
    	}

        ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
    	ab.setOnItemPressedListener(this);
        
    	ArrayAdapter<String> dates = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, captions);
    	dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	// The listener is attached before the adapter and selection, so onItemSelected also runs
    	// for the initial selection. That moves the view to the earliest date plus the selected
    	// whole days.
    	daypicker.setOnItemSelectedListener(this);
    	daypicker.setAdapter(dates);
    	// The index is the number of whole days between the current date and the first caption's
    	// day. Integer division truncates, so 216,000,000 ms (2.5 days) gives index 2.
    	daypicker.setSelection((int)((scheduleView.getCurrentDate().getTime() - FMDatabase.getEarliestScheduleDate(this).getTime()) / 24 / 60 / 60 / 1000));
    }
    
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
    	ScheduleView schedule = (ScheduleView) findViewById(R.id.schedule);
    	Date date = FMDatabase.getEarliestScheduleDate(this);
    	// ArrayAdapter ids equal positions, so id counts days from the earliest date. Because id
    	// is a long, the product is long arithmetic; for example, id 2 adds 172,800,000 ms.
    	Date currentDate = new Date(date.getTime() + id * 24 * 60 * 60 * 1000);
    	System.out.println("Setting schedule begin date as: " + currentDate.getTime() / 1000);
    	schedule.setCurrentDate(currentDate);
    }
    
    public void onNothingSelected(AdapterView<?> arg0) {
    }
    
	/**
	 * Dropping the cache on every focus change makes the view query the database again, so items
	 * added or changed in another activity show on return.
	 */
	public void onWindowFocusChanged(boolean hasFocus){
		ScheduleView schedule = (ScheduleView)findViewById(R.id.schedule);
		schedule.resetCache();
		schedule.invalidate();
		super.onWindowFocusChanged(hasFocus);
	}
    
    public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()) {
    	case MENU_NEW_EVENT:
    		createNewEvent();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, MENU_NEW_EVENT, Menu.NONE, R.string.new_event).setIcon(android.R.drawable.ic_menu_add);
    	return true;
    }
    
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	if(view.getId() == R.id.schedule) {
	    	menu.add(Menu.NONE, MENU_VIEW_EVENT, Menu.NONE, R.string.view_event);
	    	menu.add(Menu.NONE, MENU_REMOVE_EVENT, Menu.NONE, R.string.remove_from_schedule);
    		// The info comes from ScheduleView.getContextMenuInfo and carries the row id that its
    		// long-press handler stored. It is saved here because onContextItemSelected runs
    		// later, with only the MenuItem.
    		ScheduleView.ContextMenuInfo info = (ScheduleView.ContextMenuInfo)menuInfo;
    		contextMenuRowid = info.rowid;
    	} else {
    		super.onCreateContextMenu(menu, view, menuInfo);
    	}
    }
    
    public boolean onContextItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case MENU_VIEW_EVENT:
    		ScheduleView sv = (ScheduleView) findViewById(R.id.schedule);
    		sv.openEventWithRowid(contextMenuRowid);
    		break;
    	case MENU_REMOVE_EVENT:
    		// sv is the variable declared in the previous case, since both cases share the switch
    		// block's scope.
    		sv = (ScheduleView) findViewById(R.id.schedule);
    		sv.removeEventWithRowid(contextMenuRowid);
    	}
    	// Both handled items still reach the superclass call, and its result is returned.
    	return super.onContextItemSelected(item);
    }
   	
    /**
     * Row id of the schedule item the open context menu refers to, set by onCreateContextMenu.
     */
    long contextMenuRowid;
    
    public void createNewEvent() {
		Intent i = new Intent(this, EditEvent.class);
		// EditEvent receives the shown day's date in milliseconds under the "date" extra.
		i.putExtra("date", ((ScheduleView)findViewById(R.id.schedule)).getCurrentDate().getTime());
		startActivity(i);
    }

	public void onItemPressed(ActionBar actionBar, int itemPressed) {
		switch(itemPressed) {
		// Only action bar button index 0 is handled; other indexes do nothing.
		case 0:
			createNewEvent();
			break;
		}
	}
}
