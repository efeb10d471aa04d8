/*
 * Shows the event's tweets page in the inherited web view and times the visit under "Twitter". The
 * refresh item in the options menu and the one right action-bar button both reload the page.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.talnora.android.followme.mblv2011.R;

public class Twitter extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	private final int MENU_REFRESH = Menu.FIRST;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    actionBar.setText("Twitter");
	    actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
	    actionBar.setOnItemPressedListener(this);
	    setTimedAction("Twitter");
	    webView.setBackgroundColor(0);    
	    webView.loadUrl("https://m.eventapp.example/" + getString(R.string.fm_shortcode) + "/tweets/android");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, MENU_REFRESH, 0, getString(R.string.refresh)).setIcon(R.drawable.ic_menu_refresh);
	    return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case MENU_REFRESH:
	        webView.reload();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	/**
	 * The index is not checked because only one right button is added.
	 */
	public void onItemPressed(ActionBar actionBar, final int index) {
		webView.reload();
	}
}
