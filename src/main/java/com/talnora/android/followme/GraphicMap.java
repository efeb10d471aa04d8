/*
 * Shows the background image of one place, taken from the "id" extra, in a zoomable WebView, using
 * the cached local copy when one exists and titling the action bar with the place name if set.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talnora.android.followme.mblv2011.R;

public class GraphicMap extends TimedActivity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setText("Map");
        
        Bundle extras = getIntent().getExtras();
        // Expects the row to exist; column 0 is the image URL, 1 the name, 2 the serverId.
        Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT backgroundImage, name, serverId FROM places WHERE rowid = ?", new String[] {Long.toString(extras.getLong("id"))});
        c.moveToFirst();
        setTimedAction("Graphic Map");
        setTimedId(c.getString(2));
        String url = c.getString(0);
        String localUrl = ImageCaching.localPathForURL(this, url, false);
        // With no cached copy, the remote URL is loaded as stored.
        if( localUrl != null ) {
            url = "file://" + localUrl;
        }
        
        WebView wv = (WebView)findViewById(R.id.webview);
        WebSettings s = wv.getSettings();
        s.setBuiltInZoomControls(true);
        s.setAllowFileAccess(true);
        
        s.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        
        s.setSupportZoom(true);
        wv.loadUrl(url);
        if( !c.isNull(1) ) {
            actionBar.setText(c.getString(1));
        }
        c.close();
    }
}
