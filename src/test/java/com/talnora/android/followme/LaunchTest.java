/*
 * Drives LaunchScreen through its start-up paths: a locked build, a first launch that syncs and
 * opens Main, a progress dialog asked for after the sync has ended, a launch with no network, and
 * a server reporting a newer version. Each test builds the activity and runs the main looper until
 * a dialog or a started activity appears. It then checks the dialog's title, the stored state or
 * the next activity.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTest {
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void lockedBuildAsksForCodeRefusesItAndCancelCloses() throws Exception {
		// Clearing the preferences removes the unlock that resetApp recorded, so the unlock dialog
		// appears.
		app.getSharedPreferences(LaunchScreen.class.getName(), 0).edit().clear().commit();
		LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		AlertDialog unlock = dialog();
		assertEquals("Unlock", shadowOf(unlock).getTitle());
		((TextView) unlock.findViewById(R.id.unlock_code)).setText("1234");
		unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A refused code brings up a new unlock dialog rather than the first one again, and no
		// unlock is stored.
		AlertDialog again = dialog();
		assertNotSame(unlock, again);
		assertEquals("Unlock", shadowOf(again).getTitle());
		assertFalse(screen.getPreferences(0).contains("unlocked"));
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void firstLaunchDownloadsTheShowAndOpensMain() throws Exception {
		LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		// The sync runs off the main thread, so the test waits until LaunchScreen has started its
		// next activity.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(Main.class.getName(), started(screen).getComponent().getClassName());
		// These checks cover each thing the first sync fills in: the database, the show record,
		// localized strings, the last sync date and the ads.
		assertTrue(FMDatabase.isValidDatabase(app));
		assertEquals("MBL 2011", SyncEngine.getShowRecord(app).getString("name"));
		assertEquals("Conf\u00e9rencier", SyncEngine.localizeString(app, "Speaker"));
		assertTrue(app.getSharedPreferences("Prefs", 0).contains("last_sync_date"));
		assertTrue(AdEngine.getNextAd(app) != null);
	}

	@Test
	public void progressDialogQueuedBehindTheEndedSyncIsNotShown() throws Exception {
		// sync returns only after its callback, so the dialog request below comes after the sync
		// has ended.
		sync();
		SyncEngine.displayProgressDialog();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog());
	}

	@Test
	public void withoutDataSaysInternetIsRequired() throws Exception {
		// With HTTPS sent through this local proxy, the show cannot be downloaded, and the launch
		// ends on the internet-required dialog.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		try {
			LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
			waitFor(() -> dialog() != null && dialog().isShowing());
			assertEquals("Internet is required to initialize this app", shadowOf(dialog()).getTitle());
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.isFinishing());
			// Without show settings the features keep their defaults.
			assertEquals(10, SyncEngine.bannerRefreshPeriod(app));
			assertFalse(SyncEngine.isFeatureEnabled(app, "onlineProfile", false));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	public void newerServerVersionOffersTheUpdate() throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// Installing this package with version code 0 makes any version the server reports newer,
		// so the update dialog appears.
		info.versionCode = 0;
		shadowOf(app.getPackageManager()).installPackage(info);
		LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("An update is available", shadowOf(dialog()).getTitle());
		// Declining the update carries on into Main.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Main.class.getName(), started(screen).getComponent().getClassName());
	}
}
