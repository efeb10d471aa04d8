/*
 * Shows the photo gallery page, whose path is built from the fm_shortcode string, in the inherited
 * web view with a transparent background. Any press on the action bar reloads the page.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.mblv2011.R;

public class Photos extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		actionBar.setText("Photo Gallery");
		actionBar.setOnItemPressedListener(this);
		actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		setTimedAction("Photos");
		webView.setBackgroundColor(0);
		webView.loadUrl("http://m.eventguide.example/" + getString(R.string.fm_shortcode) + "/pictures/android");
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int itemPressed) {
	   	webView.reload();
	}

}
