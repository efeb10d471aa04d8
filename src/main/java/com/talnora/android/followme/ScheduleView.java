/*
 * Draws one day of the user's schedule items as colored blocks on a 24-hour grid into a cached
 * bitmap, at 88 px per hour. While drawing it records each block's rectangle and row id in two
 * parallel lists, which touch handling uses for hit tests. A tap opens the item, and a long-press
 * stores the row id and shows the context menu, whose info object hands that id to the activity.
 * setCurrentDate must be called before the first draw, since drawing reads currentDate.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduleView extends View implements GestureDetector.OnGestureListener {
	/**
	 * 88 px per hour gives a 2112 px day; the darker half-hour line sits 44 px below each hour
	 * line.
	 */
	final float HOUR_RENDER_HEIGHT = 88;
	/**
	 * Rebuilt by onDraw whenever it is null or its size no longer matches the measured size;
	 * resetCache forces a rebuild.
	 */
	Bitmap cache;
	/**
	 * Parallel to drawnItems: index i holds the rectangle of the item whose row id is at index i.
	 */
	private ArrayList<RectF> drawnItemRectangles;
	private ArrayList<Long> drawnItems;
	private GestureDetector gestureDetector;
	Date currentDate;
	long contextMenuRowid;
	
	public ScheduleView(Context ctx){
		super(ctx);
		initView(ctx);
	}
	
	public ScheduleView(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		initView(ctx);
	}
	
	private void initView(Context ctx){
		gestureDetector = new GestureDetector(ctx, this);
		gestureDetector.setIsLongpressEnabled(true);
	}
	
	public void setCurrentDate(Date date){
		currentDate = date;
		resetCache();
		invalidate();
	}
	
	public Date getCurrentDate(){
		return currentDate;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(cache == null || cache.getWidth() != getMeasuredWidth() || cache.getHeight() != getMeasuredHeight()){
			if(cache != null){
				cache.recycle();
			}
			// The bitmap is only redrawn here, so later draws blit it without querying the
			// database again.
			cache = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(cache);
			innerDraw(c);
		}
		canvas.drawBitmap(cache, 0f, 0f, null);
	}
	
	public void resetCache(){
		cache = null;
	}
	
	private void innerDraw(Canvas canvas){
		drawnItems = new ArrayList<Long>();
		drawnItemRectangles = new ArrayList<RectF>();
		try {
			Paint lightGrayPaint = new Paint();
			Paint darkGrayPaint = new Paint();
			Paint whitePaint = new Paint();
			lightGrayPaint.setARGB(255, 200, 200, 200);
			darkGrayPaint.setARGB(255, 80, 80, 80);
			whitePaint.setARGB(255, 255, 255, 255);
			canvas.drawLine(50, 0, 50, getMeasuredHeight(), lightGrayPaint);
			// Hour labels start at midnight of currentDate's day in the show time zone and advance
			// one hour per grid row.
			GregorianCalendar now = new GregorianCalendar(FMDatabase.getTimeZone(getContext()));
			now.setTime(currentDate);
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			for(int x = 0; x < 24; x++){
				canvas.drawLine(0, HOUR_RENDER_HEIGHT * x, getMeasuredWidth(), HOUR_RENDER_HEIGHT * x, lightGrayPaint);
				canvas.drawLine(50, x * HOUR_RENDER_HEIGHT + 44, getMeasuredWidth(), x * HOUR_RENDER_HEIGHT + 44, darkGrayPaint);
				SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
				timeFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));
				String dateText = timeFormat.format(now.getTime());
				// Labels are right-aligned to the vertical line at x = 50 by subtracting their
				// measured width.
				canvas.drawText(dateText, 50 - lightGrayPaint.measureText(dateText), x * HOUR_RENDER_HEIGHT + lightGrayPaint.getTextSize(), lightGrayPaint);
				now.add(Calendar.HOUR_OF_DAY, 1);
			}
			SimpleDateFormat queryDateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
			long begin = currentDate.getTime() / 1000;
			// The query window is one day of epoch seconds from currentDate, so item dates are
			// compared in seconds.
			long end = currentDate.getTime() / 1000 + 60 * 60 * 24;
			Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT rowid, name, date, duration, color FROM userScheduleItems WHERE IFNULL(isDeleted,0) <> 1 AND date >= ? AND date < ? ORDER BY date", 
					new String[]{Long.toString(begin), Long.toString(end)});
			while(c.moveToNext()){
				// hour is the offset from currentDate in hours, and duration is divided by 60 to
				// get hours. For example, an item 5400 s in with a duration of 90 gives hour 1.5,
				// so its block spans y 132 to 264.
				double hour = (c.getDouble(2) - currentDate.getTime() / 1000.) / 60. / 60.;
				double duration = c.getDouble(3) / 60.;
				Paint colorPaint = new Paint();
				// The color column is a packed RGB int: bits 16 to 23 are red, 8 to 15 green and 0
				// to 7 blue, drawn fully opaque.
				colorPaint.setARGB(255, (c.getInt(4) >> 16) &0xFF, (c.getInt(4) >> 8) &0xFF, c.getInt(4) &0xFF);
				RectF itemRect = new RectF(50, (float)(HOUR_RENDER_HEIGHT * hour), getMeasuredWidth(), (float) ((hour + duration) * HOUR_RENDER_HEIGHT));
				canvas.drawRoundRect(itemRect, 10, 10, colorPaint);
				canvas.save();
				// Clipping keeps the name inside its block; save and restore remove the clip
				// before the next item.
				canvas.clipRect(itemRect);
				canvas.drawText(c.getString(1), itemRect.left, itemRect.top + whitePaint.getTextSize(), whitePaint);
				canvas.restore();
				drawnItems.add(c.getLong(0));
				drawnItemRectangles.add(itemRect);
			}
			c.close();
		} catch(Exception e){
			System.out.println("BAHAHAH");
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	
	private int measureWidth(int m){
		int specMode = MeasureSpec.getMode(m);
		int specSize = MeasureSpec.getSize(m);
		if(specMode == MeasureSpec.UNSPECIFIED){
			// An unspecified width falls back to 100 px; otherwise the offered size is used.
			return 100;
		}
		return specSize;
	}
	
	private int measureHeight(int m){
		// The height ignores the spec and is always the full 24-hour grid.
		return (int) (HOUR_RENDER_HEIGHT * 24);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent m){
		return gestureDetector.onTouchEvent(m);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false when the touch starts outside every block means the rest of that gesture
		// is not delivered here, so taps on empty space go to the parent.
		for(RectF r : drawnItemRectangles){
			if(r.contains(e.getX(), e.getY())){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	protected ContextMenuInfo getContextMenuInfo() {
		ContextMenuInfo inf = new ContextMenuInfo();
		// Supplies the row id that onLongPress stored just before calling showContextMenu.
		inf.rowid = contextMenuRowid;
		return inf;
	}
	
	public class ContextMenuInfo implements ContextMenu.ContextMenuInfo {
		long rowid;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		// The search runs from last to first, so where blocks overlap the one drawn on top wins.
		for(int x = drawnItemRectangles.size()-1; x>=0; x--){
			if(drawnItemRectangles.get(x).contains(e.getX(), e.getY())){
				contextMenuRowid = drawnItems.get(x);
				showContextMenu();
				break;
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		for(int x = drawnItemRectangles.size()-1; x>=0; x--){
			if(drawnItemRectangles.get(x).contains(e.getX(), e.getY())){
				openEventWithRowid(drawnItems.get(x));
				break;
			}
		}
		return true;
	}

	public void openEventWithRowid(long rowid) {
		Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT scheduleServerId, rowid FROM userScheduleItems WHERE rowid = ?", 
				new String[]{Long.toString(rowid)});
		c.moveToFirst();
		// A non-null scheduleServerId links the item to a show schedule, so EventDetail opens for
		// the matching schedules row in FMDatabase. Otherwise the user's own item opens in
		// EditEvent by its rowid.
		if(!c.isNull(0)){
			Cursor records = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[]{c.getString(0)});
			records.moveToFirst();
			Intent i = new Intent(getContext(), EventDetail.class);
			i.putExtra("id", records.getLong(0));
			getContext().startActivity(i);
			records.close();
		} else {
			Intent i = new Intent(getContext(), EditEvent.class);
			i.putExtra("id", rowid);
			getContext().startActivity(i);
		}
		c.close();
	}

	public void removeEventWithRowid(long rowid) {
		UserDatabase.getDatabase(getContext()).execSQL("DELETE FROM userScheduleItems WHERE rowid = ?", new String[]{Long.toString(rowid)});
		// The cache is dropped so the next draw queries again and the deleted block disappears.
		resetCache();
		invalidate();
	}
}
