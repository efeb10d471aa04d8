/*
 * Shows one conference alert, chosen by the row id passed in the intent's id extra, with its
 * title, send time and description, and records the view under the alert's server id for timing.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlertDetail extends TimedActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
        
        SQLiteDatabase db = FMDatabase.getDatabase(this.getApplicationContext());
        Cursor alert = db.query("conferenceAlerts", new String [] { "status", "description", "date", "serverId" }, "rowid=?", new String [] { Long.toString(extras.getLong("id")) }, null, null, null);
        
        // The id extra is expected to name an existing row, since the first row is read directly.
        alert.moveToFirst();
        
        setTimedAction("Alert Detail");
        setTimedId(alert.getString(3));
        
        this.setContentView(R.layout.alert_detail);
        
        TextView titleView = (TextView)this.findViewById(R.id.title);
        titleView.setText(alert.getString(0));

        TextView dateView = (TextView)this.findViewById(R.id.date);
        SimpleDateFormat format = new SimpleDateFormat("'Sent at' EEEE MMM d 'at' h:mm a");
        format.setTimeZone(FMDatabase.getTimeZone(this));
        // Dates are stored in seconds, so they are multiplied to milliseconds and formatted in the
        // show's time zone.
        dateView.setText(format.format(new Date(alert.getLong(2) * 1000)));
        
        TextView descriptionView = (TextView)this.findViewById(R.id.description);
        // Windows line breaks become single newlines for the text view.
        descriptionView.setText(alert.getString(1).replaceAll("\r\n", "\n"));
        
        alert.close();
	}
}
