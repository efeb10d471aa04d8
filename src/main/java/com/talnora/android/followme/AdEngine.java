/*
 * Mirrors a remote list of advertisements into a local SQLite database and picks ads from it for
 * display. synchronize() downloads the JSON feed and upserts ads and their landing-page regions in
 * one transaction. reload() loads the live ads into a static in-memory list along with their
 * summed bias, and getNextAd() picks from that list at random, weighted by bias. The database
 * handle, ad list, bias total and random generator are static and shared by all callers.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.mblv2011.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdEngine {

	/**
	 * One row of the ads table; load and reload fill every field except status, metro, show and
	 * platform.
	 */
	public static class Ad {
		public long rowid;
		public String bannerImageURL;		
		public String vendor;
		public String landingPageURL;
		public String exhibitorId;
		public String serverId;
		public String type;
		public String status;
		public String metro;
		public String show;
		public String platform;
		public boolean isFavorite;
		public boolean isLive;
		/**
		 * Relative weight in getNextAd; with non-negative biases, an ad with bias 0 is never
		 * picked.
		 */
		public int bias;
	}
	
	/**
	 * A region of a landing page and its action, as sent in the feed's landing_page_regions.
	 */
	public static class AdRect {
		public String action;
		public double x;
		public double y;
		public double width;
		public double height;
	}
	
	/**
	 * Live ads cached by reload(), with totalBias holding the sum of their bias; the list is null
	 * until the first reload.
	 */
	private static ArrayList<Ad> activeAds;
	private static int totalBias;
	private static Random adGenerator;
	
	private static SQLiteDatabase mDB;
	
	public static File getDatabasePath(Context ctx) {
		return ctx.getDatabasePath("advertising.sqlite3");
	}
	
	public static SQLiteDatabase getDatabase(Context ctx) {
		// Opened on first use and kept open; the first call also creates both tables if they are
		// absent.
		if (mDB == null) {
			   mDB = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(ctx), null);

			   mDB.execSQL("CREATE TABLE IF NOT EXISTS adRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, y REAL, x REAL)");
			   mDB.execSQL("CREATE TABLE IF NOT EXISTS ads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT COLLATE NOCASE, bannerImageURL TEXT COLLATE NOCASE, metro TEXT COLLATE NOCASE, vendor TEXT COLLATE NOCASE, isFavorite INTEGER, listingId TEXT COLLATE NOCASE, show TEXT COLLATE NOCASE, platform TEXT COLLATE NOCASE, live INTEGER, bias INTEGER, landingPageURL TEXT COLLATE NOCASE, exhibitorId TEXT COLLATE NOCASE, serverId TEXT COLLATE NOCASE, type TEXT COLLATE NOCASE)");
		}
		
		return mDB;
	}
	
	/*
	 * 
	 * 
	 * Command Logic
	 * 
	 * 
	 */
	
	public static void synchronize(Context ctx) {
		// All the work below runs in one transaction: any exception skips
		// setTransactionSuccessful, so endTransaction rolls back and the stored ads stay as they
		// were.
		getDatabase(ctx).beginTransaction();
		try {
			URL u = new URL("https://api.vendor.example/" + ctx.getString(R.string.fm_abbreviation) + "/ads/android.json");
			HttpURLConnection c = (HttpURLConnection)u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
			
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			
			InputStream in = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			// Reads until read returns no more bytes, then decodes the whole body as UTF-8, so
			// multi-byte characters are never split across buffers.
			while ((len1 = in.read(buffer)) > 0) {
				sb.write(buffer, 0, len1);
			}
			in.close();
			c.disconnect();
			
			String value = sb.toString("UTF-8");
			JSONObject response = new JSONObject(value);
			JSONArray rows = response.getJSONArray("rows");

			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String serverId = row.getString("id");
				JSONObject adObj = row.getJSONObject("value");

				// An ad already stored under the same server id keeps its rowid and has its old
				// regions deleted, so the regions inserted below replace them rather than add to
				// them.
				long rowid = -1;
				Cursor existingObj = getDatabase(ctx).rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[] { serverId });
				if (existingObj.moveToFirst()) {
					rowid = existingObj.getLong(0);
					getDatabase(ctx).execSQL("DELETE FROM adRects WHERE adId = ?", new String[] { Long.toString(rowid) });
				}
				existingObj.close();

				String metro = adObj.getString("metro_id");
				String show = adObj.getString("show_id");
				// optString yields an empty string when the key is absent, so these two columns
				// never hold null; required fields use getString, which throws and aborts the
				// whole sync.
				String exhibitorId = adObj.optString("exhibitor_id");
				String type = adObj.getString("ad_type");
				String status = adObj.getString("status");
				boolean live = adObj.getInt("live") != 0 ? true : false;
				String vendor = adObj.getString("vendor");
				int bias = adObj.getInt("bias");
				String bannerImageURL = adObj.getString("banner_320x55_url");
				String landingPageURL = adObj.optString("landing_page_320x417_url");
				
				ImageCaching.cacheURL(ctx, bannerImageURL, null);
				// Landing pages are optional; only a non-empty URL is passed to the image cache.
				if (landingPageURL.length() > 0) {
					ImageCaching.cacheURL(ctx, landingPageURL, null);
				}
				
				// The update leaves isFavorite untouched, and ads missing from the feed stay in
				// the table as they were.
				if (rowid != -1) {
					getDatabase(ctx).execSQL(
							"UPDATE ads SET metro = ?, show = ?, exhibitorId = ?, type = ?, status = ?, live = ?, vendor = ?, bias = ?, bannerImageURL = ?, landingPageURL = ? " +
							"WHERE rowid = ?", 
							new String[] {
								metro, 
								show, 
								exhibitorId, 
								type, 
								status, 
								live ? "1" : "0", 
								vendor, 
								Integer.toString(bias), 
								bannerImageURL, 
								landingPageURL, 
								Long.toString(rowid)
							});
				}
				else {
					getDatabase(ctx).execSQL("INSERT INTO ads (metro, show, exhibitorId, type, status, live, vendor, bias, bannerImageURL, landingPageURL, serverId) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 
							new String[] {
								metro, 
								show, 
								exhibitorId, 
								type, 
								status, 
								live ? "1" : "0",
								vendor, 
								Integer.toString(bias), 
								bannerImageURL,
								landingPageURL,
								serverId
							});

					// last_insert_rowid runs on the same connection, so it returns the row just
					// inserted, which then serves as adId for its regions.
					Cursor lastIdCursor = getDatabase(ctx).rawQuery("SELECT last_insert_rowid()", null);
					lastIdCursor.moveToFirst();
					rowid = lastIdCursor.getLong(0);
					lastIdCursor.close();
				}
				
				JSONArray regions = adObj.optJSONArray("landing_page_regions");
				if (regions != null) {
					for (int j = 0; j < regions.length(); j++) {
						JSONObject region = regions.getJSONObject(j);
						getDatabase(ctx).execSQL("INSERT INTO adRects (adId, x, y, width, height, action) values (?, ?, ?, ?, ?, ?)", new String[] {
							Long.toString(rowid), 
							Double.toString(region.getDouble("x")),  
							Double.toString(region.getDouble("y")),
							Double.toString(region.getDouble("width")),
							Double.toString(region.getDouble("height")),
							region.getString("action")
						});
					}
				}
			}
			
			getDatabase(ctx).setTransactionSuccessful();
		}
		catch (Exception e) {
			System.out.println("Exception occurred while downloading ads.");
		}
		getDatabase(ctx).endTransaction();
	}
	
	/*
	 * 
	 * 
	 * Query Logic
	 * 
	 * 
	 */
	
	public static void reload(Context ctx) {
		activeAds = new ArrayList<Ad>();
		totalBias = 0;

		// Only ads with a non-zero live flag are loaded.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias FROM ads WHERE live <> 0", null);
		while (c.moveToNext()) {
			Ad ad = new Ad();
			ad.rowid = c.getLong(0);
			ad.bannerImageURL = c.getString(1);
			ad.vendor = c.getString(2);
			ad.landingPageURL = c.getString(3);
			ad.exhibitorId = c.getString(4);
			ad.serverId = c.getString(5);
			ad.type = c.getString(6);
			ad.isFavorite = c.getInt(7) != 0;
			ad.isLive = c.getInt(8) != 0;
			ad.bias = c.getInt(9);
			
			activeAds.add(ad);
			totalBias += ad.bias;
		}
		c.close();
	}
	
	public static Ad load(Context ctx, long rowid) {
		// The caller must pass the rowid of a stored ad, because the cursor's first row is read
		// directly.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias FROM ads WHERE rowid = ?", new String[] { Long.toString(rowid) });
		c.moveToFirst();
		Ad ad = new Ad();
		ad.rowid = c.getLong(0);
		ad.bannerImageURL = c.getString(1);
		ad.vendor = c.getString(2);
		ad.landingPageURL = c.getString(3);
		ad.exhibitorId = c.getString(4);
		ad.serverId = c.getString(5);
		ad.type = c.getString(6);
		ad.isFavorite = c.getInt(7) != 0;
		ad.isLive = c.getInt(8) != 0;
		ad.bias = c.getInt(9);
		c.close();
		
		return ad;
	}
	
	public static AdRect [] getAdRects(Context ctx, Ad ad) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT x, y, width, height, action FROM adRects WHERE adId = ?", new String[] { Long.toString(ad.rowid) });
		ArrayList<AdRect> rects = new ArrayList<AdRect>();
		while (c.moveToNext()) {
			AdRect rect = new AdRect();
			rect.x = c.getDouble(0);
			rect.y = c.getDouble(1);
			rect.width = c.getDouble(2);
			rect.height = c.getDouble(3);
			rect.action = c.getString(4);
			
			rects.add(rect);
		}
		c.close();
		
		AdRect [] outArray = new AdRect[rects.size()];
		// Returns an empty array when the ad has no regions.
		return rects.toArray(outArray);
	}
	
	public static Ad getNextAd(Context ctx) {
		// The first call loads the list; later calls reuse it until reload() is called again.
		if (activeAds == null) {
			reload(ctx);
		}
		// nextInt needs a positive bound, so an empty list or a zero total yields null.
		if (totalBias == 0 || activeAds.size() == 0) {
			return null;
		}
		
		if (adGenerator == null) {
			adGenerator = new Random();
		}

		// Weighted pick: each bias is subtracted from a draw in [0, totalBias) until the result
		// goes negative. With biases 2, 5, 3 (total 10), a draw of 6 goes to 4 then -1 and returns
		// the second ad, and a draw of 7 goes to 5, 0, -3 and returns the third. Each ad's chance
		// is its bias over the total.
		int bias = adGenerator.nextInt(totalBias);
		for (int i = 0; i < activeAds.size(); i++) {
			Ad ad = activeAds.get(i);
			bias -= ad.bias; 
			if (bias < 0) {
				return ad;
			}
		}
		
		return activeAds.get(activeAds.size() - 1);
	}
}
