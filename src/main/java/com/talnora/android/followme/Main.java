/*
 * Shows the event dashboard: a banner ad, the two newest alerts and a grid of navigation entries.
 * Each entry appears only when its table holds rows or the show record enables it. Every onResume
 * and every finished sync runs refreshView. It starts the banner timer once, rebuilds both lists
 * from the database, and shows an ad right away. The timer fires on its own thread, so it posts to
 * handler, and refreshAd then runs on the UI thread. onStop cancels the timer and clears the field
 * so the next resume starts a new one. The menu and action bar can force a resync or link an
 * online account.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Main extends TimedActivity implements AdapterView.OnItemClickListener,
                                                   SyncEngine.Delegate,
                                                   View.OnClickListener,
                                                   ActionBar.ActionBarOnItemPressedListener {
  /**
   * Non-null only while the banner is being refreshed periodically. It is set in refreshView and
   * cleared in onStop.
   */
  Timer adTimer;
  /**
   * The ad now shown in the banner, or null when none could be shown. onClick reads it.
   */
  AdEngine.Ad currentAd;
  
  /**
   * Created on the UI thread, so runnables posted to it from the timer thread run on the UI
   * thread.
   */
  Handler handler;

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.banner_view:
        // A click does nothing unless an ad is showing and it has a non-empty landing page.
        if(currentAd == null || currentAd.landingPageURL == null || currentAd.landingPageURL.length() == 0) 
          return;
        Intent i = new Intent(this, FullScreenAdView.class);
        UserDatabase.logAction(this, "Ad Clicked", currentAd.serverId);
        // Only the ad's rowid travels in the intent; FullScreenAdView gets the rest from it.
        i.putExtra("ad", currentAd.rowid);
        startActivity(i);
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTimedAction("Dashboard");
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.main);    
    ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
    actionBar.setOnItemPressedListener(this);
  }

  @Override
  protected void onResume() {
    refreshView();
    super.onResume();
  }

  @Override
  protected void onStop() {
    // A cancelled java.util.Timer cannot schedule new tasks, so the field is nulled and
    // refreshView will build a fresh Timer on the next resume.
    adTimer.cancel();
    adTimer = null;
    super.onStop();
  }

  void refreshAd() {
    ImageView bannerView = (ImageView)findViewById(R.id.banner_view);
    bannerView.setOnClickListener(this);
    bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);

    // The ad is reset first, so a click after a failed refresh finds no ad.
    currentAd = null;
    boolean hasAd = false;
    // Up to five candidates are tried. An attempt is skipped when no ad is returned or its banner
    // image is not available from ImageCaching. The first ad with a bitmap is shown and logged as
    // viewed.
    for (int i=0; i < 5; i++) {
      final AdEngine.Ad ad = AdEngine.getNextAd(this);
      if (ad == null) {
        continue;
      }

      Bitmap bmp = ImageCaching.imageForURL(this, ad.bannerImageURL, false);
      if (bmp == null) {
        continue;
      }

      bannerView.setImageBitmap(bmp);
      UserDatabase.logAction(this, "Ad View", ad.serverId);
      currentAd = ad;
      hasAd = true;
      break;
    }
    // When all five attempts fail, the banner is removed from the layout instead of showing a
    // stale image.
    bannerView.setVisibility(hasAd ? View.VISIBLE : View.GONE);
  }

  private void refreshView() {
    // The timer is created only once per start, so repeated resumes or syncs do not stack extra
    // timers.
    if(adTimer == null) {
      if (handler == null) {
        handler = new Handler();
      }

      adTimer = new Timer();
      adTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          handler.post(new Runnable() {
            public void run() {
              refreshAd();
            }
          });
        }
      }, SyncEngine.bannerRefreshPeriod(this) * 1000L, SyncEngine.bannerRefreshPeriod(this) * 1000L);
    }

    SQLiteDatabase db =
        FMDatabase.getDatabase(this);

    // Only alerts dated before now (Unix seconds, since getTime() is divided by 1000) and flagged
    // for android are shown, newest first, at most two on the dashboard.
    Cursor c = db.rawQuery("SELECT rowid as _id, status FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT 2", new String[] {Long.toString(new Date().getTime() / 1000)});
    
    ListView alertsView = (ListView)findViewById(R.id.alerts);
    // The cursor of the previous refresh is closed with the adapter it fed.
    if (alertsView.getAdapter() != null)
      ((CursorAdapter) alertsView.getAdapter()).getCursor().close();
    alertsView.setAdapter(new SimpleCursorAdapter(this,
                                                  R.layout.main_alert_row,
                                                  c, new String[] { "status" }, new int[] { R.id.alerttitle }));
    alertsView.setOnItemClickListener(this);

    // The order of the additions below is the order of the grid. Schedule is always the first
    // entry, and every other entry depends on a condition.
    ArrayList<Integer> list = new ArrayList<Integer>();
    list.add(R.string.schedule);

    // Each count(*) query returns one row, so moveToFirst always lands on it. A table with zero
    // rows keeps its entry off the grid.
    Cursor eventsc = db.rawQuery("SELECT count(*) FROM schedules", null);
    eventsc.moveToFirst();
    if(eventsc.getInt(0) > 0) {
      list.add(R.string.events);
    }
    eventsc.close();

    Cursor speakersc = db.rawQuery("SELECT count(*) FROM speakers", null);
    speakersc.moveToFirst();
    if(speakersc.getInt(0) > 0) {
      list.add(R.string.speakers);
    }
    speakersc.close();

    Cursor exhibitorsc = db.rawQuery("SELECT count(*) FROM exhibitors", null);
    exhibitorsc.moveToFirst();
    if(exhibitorsc.getInt(0) > 0) {
      list.add(R.string.exhibitors);
    }
    exhibitorsc.close();

    Cursor placesc = db.rawQuery("SELECT count(*) FROM places", null);
    placesc.moveToFirst();
    if(placesc.getInt(0) > 0) {
      list.add(R.string.maps);
    }
    placesc.close();
    
    Cursor lpCounts = db.rawQuery("SELECT count(*) FROM localPlaces",null);
    lpCounts.moveToFirst();
    if(lpCounts.getInt(0) > 0) {
      list.add(R.string.localbusinesses);
    }
    lpCounts.close();
    
    // Documents and dailies share one table and are told apart by the type column. The same two
    // values are passed to ShowDocuments in onItemClick.
    Cursor docsCounts = db.rawQuery("SELECT count(*) FROM documents WHERE type='document'",null);
    docsCounts.moveToFirst();
    if(docsCounts.getInt(0) > 0) {
      list.add(R.string.show_documents);
    }
    docsCounts.close();
    
    docsCounts = db.rawQuery("SELECT count(*) FROM documents WHERE type='daily'",null);
    docsCounts.moveToFirst();
    if(docsCounts.getInt(0) > 0) {
      list.add(R.string.show_dailies);
    }
    docsCounts.close();

    // This count has no LIMIT, unlike the list query above. Any visible alert adds the Alerts
    // entry, and with none the alerts heading is hidden.
    Cursor alertsc = db.rawQuery("SELECT count(*) FROM conferenceAlerts WHERE date < ? and android <> 0",
            new String[] {Long.toString(new Date().getTime() / 1000)});
    alertsc.moveToFirst();
    if(alertsc.getInt(0) > 0) {
      list.add(R.string.alerts);
    } else {
      TextView alertsTitle = (TextView)findViewById(R.id.activity_title);
      alertsTitle.setVisibility(View.GONE);
    }
    alertsc.close();

    JSONObject show = SyncEngine.getShowRecord(this);
    // optString returns an empty string for a missing key, so a show without a hashtag never gets
    // the Twitter entry. The two boolean flags default to false.
    if (show.optString("twitter_hash_tag").length() > 0) {
      list.add(R.string.twitter);
    }
    if (show.optBoolean("enable_videos", false)) {
      list.add(R.string.videos);
    }
    if (show.optBoolean("enable_photos", false)) {
      list.add(R.string.photos);
    }

    Integer[] options = new Integer[list.size()];
    list.toArray(options);

    GridView navigationView = (GridView)findViewById(R.id.navigation);
    NavigationAdapter navigationAdapter = new NavigationAdapter(this, options);
    navigationView.setOnItemClickListener(this); 
    navigationView.setAdapter(navigationAdapter);

    // An ad is shown at once rather than only after the first timer period.
    refreshAd();
  }

  public void syncDone() {
    refreshView();
  }

  /**
   * Both the navigation grid and the alerts list send clicks here, and the parent view tells them
   * apart. Grid items are string resource ids, which serve as keys in the switch.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if(parent == findViewById(R.id.navigation)) {
      NavigationAdapter adapter = (NavigationAdapter)parent.getAdapter();
      int item = adapter.getItem(position);
      switch(item) {
      case R.string.alerts: {
        Intent i = new Intent(this, Alerts.class);
        startActivity(i);
        break;
      }
      case R.string.schedule: {
        Intent i = new Intent(this, MySchedule.class);
        startActivity(i);
        break;
      }
      case R.string.maps: {
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        Cursor c = db.rawQuery("SELECT rowid, type FROM places", null);
        // With exactly one place the map opens directly: "static" places use GraphicMap and every
        // other type uses GLMap. Any other count opens the Places list.
        if(c.getCount() == 1) {
          c.moveToFirst();
          Intent i;
          if("static".equals(c.getString(1))) {
            i = new Intent(this, GraphicMap.class);
          } else {
            i = new Intent(this, GLMap.class);
          }
          i.putExtra("id", c.getLong(0));
          startActivity(i);
        } else {
          Intent i = new Intent(this, Places.class); 
          startActivity(i); 
        }
        c.close();
        break;
      }
      case R.string.exhibitors: {
        Intent i = new Intent(this, Exhibitors.class);
        startActivity(i);
        break;
      }
      case R.string.localbusinesses: {
        Intent i = new Intent(this, LocalBusinesses.class);
        startActivity(i);
        break;
      }
      case R.string.events: {
        Intent i = new Intent(this, Events.class);
        startActivity(i);
        break;
      }
      case R.string.videos: {
        Intent i = new Intent(this, Videos.class);
        startActivity(i);
        break;
      }
      case R.string.twitter: {
        Intent i = new Intent(this, Twitter.class);
        startActivity(i);
        break;
      }
      case R.string.speakers: {
        Intent i = new Intent(this, Speakers.class);
        startActivity(i);
        break;
      }
      case R.string.photos: {
        Intent i = new Intent(this, Photos.class);
        startActivity(i);
        break;
      }
      case R.string.show_documents: {
        Intent i = new Intent(this, ShowDocuments.class);
        i.putExtra("type", "document");
        startActivity(i);
        break;
      }
      case R.string.show_dailies: {
        Intent i = new Intent(this, ShowDocuments.class);
        i.putExtra("type", "daily");
        startActivity(i);
        break;
      }
      }
      parent.clearFocus();
    } else {
      // For the alerts list, id is the alert's rowid through the _id alias in refreshView's query.
      Intent i = new Intent(this, AlertDetail.class);
      i.putExtra("id", id);
      startActivity(i);
      parent.clearFocus();
    }
  }

  /**
   * Menu item ids are consecutive offsets from Menu.FIRST, so each is distinct within this menu.
   */
  private final int MENU_REFRESH = Menu.FIRST;
  private final int MENU_ABOUT_APP = Menu.FIRST+1;
  private final int MENU_ABOUT_SHOW = Menu.FIRST+2;
  private final int MENU_LINK_ACCOUNT = Menu.FIRST+3;
  private final int MENU_PROFILE = Menu.FIRST+4;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, MENU_REFRESH, 0, getString(R.string.refresh)).setIcon(R.drawable.ic_menu_refresh);
    String name = SyncEngine.getShowRecord(this).optString("name");
    // The about-show title has %% replaced by the show's name from the show record.
    menu.add(0, MENU_ABOUT_SHOW, 0, getString(R.string.about_show).replaceAll("%%",name)).setIcon(android.R.drawable.ic_menu_info_details);
    menu.add(0, MENU_ABOUT_APP, 0, getString(R.string.about_app)).setIcon(android.R.drawable.ic_menu_help);
    // The Link Account item is added only when the onlineProfile feature is on, which defaults to
    // off.
    if(SyncEngine.isFeatureEnabled(this, "onlineProfile", false)) {
      menu.add(0, MENU_LINK_ACCOUNT, 0, "Link Account").setIcon(android.R.drawable.ic_menu_agenda);
    }
    menu.add(0, MENU_PROFILE, 0, getString(R.string.profile)).setIcon(android.R.drawable.ic_menu_edit);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Restarts LaunchScreen with force_sync and no_delay, then finishes so this dashboard leaves the
   * back stack and is rebuilt after the sync.
   */
  private void refreshData() {
    Intent i = new Intent(Main.this, LaunchScreen.class);
    i.putExtra("force_sync", true);
    i.putExtra("no_delay", true);
    startActivity(i);
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case MENU_REFRESH:
      {
        refreshData();
        return true;
      }
      case MENU_ABOUT_APP:
      {
        // Both about pages use an address built from the fm_shortcode string resource.
        Intent i = new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://m.vendor.example/"+getString(R.string.fm_shortcode)+"/about/android"));
        startActivity(i);
        return true;
      }
      case MENU_ABOUT_SHOW:
      {
        Intent i = new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://www.vendor.example/"+getString(R.string.fm_shortcode)
              +"/iphone/show.html"));
        startActivity(i);
        return true;
      }
      case MENU_LINK_ACCOUNT: {
        final View textEntryView = LayoutInflater.from(this).inflate(
              R.layout.link_account_dialog, null);
        new AlertDialog.Builder(this)
            .setTitle("Link Account")
            .setView(textEntryView)
            .setPositiveButton("Link", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                TextView emailAddressField = (TextView) textEntryView.findViewById(R.id.email_address);
                TextView passwordField = (TextView) textEntryView.findViewById(R.id.password);
                String emailAddress = emailAddressField.getText().toString();
                String password = passwordField.getText().toString();
                final String url = "https://m.vendor.example/"+getString(R.string.fm_shortcode)+"/android/linkAccount";
                // The credentials go in the body of a POST over HTTPS, never in the URL.
                final String body = "device_id=" + Uri.encode(Settings.System.getString(getContentResolver(), "android_id"))
                  + "&username=" + Uri.encode(emailAddress)
                  + "&password=" + Uri.encode(password);
                // The request runs on its own thread; the answer is shown on the UI thread.
                new Thread(new Runnable() {
                  public void run() {
                    boolean error = true;
                    try {
                      // The connection waits 30 s to connect and 60 s for reads, so a dead server
                      // ends the attempt instead of leaving the thread hanging.
                      HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
                      c.setConnectTimeout(30*1000);
                      c.setReadTimeout(60*1000);
                      c.setRequestMethod("POST");
                      c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                      c.setDoOutput(true);
                      c.setDoInput(true);
                      c.connect();
                      OutputStream upload = c.getOutputStream();
                      upload.write(body.getBytes("UTF-8"));
                      upload.close();

                      StringBuilder b = new StringBuilder();
                      BufferedReader reader = new BufferedReader(
                          new InputStreamReader(c.getInputStream(), "UTF-8"));
                      for(;;) {
                        String oneLine = reader.readLine();
                        if(oneLine == null) {
                          break;
                        }
                        b.append(oneLine);
                        b.append('\n');
                      }
                      reader.close();

                      JSONObject data = new JSONObject(b.toString());
                      // Linking counts as success only when the JSON reply holds error:false. A
                      // missing key, a parse failure or any I/O failure, including an HTTP error
                      // status that makes getInputStream throw, leaves error true.
                      error = data.optBoolean("error", true);
                    } catch (Exception e) { }

                    final boolean linked = !error;
                    // Dialogs and activity starts must happen on the UI thread, so the result is
                    // handed back there.
                    runOnUiThread(new Runnable() {
                      public void run() {
                        if(linked) {
                          // On success the app follows the same resync path as refreshData, so the
                          // linked account's data is loaded.
                          Intent i = new Intent(Main.this, LaunchScreen.class);
                          i.putExtra("force_sync", true);
                          i.putExtra("no_delay", true);
                          startActivity(i);
                          finish();
                        } else {
                          new AlertDialog.Builder(Main.this)
                              .setTitle("Error")
                              .setMessage("Your account could not be linked. Please re-check your settings and try again.")
                              .setNegativeButton("OK", null)
                              .create()
                              .show();
                        }
                      }
                    });
                  }
                }).start();
              } 
            })
            .setNegativeButton("Cancel", null)
            .create().show();
        return true;
      }
      case MENU_PROFILE: {
        Intent i = new Intent(Main.this, MyProfile.class);
        startActivity(i);
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Action bar index 0 forces a resync and index 1 opens search. Other indexes are ignored.
   */
  public void onItemPressed(ActionBar actionBar, int index) {
    if(index == 0) {
      refreshData();
    } else if(index == 1) {
      onSearchRequested();
    }
  }
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The hardware search key is consumed here, so it always opens this activity's search.
    if(keyCode == KeyEvent.KEYCODE_SEARCH) {
      onSearchRequested();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
