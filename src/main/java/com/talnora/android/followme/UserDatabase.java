/*
 * Static helpers over a private per-app SQLite file holding the user's own data: saved schedule
 * items, exhibitor tags, usage statistics and session ratings. Every helper reaches the file
 * through getDatabase, which opens it once and keeps the handle in a static field. Most helpers
 * take a local rowid, look up that row's serverId in the event data through FMDatabase, then read
 * or write the user tables by that server id. Bookmark changes also append a row to userStatistics
 * through logAction. Timed actions keep their start times in a static map between timeAction and
 * stopTimingAction.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.HashMap;

public class UserDatabase {
    /**
     * One shared handle for the whole process once opened; nothing in this class closes it.
     */
    static SQLiteDatabase database;
    
    /**
     * The first call opens the file and creates any missing tables; later calls return the cached
     * handle and ignore ctx.
     */
    public static SQLiteDatabase getDatabase(Context ctx) {
        if (database == null) {
            database = ctx.openOrCreateDatabase("user.sqlite3", Context.MODE_PRIVATE, null);
            
            // CREATE TABLE IF NOT EXISTS keeps existing user data on every start; COLLATE NOCASE
            // makes text comparisons on these columns, including server id matches,
            // case-insensitive.
            database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleItems (rowid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT COLLATE NOCASE, location TEXT COLLATE NOCASE, color INTEGER, duration REAL, isFromServer INTEGER, date REAL, isExternal INTEGER, scheduleServerId TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
            database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorTags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, isExternal INTEGER, hasVisited INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
            database.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, action TEXT, serverId TEXT, subId TEXT, duration REAL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleRatings (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, scheduleId TEXT, rating INTEGER, uploaded INTEGER)");
        }
        
        return database;
    }
    
    /**
     * Copies the current title, date and duration from the event data into every saved schedule
     * item, matched on scheduleServerId. Personal events have none, and items whose event is no
     * longer in the data are left as they are.
     */
    public static void updateBookmarks(Context ctx) {
        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        Cursor c = db.rawQuery("SELECT rowid, scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL", null);
        while(c.moveToNext()) {
            // One event-data query per saved item, matching the server id read from column 1 of
            // the outer cursor.
            Cursor session = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] {c.getString(1)});
            if(session.moveToFirst()) {
                // Values are bound as strings; SQLite's REAL column affinity stores the numeric
                // date and duration text back as numbers.
                db.execSQL("UPDATE userScheduleItems SET name = ?, date = ?, duration = ? WHERE rowid = ?", new String[] {
                        session.getString(0),
                        Double.toString(session.getDouble(1)),
                        Double.toString(session.getDouble(2)),
                        c.getString(0)
                });
            }
            
            // Each inner cursor is closed inside the loop, so only one is open at a time.
            session.close();
        }
        c.close();
    }
    
    /**
     * Adds the event only when its allowAddToSchedule is 1; otherwise shows an explanatory dialog,
     * which needs a Context able to show dialogs, such as an Activity.
     */
    static void bookmark(final Context ctx, String scheduleId, String name, double date, double duration) {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.allowAddToSchedule FROM schedules WHERE schedules.serverId = ?", new String[] {scheduleId});
        // Precondition: scheduleId must match a row in schedules, since the first row is read
        // directly.
        c.moveToFirst();
        
        if(c.getInt(0) == 1) {
            c.close();
            
            // Each call inserts a new row with no duplicate check; toggleScheduleBookmark checks
            // the bookmark state first. Color is stored as 0x20C0, which is 8384.
            UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (scheduleServerId, name, date, duration, color) VALUES (?, ?, ?, ?, ?)",
                new String[] {
                        scheduleId,
                        name,
                        Double.toString(date),
                        Double.toString(duration),
                        Integer.toString(0x20C0)
            });
            UserDatabase.logAction(ctx, "Added Event to Schedule", scheduleId);
        } else {
            c.close();
            
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx)
            .setMessage("This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen.")
            .setTitle("Unable to add to your schedule")
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adb.show();
        }
    }
    
    static void removeScheduleBookmark(Context ctx, String scheduleId) {
        // Removes every row with this server id, so duplicate bookmarks go together.
        UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE scheduleServerId = ?", new String[] {scheduleId});
        UserDatabase.logAction(ctx, "Removed Event from Schedule", scheduleId);
    }
    
    /**
     * Takes the local schedules rowid, resolves its server id, title, date and duration, then
     * removes or adds the bookmark depending on its current state.
     */
    public static void toggleScheduleBookmark(Context ctx, long scheduleId) {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?", new String[] {Long.toString(scheduleId)});
        c.moveToFirst();
        
        if(isScheduleBookmarked(ctx, scheduleId)) {
            removeScheduleBookmark(ctx, c.getString(0));
        } else {
            bookmark(ctx, c.getString(0), c.getString(1), c.getDouble(2), c.getDouble(3));
        }
        c.close();
    }
    
    /**
     * True for one or more matching saved items; the rowid is resolved to its server id first.
     */
    public static boolean isScheduleBookmarked(Context ctx, long scheduleId) {
        Cursor serverId = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId FROM schedules WHERE schedules.rowid = ?", new String[] {Long.toString(scheduleId)});
        serverId.moveToFirst();
        
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ?", new String[] {serverId.getString(0)});
        int count = c.getCount();
        serverId.close();
        c.close();
        return (count > 0);
    }
    
    static void removeExhibitorBookmark(Context ctx, String exhibitorId) {
        UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userExhibitorTags WHERE exhibitorServerId = ?", new String[] {exhibitorId});
        UserDatabase.logAction(ctx, "Untagged Exhibitor", exhibitorId);
    }
    
    /**
     * The same rowid-to-serverId lookup as for schedule items, but tagging has no permission check
     * or dialog.
     */
    public static void toggleExhibitorBookmark(Context ctx, long exhibitorId) {
        if(isExhibitorBookmarked(ctx, exhibitorId)) {
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[] {Long.toString(exhibitorId)});
            c.moveToFirst();
            removeExhibitorBookmark(ctx, c.getString(0));
            c.close();
        } else {
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[] {Long.toString(exhibitorId)});
            c.moveToFirst();
            bookmarkExhibitor(ctx, c.getString(0));
            c.close();
        }
    }
    
    public static boolean isExhibitorBookmarked(Context ctx, long exhibitorId) {
        Cursor serverId = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[] {Long.toString(exhibitorId)});
        serverId.moveToFirst();
        
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ?", new String[] {serverId.getString(0)});
        int count = c.getCount();
        serverId.close();
        c.close();
        return (count > 0);
    }
    
    static void bookmarkExhibitor(Context ctx, String exhibitorId) {
        // New tags start as not visited.
        UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, hasVisited) VALUES (?, ?)",
                new String[] { exhibitorId, "0" });
        UserDatabase.logAction(ctx, "Tagged Exhibitor", exhibitorId);
    }
    
    /**
     * The shorter logAction overloads pass null for the missing id and subId and all end in the
     * four-argument version.
     */
    static void logAction(Context ctx, String action) {
        logAction(ctx, action, null);
    }
    
    static void logAction(Context ctx, String action, String id) {
        logAction(ctx, action, id, null);
    }
    
    static void logAction(Context ctx, String action, String id, String subId) {
        // date is Unix time in whole seconds, for example 12,345,678 ms / 1000 = 12,345; a
        // duration of -1 marks an entry that was not timed.
        UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?, ?, ?, ?, -1)", new String[] {
                Long.toString((new Date().getTime()/1000))
                ,action
                ,id
                ,subId
        });
    }
    
    /**
     * Start times in milliseconds keyed by action name only; created on the first timeAction call.
     */
    static HashMap<String, Long> sTimedActions;
    static void timeAction(Context ctx, String action) {
        timeAction(ctx, action, null);
    }
    static void timeAction(Context ctx, String action, String id) {
        timeAction(ctx, action, id, null);
    }
    static void timeAction(Context ctx, String action, String id, String subId) {
        if(sTimedActions == null) {
            sTimedActions = new HashMap<String, Long>();
        }
        
        // Starting the same action again overwrites its earlier start time.
        sTimedActions.put(action, new Date().getTime());
    }
    
    static void stopTimingAction(Context ctx, String action) {
        stopTimingAction(ctx, action, null);
    }
    static void stopTimingAction(Context ctx, String action, String id) {
        stopTimingAction(ctx, action, id, null);
    }
    /**
     * Must follow a timeAction call with the same action name. Example: start 5,000 ms and end
     * 7,250 ms give a duration of 2.25 s. The start entry stays in the map, so a second stop
     * measures from the same start.
     */
    static void stopTimingAction(Context ctx, String action, String id, String subId) {
        long startTime = sTimedActions.get(action);
        long endTime = new Date().getTime();
        
        double duration = (endTime - startTime) / (double)1000;
        
        UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)", new String[] {
                Long.toString((new Date().getTime()/1000))
                ,action
                ,id
                ,subId
                ,Double.toString(duration)
        });
    }
    
    /**
     * Maps a local schedules rowid to its serverId; the row must exist.
     */
    private static String getScheduleServerId(Context ctx, long id) {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM schedules WHERE rowid = ?", new String[] {Long.toString(id)});
        c.moveToFirst();
        String sid = c.getString(0);
        c.close();
        return sid;
    }
    
    /**
     * Returns -1 when no rating has been stored for the session.
     */
    static int getSessionRating(Context ctx, long id) {
        String sid = getScheduleServerId(ctx, id);
        
        int rating = -1;
        
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rating FROM userScheduleRatings WHERE scheduleId = ?", new String[] {sid});
        if(c.moveToFirst()) {
            rating = c.getInt(0);
        }
        c.close();
        
        return rating;
    }
    
    static void rateSession(Context ctx, long id, int rating) {
        String sid = getScheduleServerId(ctx, id);
        
        // Deleting before inserting keeps at most one rating per scheduleId; a new rating resets
        // uploaded to 0 and stamps the current time in seconds.
        UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleRatings WHERE scheduleId = ?", new String[] { sid });
        UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleRatings (date, scheduleId, rating, uploaded) values (?, ?, ?, 0)",
            new String[] {
                Long.toString((new Date().getTime()/1000)),
                sid,
                Integer.toString(rating)
        });
    }
}
