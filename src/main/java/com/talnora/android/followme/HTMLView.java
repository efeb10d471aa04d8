/*
 * Provides an abstract WebView screen whose inner client sends every link click back to the
 * activity and shows a single loading dialog per page load. Links with the custom schedule and
 * speaker schemes become database lookups by server id that open the matching detail screen. Links
 * with the rtsp scheme go to any app that can view them, and all other links fall back to the
 * WebView's default handling. Subclasses call onCreate first so that webView and actionBar exist.
 * They may then name images with createUniqueImageName and later point a named image at a new
 * source through updateImageWithSrcURL.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.mblv2011.R;

public abstract class HTMLView extends TimedActivity {

	/**
	 * Sends link decisions to the outer activity's overridable method and ties the progress dialog
	 * to page start and finish events.
	 */
	private class HTMLViewWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True means the URL was handled here and the WebView must not load it; false lets the
			// WebViewClient default decide.
			if (HTMLView.this.shouldOverrideUrlLoading(view, url))
				return true;
			else
				return super.shouldOverrideUrlLoading(view, url);
		}
		
		// One dialog covers a load however many starts (redirects) it has; the finish closes it.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (progressDialog == null)
				progressDialog = ProgressDialog.show(HTMLView.this, "Loading...", null, true);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			super.onPageFinished(view, url);
		}
	}

	/**
	 * Returns true for all three handled schemes even when the lookup finds no row, so an unknown
	 * id leaves the current page in place instead of trying to load the custom URL.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals("schedule")) {
			// skip the "schedule://" prefix
			String query = url.substring(11);
			Cursor cursor = FMDatabase.getDatabase(HTMLView.this).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[]{query});
			if (cursor.moveToFirst()) {
				Intent i = new Intent(HTMLView.this, EventDetail.class);
				i.putExtra("id", cursor.getLong(0));
				startActivity(i);
			}
			// The cursor is closed whether or not a row matched.
			cursor.close();
			return true;
		} else if (uri.getScheme().equals("speaker")) {
			// skip the "speaker://" prefix
			String query = url.substring(10);
			Cursor cursor = FMDatabase.getDatabase(HTMLView.this).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[]{query});
			if (cursor.moveToFirst()) {
				Intent i = new Intent(HTMLView.this, SpeakerDetailHTML.class);
				i.putExtra("id", cursor.getLong(0));
				startActivity(i);
			}
			cursor.close();
			return true;
		} else if (uri.getScheme().equals("rtsp")) {
			// An ACTION_VIEW intent carrying the rtsp URI lets an installed media app handle the
			// stream.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);
			startActivity(i);
			return true;
		}
		
		return false;
	}

	protected WebView webView;
	protected ActionBar actionBar;
	protected ProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		webView = (WebView)findViewById(R.id.webview);
		// Color 0 is fully transparent, so the layout behind the WebView shows through.
		webView.setBackgroundColor(0);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		// Allows the loaded pages to reference file: URLs.
		webView.getSettings().setAllowFileAccess(true);
		actionBar = (ActionBar)findViewById(R.id.action_bar);
	}
	
	private int imgCounter;
	/**
	 * The url argument is ignored; names come from a per-instance counter, so the first call
	 * returns "img1" and the second "img2", unique only within this activity.
	 */
	protected String createUniqueImageName(String url) {
		imgCounter++;
		String imgName = "img" + Integer.toString(imgCounter);
		return imgName;
	}
	
	protected void updateImageWithSrcURL(String imgName, String url) {
		// The image name is inserted unescaped, so it must be a plain identifier such as those
		// from createUniqueImageName; only the URL is escaped, because it sits inside a
		// single-quoted literal.
		webView.loadUrl("javascript:document['" + imgName + "'].src='" + escapeJavaScriptString(String.valueOf(url)) + "';");
	}

	private static String escapeJavaScriptString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "/:.-_?=&#~,@".indexOf(ch) >= 0)
				sb.append(ch);
			else
				sb.append(String.format("\\u%04x", (int) ch));
		}
		return sb.toString();
	}
}
