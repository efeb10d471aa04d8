/*
 * Holds one shared handle to the show's SQLite file, named from the fm_abbreviation string
 * resource, and derives show dates from it. Date columns hold seconds since the epoch as doubles
 * and are scaled to millisecond Dates. Day boundaries use the localTimezone stored in the shows
 * table, not the device's zone. getNumberOfDays combines getShowEndDate, the latest schedule and
 * getEarliestScheduleDate to count the days a schedule spans. resetDatabase drops the cached
 * handle so the next getDatabase reopens the file.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.mblv2011.R;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FMDatabase {
    /**
     * Shared by every caller; null before the first successful open and after resetDatabase.
     */
    private static SQLiteDatabase mDB;
    public static File getDatabasePath(Context ctx) {
        File file = ctx.getDatabasePath(ctx.getString(R.string.fm_abbreviation)+"_db.sqlite3");
        return file;
    }
    public static SQLiteDatabase getDatabase(Context ctx) {
    	if(mDB == null) {
    		File f = getDatabasePath(ctx);
    		// A missing file returns null without caching anything, so a later call can open the
    		// file once it exists.
    		if(f.exists()==false) {
    			return null;
    		}
    		mDB = SQLiteDatabase.openOrCreateDatabase(f, null);
    	}
    	return mDB;
    }
    public static void resetDatabase() {
    	if(mDB != null) {
    		mDB.close();
    		mDB = null;
    	}
    }
    public static Date getShowStartDate(Context ctx) {
    	SQLiteDatabase db = getDatabase(ctx);
    	Cursor c = db.rawQuery("SELECT startDate FROM shows", null);
    	c.moveToFirst();
    	// The cast drops fractional seconds before the value is scaled to milliseconds.
    	Date result = new Date((long)c.getDouble(0) * 1000L);
    	c.close();
    	return result;
    }
    
    public static Date getEarliestScheduleDate(Context ctx) {  	
    	SQLiteDatabase db = getDatabase(ctx);
    	Date startDate = getShowStartDate(ctx);
    
	    Cursor c = db.rawQuery("SELECT date FROM schedules ORDER BY date ASC LIMIT 0,1", null);
	    if (c.moveToFirst() == false) {
	    	c.close();
	    	return startDate;
	    }
	    Date earliestSchedule = new Date((long)c.getDouble(0) * 1000L);
	    
    	c.close();
    	
    	// Takes whichever comes first, the earliest schedule or the show start.
    	long startTime = (earliestSchedule.getTime() < startDate.getTime()) ? 
    			earliestSchedule.getTime() : startDate.getTime();
    	
    	// Start one day before the earlier of the two dates, floored to midnight.
    	return floorDateToDay(ctx, new Date(startTime - (24*3600*1000)));
    }
    
    /**
     * Returns midnight, in the show's time zone, of the day containing d.
     */
    public static Date floorDateToDay(Context ctx, Date d) {
    	GregorianCalendar start = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
    	start.setTime(d);
    	start.set(GregorianCalendar.HOUR_OF_DAY, 0);
    	start.set(GregorianCalendar.MINUTE, 0);
    	start.set(GregorianCalendar.SECOND, 0);
    	start.set(GregorianCalendar.MILLISECOND, 0);
    	return start.getTime();   	
    }
    
    /**
     * Before the show this returns the show start. During the show it returns midnight of today.
     * After the show end it returns the show start again.
     */
    public static Date getEffectiveDate(Context ctx) {
    	Date now = new Date();
    	Date showStart = getShowStartDate(ctx);

    	// If it's before showStart, return showStart.
    	if (now.getTime() < showStart.getTime()) {
    		return showStart;
    	}

    	// Return today if it's still before midnight on the last day.
    	Date showEnd = getShowEndDate(ctx);
    	if (showEnd.getTime() > now.getTime()) {
    		return floorDateToDay(ctx, now);
    	}

    	return showStart;
    }
    
	public static int getNumberOfDays(Context ctx) {    	
    	SQLiteDatabase db = getDatabase(ctx);
    	Date lastScheduleDate;
	    // The latest schedule is pushed to the last millisecond of its day. With no schedules the
	    // show start is used instead.
	    Cursor c = db.rawQuery("SELECT date FROM schedules ORDER BY date DESC LIMIT 0,1", null);
	    if(c.moveToFirst()) {
	    	 lastScheduleDate = new Date((long)c.getDouble(0) * 1000L);
		    	GregorianCalendar end = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
		    	end.setTime(lastScheduleDate);
		    	end.set(GregorianCalendar.HOUR_OF_DAY, 23);
		    	end.set(GregorianCalendar.MINUTE, 59);
		    	end.set(GregorianCalendar.SECOND, 59);
		    	end.set(GregorianCalendar.MILLISECOND, 999);
		    	c.close();
		    	lastScheduleDate = end.getTime();
    	} else {
    		c.close();
    		lastScheduleDate = getShowStartDate(ctx);
    	}
    	
    	
    	// Now get total milliseconds
    	// Find the larger of the end show date and the last schedule.
    	// Add an extra day.
    	// Subtract the earliest date.
    	Date longerOfTwo = new Date(
    			Math.max(
    					getShowEndDate(ctx).getTime(),
    					lastScheduleDate.getTime()));
    	
    	// Take a show starting on day D1 and ending on day D3. Earliest is D0 00:00 and the later
    	// end is D3 23:59:59.999. Adding a day gives five days less one millisecond.
    	long totalMillis = longerOfTwo.getTime() + (24L*3600L*1000L) - getEarliestScheduleDate(ctx).getTime();

    	// Ceiling division by the day length rounds those five days less one millisecond up to 5,
    	// covering D0 to D4.
    	return (int)((totalMillis + ((24*3600*1000)-1))/(24*3600*1000));
    }
    public static Date getShowEndDate(Context ctx) {
    	SQLiteDatabase db = getDatabase(ctx);
	    Cursor c = db.rawQuery("SELECT endDate FROM shows", null);
	    c.moveToFirst();
	    Date d = new Date((long)c.getDouble(0) * 1000L);
    	// The end is moved to 23:59:59.999 of its day in the show zone, so the whole last day
    	// counts as inside the show.
    	GregorianCalendar end = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
    	end.setTime(d);
    	end.set(GregorianCalendar.HOUR_OF_DAY, 23);
    	end.set(GregorianCalendar.MINUTE, 59);
    	end.set(GregorianCalendar.SECOND, 59);
    	end.set(GregorianCalendar.MILLISECOND, 999);
    	c.close();
	    return end.getTime();
    }
    public static TimeZone getTimeZone(Context ctx) {
    	SQLiteDatabase db = getDatabase(ctx);
	    Cursor c = db.rawQuery("SELECT localTimezone FROM shows", null);
	    c.moveToFirst();
	    // An id that TimeZone does not recognise gives GMT.
	    TimeZone tz = TimeZone.getTimeZone(c.getString(0));
	    c.close();
	    return tz;
    }
    
    /**
     * Opening succeeds on any existing file, so this probes for the ConferenceAlerts table. Any
     * exception, including one from a null handle when the file is missing, gives false.
     */
    public static boolean isValidDatabase(Context ctx) {
		try {
    	SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.rawQuery("SELECT * FROM ConferenceAlerts", null);
		c.close();
		return true;
		} catch (Exception sle) {
			return false;
		}
    }

}
