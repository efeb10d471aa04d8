/*
 * Builds navigation buttons from an array of string resource ids. Each row shows the id's string
 * passed through SyncEngine.localizeString, plus an icon picked by matching the id against a fixed
 * set of section strings.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

public class NavigationAdapter extends ArrayAdapter<Integer> {
	public NavigationAdapter(Context ctx, Integer[] values){
		// The resource argument is a view id, but the getView below inflates its own layout and
		// does not use it.
		super(ctx, R.id.caption, values);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new button is inflated on every call; convertView is not reused.
        View button = li.inflate(R.layout.navigation_button, null);
        TextView caption = (TextView) button.findViewById(R.id.caption);
        // The item itself is the string resource id, so it is both the caption source and the key
        // for the icon switch below.
        caption.setText(SyncEngine.localizeString(getContext(), getContext().getString(getItem(position))));
        ImageView img = (ImageView) button.findViewById(R.id.image);
        // Ids not listed here keep whatever image the navigation_button layout sets.
        switch(getItem(position)) {
		case R.string.alerts:
			img.setImageResource(R.drawable.alerts);
	        break;
		case R.string.schedule:
			img.setImageResource(R.drawable.schedule);
			break;
		case R.string.maps:
			img.setImageResource(R.drawable.maps);
			break;
		case R.string.exhibitors:
			img.setImageResource(R.drawable.attendees);
			break;
		case R.string.localbusinesses:
			img.setImageResource(R.drawable.highrise);
        	break;
		case R.string.events:
			img.setImageResource(R.drawable.events);
			break;
		case R.string.videos:
			img.setImageResource(R.drawable.videos);
			break;
		case R.string.twitter:
			img.setImageResource(R.drawable.twitter);
			break;
		case R.string.speakers:
			img.setImageResource(R.drawable.speakers);
			break;
		case R.string.photos:
			img.setImageResource(R.drawable.images);
			break;
		case R.string.show_documents:
			img.setImageResource(R.drawable.show_docs);
			break;
		case R.string.show_dailies:
			img.setImageResource(R.drawable.show_dailies);
			break;
        }
        return button;
	}
}
