/*
 * Tests each screen reached from the dashboard, against the data that sync loads. Helpers tap the
 * custom ActionBar's buttons by position, click adapter rows as a user would, read the HTML a
 * screen's WebView last loaded, and follow links through its WebViewClient. Each test opens a
 * screen and acts on it, then checks the next started intent, the text shown, or the rows the app
 * wrote to UserDatabase.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTest {
	/** Taps an ActionBar button counted from the bar's right edge, after a draw has measured it. */
	static void tapBar(Activity screen, int fromRight) {
		// The bar is drawn once into a bitmap of its own size before the tap is placed.
		ActionBar bar = (ActionBar) screen.findViewById(R.id.action_bar);
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		// The buttons are squares as wide as the bar is high, counted from the right edge, so
		// button fromRight has its centre at width − (fromRight + 0.5) × height. For example, a
		// 320 × 48 bar puts button 1 at x = 248.
		float x = bar.getWidth() - (fromRight + 0.5f) * bar.getHeight();
		// Only ACTION_UP is sent, at y 5, near the top of the bar.
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
	}

	static void click(AdapterView<?> list, int position) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		// The view, position and id all come from the adapter, so the click carries the same id
		// the list would report.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	static String page(HTMLView screen) {
		// This is the HTML last passed to loadDataWithBaseURL, which is the page the screen built.
		return shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
	}

	static boolean follow(HTMLView screen, String url) {
		// Returns true when the screen handles the URL itself instead of letting the WebView load
		// it.
		return shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, url);
	}

	static String caption(GridView grid, int i) {
		return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.caption)).getText().toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dashboardShowsTheShowsItemsAndOpensEach() throws Exception {
		sync();
		Main main = open(Main.class);
		GridView grid = (GridView) main.findViewById(R.id.navigation);
		ArrayList<String> items = new ArrayList<String>();
		// Each cell's caption is read from a newly made adapter view.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			items.add(caption(grid, i));
		assertEquals("[My Schedule, Events, Speakers, Exhibitors & Sponsors, Maps, Local Businesses, Show Documents, "
				+ "Show Dailies, Alerts, Twitter, Videos, Photos]", items.toString());
		// Show Documents and Show Dailies both open ShowDocuments.
		Class<?>[] screens = {MySchedule.class, Events.class, Speakers.class, Exhibitors.class, Places.class, LocalBusinesses.class,
				ShowDocuments.class, ShowDocuments.class, Alerts.class, Twitter.class, Videos.class, Photos.class};
		for (int i = 0; i < screens.length; i++) {
			click(grid, i);
			// Each click starts one activity and started pops it, so each check sees only that
			// click's intent.
			assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
		}
		ListView alerts = (ListView) main.findViewById(R.id.alerts);
		// The dashboard lists two alerts, and the first row is the alert with id 2.
		assertEquals(2, alerts.getAdapter().getCount());
		click(alerts, 0);
		Intent detail = started(main);
		assertEquals(AlertDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getLongExtra("id", 0));

		// Button 1 from the right restarts LaunchScreen with force_sync and no_delay set. Button 0
		// is tapped with nothing checked afterwards.
		tapBar(main, 1);
		Intent refresh = started(main);
		assertEquals(LaunchScreen.class.getName(), refresh.getComponent().getClassName());
		assertTrue(refresh.getBooleanExtra("force_sync", false) && refresh.getBooleanExtra("no_delay", false));
		tapBar(main, 0);

		// Options menu items are picked by id: FIRST + 2 and FIRST + 1 open web pages, and FIRST +
		// 4 opens the profile.
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 2);
		assertEquals("http://www.vendor.example/mbl2011/iphone/show.html", started(main).getDataString());
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 1);
		assertEquals("http://m.vendor.example/mbl2011/about/android", started(main).getDataString());
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 4);
		assertEquals(MyProfile.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void tapOnTheTitleLeftOfTheButtonsDoesNothing() throws Exception {
		sync();
		Main main = open(Main.class);
		ActionBar bar = (ActionBar) main.findViewById(R.id.action_bar);
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertNull(started(main));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void barWithoutATitleDraws() throws Exception {
		ActionBar bar = new ActionBar(app);
		bar.layout(0, 0, 320, 48);
		bar.draw(new Canvas(Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void navigationFollowsTheDataAndSettings() throws Exception {
		sync();
		// With no speakers, videos turned off, an empty hashtag and no custom captions, the grid
		// goes from 12 cells to 9, and Exhibitors moves to index 2 under its plain caption.
		FMDatabase.getDatabase(app).execSQL("DELETE FROM speakers");
		FMDatabase.getDatabase(app).execSQL("DELETE FROM places WHERE type = 'static'");
		SyncEngine.showRecord.put("enable_videos", false).put("twitter_hash_tag", "").remove("custom_captions");
		Main main = open(Main.class);
		GridView grid = (GridView) main.findViewById(R.id.navigation);
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("Exhibitors", caption(grid, 2));
		click(grid, 3);
		// With the static places deleted, Maps goes straight to the map of place 1 instead of the
		// places list.
		Intent map = started(main);
		assertEquals(GLMap.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getLongExtra("id", 0));
	}

	@Test
	public void bannerShowsALiveAdAndItsLandingPageRegionsAct() throws Exception {
		sync();
		cacheImages("https://static.cdn.example/mbl2011/ads/acme_banner.png", "https://static.cdn.example/mbl2011/ads/blue_banner.png");
		Main main = open(Main.class);
		// refreshAd is repeated, up to 50 times, until AD1 is the current ad.
		for (int i = 0; i < 50 && !"AD1".equals(main.currentAd.serverId); i++)
			main.refreshAd();
		assertEquals(View.VISIBLE, main.findViewById(R.id.banner_view).getVisibility());
		// Showing an ad records an "Ad View" row in userStatistics for that ad's server id.
		assertTrue(SyncTest.count(UserDatabase.getDatabase(app), "SELECT count(*) FROM userStatistics WHERE action = 'Ad View' AND serverId = 'AD1'") > 0);
		main.findViewById(R.id.banner_view).performClick();
		Intent landing = started(main);
		assertEquals(FullScreenAdView.class.getName(), landing.getComponent().getClassName());

		FullScreenAdView ad = open(FullScreenAdView.class, landing);
		View image = ad.findViewById(R.id.image);
		// Touches at y 50, 150, 250 and 350 hit the landing page's regions in turn: an exhibitor,
		// a web link, a phone number, and a point in no region.
		ad.onTouch(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0));
		Intent booth = started(ad);
		assertEquals(ExhibitorDetail.class.getName(), booth.getComponent().getClassName());
		ad.onTouch(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 150, 0));
		assertEquals("http://acme.example", started(ad).getDataString());
		ad.onTouch(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 250, 0));
		assertEquals("tel:555-0100", started(ad).getDataString());
		ad.onTouch(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 350, 0));
		assertNull(started(ad));

		ExhibitorDetail exhibitor = open(ExhibitorDetail.class, booth);
		assertEquals("Acme Robotics", ((TextView) exhibitor.findViewById(R.id.name)).getText().toString());
		// The booths text gives the place name and the booth number, one booth per line.
		assertEquals("Exhibit Hall: 101\n", ((TextView) exhibitor.findViewById(R.id.booths)).getText().toString());
	}

	@Test
	public void bannerAdWithoutLandingPageOpensNothing() throws Exception {
		sync();
		cacheImages("https://static.cdn.example/mbl2011/ads/acme_banner.png", "https://static.cdn.example/mbl2011/ads/blue_banner.png");
		Main main = open(Main.class);
		for (int i = 0; i < 50 && !"AD2".equals(main.currentAd.serverId); i++)
			main.refreshAd();
		assertEquals("AD2", main.currentAd.serverId);
		main.findViewById(R.id.banner_view).performClick();
		assertNull(started(main));
	}

	@Test
	public void alertsListAndDetail() throws Exception {
		sync();
		Alerts alerts = open(Alerts.class);
		assertEquals(2, alerts.getListAdapter().getCount());
		click(alerts.getListView(), 0);
		AlertDetail detail = open(AlertDetail.class, started(alerts));
		assertEquals("Keynote moved", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals("The closing panel moves to Hall A.\nSee you there.", ((TextView) detail.findViewById(R.id.description)).getText().toString());
		// The sent time is read from the database and formatted in the same fixed zone, so the
		// check holds whatever date the data carries.
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("'Sent at' EEEE MMM d 'at' h:mm a");
		format.setTimeZone(java.util.TimeZone.getTimeZone("America/Phoenix"));
		Cursor c = FMDatabase.getDatabase(app).rawQuery("SELECT date FROM conferenceAlerts WHERE serverId = 'A2'", null);
		c.moveToFirst();
		assertEquals(format.format(new java.util.Date(c.getLong(0) * 1000)), ((TextView) detail.findViewById(R.id.date)).getText().toString());
		c.close();
	}

	@Test
	public void eventsByDayOpenTheirDetailPage() throws Exception {
		sync();
		Events events = open(Events.class);
		ExpandableListView list = events.getExpandableListView();
		// The last day has one event and the first day has two. Child (0, 0) is the opening
		// keynote.
		assertEquals(1, events.getChildrenCount(events.getGroupCount() - 1));
		assertEquals(2, events.getChildrenCount(0));
		assertEquals("Opening Keynote", events.getChild(0, 0));
		events.onChildClick(list, null, 0, 0, events.getChildId(0, 0));
		EventDetail detail = open(EventDetail.class, started(events));
		String html = page(detail);
		assertTrue(html.contains("<h2>Opening Keynote</h2>"));
		assertTrue(html.contains("for 60 minutes"));
		assertTrue(html.contains("Location: Hall A"));
		assertTrue(html.contains("Tracks: Keynotes"));
		assertTrue(html.contains("<a href=\"speaker://SP1\">Ada Lovelace</a> (Moderator)"));
		assertTrue(html.contains("Keynote Slides"));
		assertTrue(html.contains("rateschedule://S1"));
		assertFalse(html.contains("BEGIN"));
		// follow returns true for the app's own links, which the screen turns into intents:
		// speaker SP1 opens id 1 and session S3 opens id 13.
		assertTrue(follow(detail, "speaker://SP1"));
		assertEquals(1, started(detail).getLongExtra("id", 0));
		assertTrue(follow(detail, "schedule://S3"));
		assertEquals(13, started(detail).getLongExtra("id", 0));
	}

	@Test
	public void eventGoesOnAndOffMySchedule() throws Exception {
		sync();
		EventDetail detail = open(EventDetail.class, new Intent().putExtra("id", 11L));
		// Menu item FIRST adds the bookmark, and the first bar button then removes it.
		shadowOf(detail).clickMenuItem(android.view.Menu.FIRST);
		assertTrue(UserDatabase.isScheduleBookmarked(app, 11));
		tapBar(detail, 0);
		assertFalse(UserDatabase.isScheduleBookmarked(app, 11));

		EventDetail registrationOnly = open(EventDetail.class, new Intent().putExtra("id", 13L));
		// Session 13 cannot be added to the schedule: the bar button shows a dialog and leaves no
		// bookmark.
		tapBar(registrationOnly, 0);
		assertEquals("Unable to add to your schedule", shadowOf(dialog()).getTitle());
		assertFalse(UserDatabase.isScheduleBookmarked(app, 13));
	}

	@Test
	public void pastSessionIsRatedAndFutureOneIsNotYet() throws Exception {
		sync();
		EventDetail past = open(EventDetail.class, new Intent().putExtra("id", 11L));
		// Following the rate link opens a RatingBar dialog. Its positive button stores the rating,
		// and the page is rebuilt to show it.
		assertTrue(follow(past, "rateschedule://S1"));
		AlertDialog rate = dialog();
		((RatingBar) shadowOf(rate).getView()).setRating(4);
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(4, UserDatabase.getSessionRating(app, 11));
		assertTrue(page(past).contains("Your rating: 4 of 5"));

		EventDetail future = open(EventDetail.class, new Intent().putExtra("id", 13L));
		assertTrue(follow(future, "rateschedule://S3"));
		// A session that has not happened yet gets only a message, and no rating is stored.
		assertEquals(app.getString(R.string.rate_session_not_yet), shadowOf(dialog()).getMessage());
		// getSessionRating returns -1 when no rating is stored.
		assertEquals(-1, UserDatabase.getSessionRating(app, 13));
	}

	@Test
	public void speakersListAndPage() throws Exception {
		sync();
		Speakers speakers = open(Speakers.class);
		assertEquals(2, speakers.getListAdapter().getCount());
		click(speakers.getListView(), 0);
		SpeakerDetailHTML detail = open(SpeakerDetailHTML.class, started(speakers));
		String html = page(detail);
		assertTrue(html.contains("<h2>Ada Lovelace</h2>"));
		assertTrue(html.contains("Chief Engineer") && html.contains("Analytical Engines"));
		assertTrue(html.contains("speakers/ada.png"));
		assertTrue(html.contains("<a href=\"schedule://S1\">Opening Keynote on "));
		assertTrue(follow(detail, "schedule://S1"));
		assertEquals(EventDetail.class.getName(), started(detail).getComponent().getClassName());
		// Here createUniqueImageName gives img1, and updateImageWithSrcURL sets that image's src
		// by loading a javascript: URL.
		detail.updateImageWithSrcURL(detail.createUniqueImageName(null), "https://static.cdn.example/mbl2011/speakers/ada.png");
		assertTrue(shadowOf(detail.webView).getLastLoadedUrl().startsWith("javascript:document['img1'].src='"));
	}

	@Test
	public void exhibitorsListFilterAndPage() throws Exception {
		sync();
		Exhibitors exhibitors = open(Exhibitors.class);
		ListAdapter adapter = exhibitors.getListAdapter();
		assertEquals(3, adapter.getCount());
		// Row 0 is exhibitor 3, so the list is not in id order.
		assertEquals(3, adapter.getItemId(0));
		View blue = adapter.getView(2, null, exhibitors.getListView());
		// The third row has a 0xffccccff background, while the second row has no background at
		// all.
		assertEquals(0xffccccff, ((android.graphics.drawable.ColorDrawable) blue.getBackground()).getColor());
		assertNull(adapter.getView(1, null, exhibitors.getListView()).getBackground());

		click(exhibitors.getListView(), 1);
		ExhibitorDetailHTML detail = open(ExhibitorDetailHTML.class, started(exhibitors));
		String html = page(detail);
		assertTrue(html.contains("<h2>Acme Robotics</h2>") && html.contains("Wile Coyote") && html.contains("logos/acme.png"));
		assertTrue(html.contains("<a href=\"event://14\">Acme Product Demo</a>"));
		assertTrue(html.contains("<a href=\"booth://1:1\">Exhibit Hall: 101</a>"));
		// Of the two video files, only the high-quality one is linked, with its length written as
		// 1m 35s.
		assertTrue(html.contains("acme-high.mp4") && !html.contains("acme-low.mp4") && html.contains("1m 35s"));
		assertTrue(html.contains("handout://http://static.cdn.example/mbl2011/handouts/acme.pdf:EX1:H1"));

		// The detail bar button bookmarks exhibitor 1. The list's bar button then shows only
		// bookmarked exhibitors, and once the menu item has removed the bookmark, a second tap
		// shows all 3 again.
		tapBar(detail, 0);
		assertTrue(UserDatabase.isExhibitorBookmarked(app, 1));
		tapBar(exhibitors, 0);
		assertEquals(1, exhibitors.getListAdapter().getCount());
		assertEquals(1, exhibitors.getListAdapter().getItemId(0));
		shadowOf(detail).clickMenuItem(android.view.Menu.FIRST);
		assertFalse(UserDatabase.isExhibitorBookmarked(app, 1));
		tapBar(exhibitors, 0);
		assertEquals(3, exhibitors.getListAdapter().getCount());

		assertTrue(follow(detail, "booth://1:1"));
		Intent map = started(detail);
		assertEquals(GLMap.class.getName(), map.getComponent().getClassName());
		assertEquals("EX1", map.getStringExtra("selectedExhibitorId"));
		assertEquals(1, map.getLongExtra("initialBoothId", 0));
		assertTrue(follow(detail, "event://14"));
		assertEquals(14, started(detail).getLongExtra("id", 0));
		// Opening a handout views its document URL and records an "Opening Handout" row with the
		// handout id as subId.
		follow(detail, "handout://http://static.cdn.example/mbl2011/handouts/acme.pdf:EX1:H1");
		assertEquals("http://static.cdn.example/mbl2011/handouts/acme.pdf", started(detail).getDataString());
		assertEquals(1, SyncTest.count(UserDatabase.getDatabase(app), "SELECT count(*) FROM userStatistics WHERE action = 'Opening Handout' AND subId = 'H1'"));
	}

	@Test
	public void exhibitorHandoutLinkIsKeptFromTheWebView() throws Exception {
		sync();
		ExhibitorDetailHTML detail = open(ExhibitorDetailHTML.class, new Intent().putExtra("id", 1L));
		// The screen handles the handout link itself, so the WebView does not load it.
		assertTrue(follow(detail, "handout://http://static.cdn.example/mbl2011/handouts/acme.pdf:EX1:H1"));
	}

	@Test
	public void placesListOpensTheStaticMapFromTheCache() throws Exception {
		sync();
		cacheImages("https://static.cdn.example/mbl2011/maps/venue.png");
		Places places = open(Places.class);
		assertEquals(2, places.getListAdapter().getCount());
		click(places.getListView(), 0);
		// The first place opens the interactive map and the second opens a static image map.
		assertEquals(GLMap.class.getName(), started(places).getComponent().getClassName());
		click(places.getListView(), 1);
		GraphicMap map = open(GraphicMap.class, started(places));
		String url = shadowOf((WebView) map.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url.startsWith("file://") && url.endsWith(".png"));
	}

	@Test
	public void localBusinessesListAndDetailButtons() throws Exception {
		sync();
		LocalBusinesses list = open(LocalBusinesses.class);
		assertEquals(2, list.getListAdapter().getCount());
		click(list.getListView(), 0);
		LocalBusinessDetail detail = open(LocalBusinessDetail.class, started(list));
		assertEquals("City Hotel", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		ViewGroupFinder.button(detail, "Website").performClick();
		assertEquals("http://cityhotel.example", started(detail).getDataString());
		ViewGroupFinder.button(detail, "Map").performClick();
		// The Map button searches the business's street address, with spaces written as +.
		assertEquals("http://maps.google.com/maps?q=20+Main+St+Springfield", started(detail).getDataString());
	}

	@Test
	public void documentsAndDailiesOpenTheirDocument() throws Exception {
		sync();
		// With type daily, only the dailies are listed: one document, which opens its URL.
		ShowDocuments docs = open(ShowDocuments.class, new Intent().putExtra("type", "daily"));
		assertEquals(1, docs.getListAdapter().getCount());
		click(docs.getListView(), 0);
		assertEquals("http://static.cdn.example/mbl2011/docs/daily1.pdf", started(docs).getDataString());
	}

	@Test
	public void webPagesLoadAndReload() throws Exception {
		sync();
		Twitter twitter = open(Twitter.class);
		assertEquals("https://m.eventapp.example/mbl2011/tweets/android", shadowOf(twitter.webView).getLastLoadedUrl());
		// A redirect starts the load twice; its one finish closes the loading dialog.
		WebViewClient client = shadowOf(twitter.webView).getWebViewClient();
		client.onPageStarted(twitter.webView, "https://m.eventapp.example/mbl2011/tweets/android", null);
		client.onPageStarted(twitter.webView, "https://m.eventapp.example/mbl2011/tweets", null);
		client.onPageFinished(twitter.webView, "https://m.eventapp.example/mbl2011/tweets");
		// Every dialog shown so far must be closed, so the second page start leaves none open.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());
		tapBar(twitter, 0);
		shadowOf(twitter).clickMenuItem(android.view.Menu.FIRST);
		// The bar button and the menu item each reload once, giving 2. Photos' bar button gives 1.
		assertEquals(2, shadowOf(twitter.webView).getReloadInvocations());
		Videos videos = open(Videos.class);
		assertEquals("https://m.eventhost.example/mbl2011/videos/android", shadowOf(videos.webView).getLastLoadedUrl());
		Photos photos = open(Photos.class);
		tapBar(photos, 0);
		assertEquals(1, shadowOf(photos.webView).getReloadInvocations());
	}

	@Test
	public void searchFindsExhibitorsSessionsAndSpeakers() throws Exception {
		sync();
		FMSearchableActivity search = open(FMSearchableActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "acme"));
		ListView results = search.getListView();
		// The search for "acme" finds two rows: row 0 is session 14 and row 1 is an exhibitor.
		assertEquals(2, results.getAdapter().getCount());
		click(results, 1);
		assertEquals(ExhibitorDetailHTML.class.getName(), started(search).getComponent().getClassName());
		click(results, 0);
		Intent event = started(search);
		assertEquals(EventDetail.class.getName(), event.getComponent().getClassName());
		assertEquals(14, event.getLongExtra("id", 0));
		// onNewIntent runs a new search in the same activity, and "compiler" finds a speaker.
		search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "compiler"));
		click(search.getListView(), 0);
		assertEquals(SpeakerDetailHTML.class.getName(), started(search).getComponent().getClassName());
	}

	@Test
	public void profileIsEditedAndSaved() throws Exception {
		sync();
		MyProfile profile = open(MyProfile.class);
		((TextView) profile.findViewById(R.id.firstname)).setText("Ada");
		((TextView) profile.findViewById(R.id.company)).setText("Engines");
		profile.findViewById(R.id.done_btn).performClick();
		assertTrue(profile.isFinishing());
		// The profile is kept in the FM_Profile preferences and is read back when the screen opens
		// again.
		assertEquals("Ada", app.getSharedPreferences("FM_Profile", 0).getString("FM_First_Name", null));
		assertEquals("Engines", ((TextView) open(MyProfile.class).findViewById(R.id.company)).getText().toString());
	}

	@Test
	public void timedScreenLeavesItsDuration() throws Exception {
		sync();
		// setup followed by pause runs onResume and then onPause, so Speakers leaves one
		// "Speakers" row with its duration.
		org.robolectric.Robolectric.buildActivity(Speakers.class).setup().pause();
		assertEquals(1, SyncTest.count(UserDatabase.getDatabase(app), "SELECT count(*) FROM userStatistics WHERE action = 'Speakers' AND duration >= 0"));
	}
}
