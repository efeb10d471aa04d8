/*
 * Shows an interactive map of one place, drawn by an OpenGL renderer. When an "id" extra is given,
 * the place's background and bounds are loaded from the main database, and the selection and booth
 * extras are passed to the renderer. Touches go through a gesture detector: scrolls pan the map,
 * and taps are counted over a 300 ms window, so one tap opens the exhibitor at that booth and two
 * taps zoom in around the tap. Bookmarks are reloaded from the user database on every start. The
 * view redraws only on request, except while an animation runs.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ZoomButtonsController;

import com.talnora.android.followme.mblv2011.R;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class GLMap extends TimedActivity implements GestureDetector.OnGestureListener, ZoomButtonsController.OnZoomListener, 
												    GLMapRenderer.DrawCallback {
	GLMapRenderer mGLRenderer;
	GLSurfaceView mGLView;
	GestureDetector mDetector;
	ZoomButtonsController mZoomButtonsController;
	Place place;

	float lastTapX;
	float lastTapY;
	Timer multiTapTimeout;
	int tapCount;
	HashSet<String> bookmarks;
	
	final Handler mHandler = new Handler();

	
	public void requestRedraw() {
		mGLView.requestRender();
	}
	
	/**
	 * Continuous mode keeps frames coming while the renderer animates; endAnimation switches back
	 * to drawing on request.
	 */
	public void startAnimation() {
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		mGLView.requestRender();
	}
	
	public void endAnimation() {
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * The renderer calls this after it changes zoom on its own, so the zoom-out button follows
	 * canZoomOut.
	 */
	public void zoomChanged() {
		mZoomButtonsController.setZoomOutEnabled(mGLRenderer.canZoomOut());
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		// Without an "id" extra, the place keeps its default zero and null fields and is still
		// handed to the renderer.
		place = new Place();

		setTimedAction("Interactive Map");
		String title = "Maps";
		String selectedExhibitor = null;
		long initialBoothId= 0;

		if (extras != null){
			if (extras.containsKey("id")) {
				place.id = extras.getLong("id");
				SQLiteDatabase db = FMDatabase.getDatabase(this);
				Cursor placeCursor = db.rawQuery("SELECT backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name FROM places WHERE rowid = ?", new String[]{Long.toString(place.id)});
				placeCursor.moveToFirst();
				// Column indexes follow the order of the SELECT list, so both must change
				// together.
				place.backgroundImageURL = placeCursor.getString(0);
				place.backgroundImageScale = placeCursor.getFloat(1);
				place.offsetX = placeCursor.getFloat(2);
				place.offsetY = placeCursor.getFloat(3);
				place.width = placeCursor.getFloat(4);
				place.height = placeCursor.getFloat(5);
				setTimedId(placeCursor.getString(6));
				title = placeCursor.getString(7);
				placeCursor.close();
			}
			if (extras.containsKey("selectedExhibitorId"))
				selectedExhibitor = extras.getString("selectedExhibitorId");
			if (extras.containsKey("initialBoothId"))
				initialBoothId = extras.getLong("initialBoothId");
		}

		setContentView(R.layout.gl_map);
		mGLView = (GLSurfaceView)findViewById(R.id.glview);

		// The selection and the initial booth are set before the renderer is attached to the view.
		mGLRenderer = new GLMapRenderer(this, this, place);
		mGLRenderer.setSelectedExhibitor(selectedExhibitor);
		mGLRenderer.setInitialBooth(initialBoothId);
		mGLView.setRenderer(mGLRenderer);
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mDetector = new GestureDetector(this);

		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(title);

		mZoomButtonsController = new ZoomButtonsController(mGLView);
		mZoomButtonsController.setOnZoomListener(this);
		mZoomButtonsController.setZoomInEnabled(true);
		// Zoom-out starts disabled. Zooming in turns it on, and zooming out sets it from
		// canZoomOut.
		mZoomButtonsController.setZoomOutEnabled(false);
		// With auto-dismiss off, the buttons stay visible once onDown has shown them.
		mZoomButtonsController.setAutoDismissed(false);
	}
	
	class Place {
		long id;
		String backgroundImageURL;
		float backgroundImageScale;
		float offsetX;
		float offsetY;
		float width;
		float height;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
	}

	@Override
	public void onZoom(boolean zoomIn) {
		if (zoomIn) {
			mGLRenderer.zoomIn();
			mGLView.requestRender();
			mZoomButtonsController.setZoomOutEnabled(true);
		} else {
			// Zooming out redraws and updates the button only when the renderer reports that the
			// zoom changed.
			if (mGLRenderer.zoomOut()) {
				mGLView.requestRender();
				mZoomButtonsController.setZoomOutEnabled(mGLRenderer.canZoomOut());
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Reloading in onStart means bookmark changes made on another screen show up when the user
		// returns to the map.
		SQLiteDatabase userDatabase = UserDatabase.getDatabase(this);
        Cursor bookmarkResults = userDatabase.query("userExhibitorTags", new String[]{"exhibitorServerId"}, null, null, null, null, null);
        bookmarks = new HashSet<String>();
        while(bookmarkResults.moveToNext()) {
        	bookmarks.add(bookmarkResults.getString(0));
        }
        bookmarkResults.close();
        mGLRenderer.setBookmarkedBooths(bookmarks);
        mGLView.requestRender();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		mZoomButtonsController.setVisible(true);
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Distances are measured from the previous scroll event, so the map pans in small steps.
		mGLRenderer.scroll(distanceX, distanceY);
		mGLView.requestRender();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Each tap cancels the pending timer and schedules a new one, so the decision comes 300 ms
		// after the last tap. For example, taps 200 ms apart cancel the first timer, and the
		// second fires with tapCount 2 and zooms in.
		if (multiTapTimeout != null) {
			multiTapTimeout.cancel();
		}
		multiTapTimeout = new Timer();
		// Wait briefly to tell a single tap (open exhibitor) from a double tap (zoom in)
		multiTapTimeout.schedule(new TimerTask() {
			@Override
			public void run() {
				switch (tapCount) {
				case 1:
					// This runs on the timer thread and uses the position of the latest tap.
					final GLMapRenderer.Booth booth = mGLRenderer.getBoothAt(
							lastTapX, lastTapY);
					if (booth != null) {
						SQLiteDatabase db = FMDatabase.getDatabase(GLMap.this);
						// Finds an exhibitor linked to the booth, either the booth's named
						// exhibitor or any linked one when the booth names none. Only the first
						// row is used.
						Cursor exhibitor = db.rawQuery("SELECT exhibitors.rowid " +
								"FROM exhibitors " +
								"INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid " +
								"INNER JOIN booths ON booths.rowid = boothExhibitors.boothId " +
								"WHERE (booths.exhibitorId = exhibitors.serverId OR booths.exhibitorId IS NULL) " +
								"and boothExhibitors.boothId = ?", new String[]{Integer.toString(booth.rowid)});
						if (exhibitor.moveToFirst()) {
							long rowid = exhibitor.getLong(0);
							Intent intent = new Intent(GLMap.this, ExhibitorDetailHTML.class);
							intent.putExtra("id", rowid);
							startActivity(intent);
							exhibitor.deactivate();
						}
						exhibitor.close();
					}
					break;
				case 2:
					mGLRenderer.zoomIn(lastTapX, lastTapY);
					// The zoom buttons are changed through the handler because this code runs off
					// the UI thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mZoomButtonsController.setZoomOutEnabled(true);
						}
					});
					mGLView.requestRender();
					break; 
				}
				// Counts other than 1 or 2, such as three quick taps, fall through and are just
				// reset here.
				tapCount = 0;
			}
		}, 300);
		tapCount++;
		int[] glViewOrigin = new int[2];
		mGLView.getLocationOnScreen(glViewOrigin);
		// Converts the tap to coordinates relative to the GL view's on-screen origin, which is
		// what getBoothAt and zoomIn receive.
		lastTapX = e.getX() - glViewOrigin[0];
		lastTapY = e.getY() - glViewOrigin[1];
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch the activity receives goes to the gesture detector, which calls the listener
		// methods above.
		return mDetector.onTouchEvent(event);
	}
}
