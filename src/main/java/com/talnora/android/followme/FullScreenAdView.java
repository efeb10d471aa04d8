/*
 * Shows an ad's landing-page image stretched across the screen and turns taps into actions defined
 * by the ad's rectangles. onCreate loads the ad named by the "ad" extra and its cached image.
 * onTouch maps the touch into a 320-unit-wide space and finds the first rectangle that contains
 * it. By the action's prefix it opens the ad's exhibitor, launches a tel/http/https URI, or does
 * nothing for a coupon. Booth and link actions are logged with the ad's serverId.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talnora.android.followme.mblv2011.R;

public class FullScreenAdView extends Activity implements View.OnTouchListener {

	/**
	 * Set in onCreate before the touch listener is attached, so onTouch can rely on it.
	 */
	AdEngine.Ad ad;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//map the touch into ad coordinates (320 units wide)
		float x = event.getX()/((float)v.getWidth()/320);
		float y = event.getY()/((float)v.getWidth()/320); //both axes are scaled by the width
		AdEngine.AdRect rects[] = AdEngine.getAdRects(this, ad);
		// The comparisons are strict, so touches exactly on a rectangle's edge miss it.
		for (AdEngine.AdRect rect : rects) {
			//figure out if touch is inside a collision box
			if (x > rect.x && x < rect.x + rect.width && y > rect.y && y < rect.y + rect.height) {	
				//the action prefix selects what the region does
				String type = rect.action.split(":")[0];
				if (type.equals("booth")) {
					//get rowid of ad's booth for booth display
					Cursor boothCursor = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[]{ad.exhibitorId});
					boothCursor.moveToFirst();
					Intent boothIntent = new Intent(this, ExhibitorDetail.class);
					boothIntent.putExtra("id", boothCursor.getLong(0));
					boothCursor.close();
					startActivity(boothIntent);
					UserDatabase.logAction(this, "Ad Booth Opened", ad.serverId);
				} else if (type.equals("tel") || type.equals("http") || type.equals("https")) {
					Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rect.action));
					UserDatabase.logAction(this, "Ad Link Clicked", ad.serverId);
					startActivity(browseIntent); //will browse web page or call phone # as appropriate
				} else if (type.equals("coupon")) {
					//coupon regions have no action
				}
				// Only the first matching rectangle is acted on, even where rectangles overlap.
				break;
			}
		}

		// Returning false leaves the event unconsumed, and the action runs on whatever event
		// reaches this listener.
		return false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ad = AdEngine.load(this, getIntent().getExtras().getLong("ad"));
		Bitmap image = ImageCaching.imageForURL(this, ad.landingPageURL, true);

		setContentView(R.layout.landing_page);
		ImageView iv = (ImageView)findViewById(R.id.image);
		iv.setOnTouchListener(this);
		// FIT_XY stretches the image to fill the view on both axes.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageBitmap(image);

		super.onCreate(savedInstanceState);
	}

}
