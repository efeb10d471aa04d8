/*
 * Times each visit to an expandable-list activity through UserDatabase, starting on resume and
 * stopping on pause. The action must be set before the first onResume for that visit to be timed.
 * Changing the action or the id while resumed makes the stop differ from the start.
 */
package com.talnora.android.followme;

import android.app.ExpandableListActivity;

/**
 * An ExpandableListActivity whose visits are timed: while it is in front, its action (and id) is
 * timed through UserDatabase, so each visit leaves a userStatistics row with its duration.
 */
public class TimedExpandableListActivity extends ExpandableListActivity {
	private String timedAction;
	private String timedId;

	public void setTimedAction(String action) {
		timedAction = action;
	}

	public void setTimedId(String id) {
		timedId = id;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (timedAction != null)
			UserDatabase.timeAction(this, timedAction, timedId);
	}

	@Override
	protected void onPause() {
		// Timing stops before super.onPause, mirroring onResume, which starts it after
		// super.onResume.
		if (timedAction != null)
			UserDatabase.stopTimingAction(this, timedAction, timedId);
		super.onPause();
	}
}
