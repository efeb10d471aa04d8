/*
 * Shows the event's videos web page in the inherited web view, under an action bar titled Videos
 * with one sync button that reloads the page.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.mblv2011.R;

public class Videos extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        actionBar.setText("Videos");
        actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
        actionBar.setOnItemPressedListener(this);
        
        setTimedAction("Videos");
        webView.setBackgroundColor(0); // transparent
        
        // The page path includes the fm_shortcode string resource.
        webView.loadUrl("https://m.eventhost.example/"+getString(R.string.fm_shortcode)+"/videos/android");
    }

    @Override
    public void onItemPressed(ActionBar actionBar, int index) {
        // Any action bar index reloads the page; only the one sync button is added.
        webView.reload();        
    }
}
