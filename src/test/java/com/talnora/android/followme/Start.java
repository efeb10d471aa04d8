/*
 * Builds LaunchScreen through its full lifecycle, then runs the main looper twenty times with
 * short sleeps, about two seconds, so posted and background work can land. If the screen started
 * any activity, Main is built fresh in its place, without that intent's extras. It then prints the
 * screen's class, the latest dialog's title and message if it is still showing, and each
 * navigation grid caption.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): opens the launcher activity, LaunchScreen, as Android does, and prints what
 * the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		// Sleeping between idles gives other threads time to post their results before the next
		// idle runs them.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// getNextStartedActivity removes the recorded intent, and any started activity, not only
		// Main, leads to building Main.
		Activity shown = shadowOf(screen).getNextStartedActivity() != null
				? Robolectric.buildActivity(Main.class).setup().get() : screen;
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			System.out.println("  " + shadowOf(dialog).getMessage());
		}
		GridView grid = (GridView) shown.findViewById(com.talnora.android.followme.mblv2011.R.id.navigation);
		// A screen without the navigation grid gives null and ends the loop at once; each cell is
		// inflated afresh with no recycled view.
		for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++)
			System.out.println("Item: " + ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(com.talnora.android.followme.mblv2011.R.id.caption)).getText());
	}
}
