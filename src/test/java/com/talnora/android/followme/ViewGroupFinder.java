/*
 * Walks an activity's view tree depth first from the window's decor view and returns the first
 * Button whose caption equals the given text, or null when none matches.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** Test helper: finds a button by its caption. */
class ViewGroupFinder {
	static Button button(Activity screen, String text) {
		return find(screen.getWindow().getDecorView(), text);
	}

	private static Button find(View v, String text) {
		// contentEquals compares the characters of any CharSequence, so a styled caption still
		// matches a plain String.
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Children are searched in index order, so the first match in that order wins.
				Button b = find(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}
}
