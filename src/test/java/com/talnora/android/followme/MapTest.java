/*
 * Tests the interactive booth map by driving GLMap's renderer directly with a GL10 proxy that
 * records each call. openMap syncs the show, caches the map image and opens the map for place 1,
 * then calls the renderer's surface-created, surface-changed and draw-frame callbacks in that
 * order on a 320 × 240 surface. Tests convert map units to surface pixels with the renderer's
 * offset and zoom, then tap, scroll or zoom through the activity. Zooms run on a second thread
 * while the main looper's clock moves on.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@Config(shadows = ShadowZoomButtons.class)
public class MapTest extends AppTest {
	/** GL calls made through a GL10 stand-in that hands out texture names. */
	final List<String> calls = new ArrayList<String>();
	int textureNames;
	/**
	 * Every GL10 call is recorded as its name followed by its numeric arguments, such as
	 * "glDrawArrays <mode> 0 20". Array and buffer arguments are left out.
	 */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
		// glGenTextures fills the requested slots with 1, 2, 3 and so on, counting across the
		// whole test, so each texture gets a distinct name.
		if (method.getName().equals("glGenTextures"))
			for (int i = 0; i < (Integer) args[0]; i++)
				((int[]) args[1])[(Integer) args[2] + i] = ++textureNames;
		StringBuilder call = new StringBuilder(method.getName());
		for (Object a : args == null ? new Object[0] : args)
			if (a instanceof Number)
				call.append(' ').append(a);
		calls.add(call.toString());
		return null;
	});

	GLMap map;
	GLMapRenderer renderer;

	/** Opens the sample show's interactive map and drives its renderer as GLSurfaceView would. */
	void openMap(Intent intent) throws Exception {
		sync();
		cacheImages("https://static.cdn.example/mbl2011/maps/hall.png");
		map = open(GLMap.class, intent.putExtra("id", 1L));
		renderer = map.mGLRenderer;
		// The callbacks are called in the order GLSurfaceView uses: surface created, surface
		// changed, then one frame.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 320, 240);
		renderer.onDrawFrame(gl);
	}

	float screenX(float mapX) {
		// Converts map units to surface pixels: add the offset (0, or negative once scrolled),
		// then scale by the zoom. For example, at zoom 0.8 with offset 0, map x 60 becomes pixel
		// 48.
		return (mapX + renderer.offsetX) * renderer.zoomLevel;
	}

	float screenY(float mapY) {
		return (mapY + renderer.offsetY) * renderer.zoomLevel;
	}

	/** A tap at a point of the map view, given to the activity in window coordinates. */
	void tap(float x, float y) {
		int[] origin = new int[2];
		map.mGLView.getLocationOnScreen(origin);
		// onSingleTapUp takes window coordinates, so the view's on-screen origin is added to the
		// point inside the view.
		map.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + origin[0], y + origin[1], 0));
	}

	/** Runs a zoom on another thread while Robolectric's clock is moved on, as its animation waits on it. */
	static void zoom(Runnable action) throws Exception {
		Thread t = new Thread(action);
		t.start();
		// Each round moves the clock on by 100 ms and gives the thread 20 ms to finish, for at
		// most 100 rounds. The zoom must be done by then.
		for (int i = 0; i < 100 && t.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			t.join(20);
		}
		assertFalse(t.isAlive());
	}

	@Test
	public void tapOnABoothOpensItsExhibitor() throws Exception {
		openMap(new Intent());
		tap(screenX(60), screenY(180));
		waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
		Intent exhibitor = started(map);
		assertEquals(ExhibitorDetailHTML.class.getName(), exhibitor.getComponent().getClassName());
		// Booth 104 is linked to two exhibitors; its own exhibitorId picks Zeta Systems.
		assertEquals(3, exhibitor.getLongExtra("id", 0));
	}

	@Test
	public void boothsLabelsAndBackgroundAreDrawnInTheirColours() throws Exception {
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId) VALUES ('EX2')");
		openMap(new Intent().putExtra("selectedExhibitorId", "EX1").putExtra("initialBoothId", 1L));
		// Booths 101, 102 and 104 are filled; 103 (colour -2) is hidden and the stage is not a booth.
		assertEquals(3, calls.stream().filter(c -> c.startsWith("glDrawArrays " + GL10.GL_TRIANGLE_FAN)).count());
		int fan = calls.indexOf("glDrawArrays " + GL10.GL_TRIANGLE_FAN + " 0 4");
		// glColor4f is recorded just before each fan, so the call before the fan at vertex 0 is
		// that booth's colour.
		assertEquals("glColor4f 0.8 0.0 0.0 0.0", calls.get(fan - 1));
		// This second colour comes from the exhibitor tag inserted at the start of the test.
		assertTrue(calls.contains("glColor4f 0.8 0.8 0.0 0.0"));
		// 20 booth corners, then 4 labels of 3 characters at 6 vertices each, then the background.
		assertTrue(calls.contains("glDrawArrays " + GL10.GL_TRIANGLES + " 20 72"));
		assertTrue(calls.contains("glDrawArrays " + GL10.GL_TRIANGLES + " 92 6"));
		// There is one glTexImage2D call per texture uploaded to this GL.
		assertEquals(4, calls.stream().filter(c -> c.startsWith("glTexImage2D")).count());
		// A label's first character starts at its booth's corner.
		assertEquals(20, renderer.boothVerticies.get(20 * 3), 0);
		assertEquals(20, renderer.boothVerticies.get(20 * 3 + 1), 0);
		// The initial booth (100 x 80) fills a quarter of the 320 x 240 surface and is in view.
		assertEquals(Math.min(320 / 100f, 240 / 80f) / 4, renderer.zoomLevel, 0.001);
		// The visible span starts at -offsetX and is 320 / zoom map units wide, about 427 at zoom
		// 0.75. It must cover the booth's x range from 20 to 120.
		assertTrue(-renderer.offsetX <= 20 && -renderer.offsetX + 320 / renderer.zoomLevel >= 120);
	}

	@Test
	public void getBoothAtFindsTheBoothUnderAPointOnly() throws Exception {
		openMap(new Intent());
		// Points inside booths 101 and 102 find them. (130, 60) and (390, 290) lie in no booth and
		// give null.
		assertEquals("101", renderer.getBoothAt(screenX(70), screenY(60)).number);
		assertEquals("102", renderer.getBoothAt(screenX(230), screenY(30)).number);
		assertNull(renderer.getBoothAt(screenX(130), screenY(60)));
		assertNull(renderer.getBoothAt(screenX(390), screenY(290)));
	}

	@Test
	public void tapFindsTheBoothWhereThePlaceOffsetsDrawIt() throws Exception {
		sync();
		FMDatabase.getDatabase(app).execSQL("UPDATE places SET offsetX = -120 WHERE rowid = 1");
		openMap(new Intent());
		// Booth 101 (x 20 to 120) is drawn 120 units right, over booth 102's map units.
		assertEquals("101", renderer.getBoothAt(screenX(70 + 120), screenY(60)).number);
	}

	@Test
	public void zoomAndDragStayWithinTheMap() throws Exception {
		openMap(new Intent());
		float whole = renderer.zoomLevel;
		// The whole 400 × 300 map fits the 320 × 240 surface at zoom 0.8. That is the lowest zoom,
		// so zooming out is refused there.
		assertEquals(Math.min(320 / 400f, 240 / 300f), whole, 0.001);
		assertFalse(renderer.canZoomOut());

		zoom(() -> map.onZoom(true));
		// One zoom-in step doubles the zoom.
		assertEquals(whole * 2, renderer.zoomLevel, 0.001);
		// A large negative scroll tries to move past the top-left corner, and the offsets stop at
		// 0.
		map.onScroll(null, null, -1000, -1000);
		assertEquals(0, renderer.offsetX, 0);
		assertEquals(0, renderer.offsetY, 0);
		map.onScroll(null, null, 10000, 10000);
		// At zoom 1.6 the view spans 200 × 150 map units, so the offsets stop at -(400 - 200) =
		// -200 and -(300 - 150) = -150.
		assertEquals(-(400 - 320 / renderer.zoomLevel), renderer.offsetX, 0.01);
		assertEquals(-(300 - 240 / renderer.zoomLevel), renderer.offsetY, 0.01);

		// Two taps in a row on booth 101 open nothing. The wait below runs the clock until
		// tapCount is back to 0, and then no activity has been started.
		tap(screenX(70), screenY(60));
		tap(screenX(70), screenY(60));
		zoom(() -> {
			while (map.tapCount != 0)
				Thread.yield();
		});
		assertNull(shadowOf(map).peekNextStartedActivity());

		// The shadow records whether the zoom-out button is enabled.
		ShadowZoomButtons buttons = Shadow.extract(map.mZoomButtonsController);
		assertTrue(buttons.zoomOutEnabled);
		zoom(() -> map.onZoom(false));
		zoom(() -> map.onZoom(false));
		// Back at the whole-map zoom, the zoom-out button is disabled and zoomOut returns false.
		assertEquals(whole, renderer.zoomLevel, 0.001);
		assertFalse(buttons.zoomOutEnabled);
		assertFalse(renderer.zoomOut());
	}
}
