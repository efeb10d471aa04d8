/*
 * Collects bitmaps for OpenGL ES 1.0 textures and uploads them in one batch. Each add appends a
 * key (a drawable id or a name) and its bitmap to two parallel lists. loadTextures then generates
 * one GL texture name per entry, maps the key to it, sets linear filtering and uploads the pixels.
 * setTexture binds a texture by its key, and it finds one only after loadTextures has run on the
 * same GL.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLMapRenderer's textures, keyed by drawable id or by name. They are added first, then
 * loadTextures hands them all to GL at once, and setTexture binds one.
 */
public class GLTextures {
	private final GL10 gl;
	private final Context context;
	/**
	 * keys and bitmaps are parallel lists: index i in one belongs with index i in the other.
	 */
	private final ArrayList<Object> keys = new ArrayList<Object>();
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Maps each key to its GL texture name. An Integer drawable id and a String name are different
	 * keys, so both setTexture overloads share this one map.
	 */
	private final HashMap<Object, Integer> textureNames = new HashMap<Object, Integer>();

	public GLTextures(GL10 gl, Context ctx) {
		this.gl = gl;
		context = ctx;
	}

	public void add(int drawableId) {
		keys.add(drawableId);
		// The bitmap is decoded when it is added, not when textures are loaded.
		bitmaps.add(BitmapFactory.decodeResource(context.getResources(), drawableId));
	}

	public void add(String name, Bitmap bitmap) {
		keys.add(name);
		bitmaps.add(bitmap);
	}

	public void loadTextures() {
		int[] names = new int[keys.size()];
		// All names are generated in one call, in the order the keys were added.
		gl.glGenTextures(names.length, names, 0);
		for (int i = 0; i < names.length; i++) {
			textureNames.put(keys.get(i), names[i]);
			// The texture is bound first so that the filter settings and the upload below apply to
			// it.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, names[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			loadBitmap(gl, bitmaps.get(i));
		}
	}

	/**
	 * Uploads a bitmap as RGBA bytes through GL10 alone.
	 */
	private static void loadBitmap(GL10 gl, Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// The buffer holds four bytes per pixel and is direct, because GL reads it from native
		// memory.
		ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
		for (int p : pixels) {
			// Android pixels are packed ARGB ints, so the bytes are written in R, G, B, A order to
			// match GL_RGBA with GL_UNSIGNED_BYTE. Each cast keeps the low 8 bits of its shift;
			// for example, 0x80FF0000 gives FF, 00, 00, 80.
			rgba.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
		}
		// Rewinds the buffer so GL reads from the first byte.
		rgba.position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, rgba);
	}

	public void setTexture(int drawableId) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNames.get(drawableId));
	}

	public void setTexture(String name) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNames.get(name));
	}
}
