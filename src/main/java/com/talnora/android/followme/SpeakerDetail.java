/*
 * Shows one speaker, whose rowid comes from the "id" intent extra: name, title, company and a
 * scrollable, linkified bio. The picture value and the image view are passed to ImageReceiver. The
 * speaker's serverId is recorded as the timed id alongside the "Speaker Detail" timed action.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

public class SpeakerDetail extends TimedActivity implements AdapterView.OnItemClickListener {
    
    long speakerId;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	final Bundle extras = getIntent().getExtras();
        SQLiteDatabase db = FMDatabase.getDatabase(getApplicationContext());
        // getLong returns 0 when the extra is absent, and no speaker row would then match the
        // query.
        speakerId = extras.getLong("id");
        // Column order matters below: 0 name, 1 title, 2 company, 3 bio, 5 serverId, 6 picture.
        Cursor speaker = db.rawQuery("SELECT speakers.name, speakers.title, speakers.company, speakers.bio, speakers.rowid, speakers.serverId, speakers.picture FROM speakers WHERE speakers.rowid=?", new String[]{Long.toString(speakerId)});
        setContentView(R.layout.speaker_detail);

        // Every getString below reads this first row, so a speaker with the requested rowid must
        // exist.
        speaker.moveToFirst();
        setTimedAction("Speaker Detail");
        setTimedId(speaker.getString(5));
        TextView nameView = (TextView) findViewById(R.id.name2);
        nameView.setText(speaker.getString(0));
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(speaker.getString(1));
        TextView companyView = (TextView) findViewById(R.id.company);
        companyView.setText(speaker.getString(2));
        TextView bioView = (TextView) findViewById(R.id.bio);
        bioView.setText(speaker.getString(3));
        // ScrollingMovementMethod lets a long bio scroll inside its TextView, and turning off
        // click and long-click keeps it from acting as a button.
        bioView.setMovementMethod(new ScrollingMovementMethod());
        bioView.setClickable(false);
        bioView.setLongClickable(false);
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // bio into links.
        Linkify.addLinks(bioView, Linkify.ALL);
        
        ImageView iv;
        iv = (ImageView) findViewById(R.id.image);
        new ImageReceiver(this, speaker.getString(6), iv);
        // The cursor is closed only after every column, including the picture value, has been
        // read.
        speaker.close();
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

}
