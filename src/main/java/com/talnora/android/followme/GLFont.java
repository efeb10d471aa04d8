/*
 * Turns strings into textured triangles for GL labels. The constructor parses the glyph data into
 * the grid size, the first character code and per-character widths in cell units, then uploads the
 * font image through its own GLTextures. measureText and heightToFitTextInWidth size text from
 * those widths, and drawText writes each character's quad into vertex and texture-coordinate
 * buffers the caller owns. drawText only fills buffers, so the font's texture must be bound with
 * set before the caller draws them.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap font for GL labels. The texture is a grid of square character cells; the glyph data
 * (a raw resource) gives the grid's columns and rows, the first character code and the units per
 * cell, then each character's advance width in those units.
 */
public class GLFont {
	/**
	 * These are the unit-square corners of the two triangles per character, as {x, y}:
	 * (0,0),(0,1),(1,0), then (0,1),(1,1),(1,0). They are scaled by the glyph's width and height
	 * for positions, and by du and dv for texture coordinates.
	 */
	private static final float[][] CORNERS = { {0, 0}, {0, 1}, {1, 0}, {0, 1}, {1, 1}, {1, 0} };
	private final GLTextures texture;
	private final int textureDrawableId;
	private int columns, rows, firstChar;
	/**
	 * Holds the advance width of each character from firstChar on, as a fraction of one cell. It
	 * is empty when the glyph data could not be read, which makes every width 0.
	 */
	private float[] widths;

	public GLFont(GL10 gl, Context ctx, int textureDrawableId, int glyphRawId) {
		this.textureDrawableId = textureDrawableId;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(glyphRawId), "UTF-8"));
			ArrayList<Float> values = new ArrayList<Float>();
			// Lines starting with # are skipped and every other token is read as a number, so the
			// values may be spread over the lines in any layout. A blank line splits into one
			// empty token, which the length check drops.
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.startsWith("#"))
					continue;
				for (String value : line.trim().split("\\s+"))
					if (value.length() > 0)
						values.add(Float.parseFloat(value));
			}
			in.close();
			columns = values.get(0).intValue();
			rows = values.get(1).intValue();
			firstChar = values.get(2).intValue();
			// Each width is divided by units. For example, with units 64, a width value of 32
			// becomes 0.5, which is half a cell.
			float units = values.get(3);
			widths = new float[values.size() - 4];
			for (int i = 0; i < widths.length; i++)
				widths[i] = values.get(i + 4) / units;
		} catch (IOException e) {
			// A read failure leaves columns, rows and firstChar at 0 and no widths, so all text
			// measures 0 wide. The texture is still loaded below.
			widths = new float[0];
		}
		texture = new GLTextures(gl, ctx);
		texture.add(textureDrawableId);
		texture.loadTextures();
	}

	public void set() {
		texture.setTexture(textureDrawableId);
	}

	private float charWidth(char c) {
		// A character before firstChar or past the last width gets width 0, so it takes no space.
		int i = c - firstChar;
		return (i >= 0 && i < widths.length) ? widths[i] : 0;
	}

	/**
	 * The width of the text at the given height.
	 */
	public float measureText(String text, float height) {
		float w = 0;
		for (int i = 0; i < text.length(); i++)
			w += charWidth(text.charAt(i)) * height;
		return w;
	}

	public float heightToFitTextInWidth(String text, float width) {
		// measureText at height 1 gives the text's width per unit of height, so dividing by it
		// gives the height at which the text spans exactly width. For example, widths summing to 4
		// cells in a width of 100 give a height of 25.
		return width / measureText(text, 1);
	}

	/**
	 * Writes 6 vertices (two triangles) per character from vertexOffset on, with their texture
	 * coordinates in the font's grid.
	 */
	public void drawText(GL10 gl, String text, float x, float y, float z, float height, FloatBuffer vertices, FloatBuffer textureCoords, int vertexOffset) {
		float cx = x;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			float w = charWidth(c) * height;
			int cell = c - firstChar;
			// Converts the cell index to a grid position, row by row from the top-left. With 8
			// columns and 4 rows, cell 10 is column 2, row 1, so u = 0.25 and v = 0.25.
			float u = (float) (cell % columns) / columns, v = (float) (cell / columns) / rows;
			// The horizontal texture span is the glyph's width fraction of a cell, so a narrow
			// glyph samples only the left part of its cell.
			float du = charWidth(c) / columns, dv = 1f / rows;
			for (int k = 0; k < 6; k++) {
				// n is the vertex index in the whole buffer, with 3 floats per position and 2 per
				// texture coordinate. The buffers must therefore hold vertexOffset + 6 × text
				// length vertices.
				int n = vertexOffset + i * 6 + k;
				vertices.put(n * 3, cx + CORNERS[k][0] * w);
				vertices.put(n * 3 + 1, y + CORNERS[k][1] * height);
				vertices.put(n * 3 + 2, z);
				textureCoords.put(n * 2, u + CORNERS[k][0] * du);
				textureCoords.put(n * 2 + 1, v + CORNERS[k][1] * dv);
			}
			// Moves to the next character's left edge.
			cx += w;
		}
	}
}
