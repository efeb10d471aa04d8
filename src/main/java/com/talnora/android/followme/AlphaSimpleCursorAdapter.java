/*
 * Lets a fast-scrolling list jump by letter. Rows are bound as SimpleCursorAdapter binds them, and
 * the three SectionIndexer calls go straight to an AlphabetIndexer built over the same cursor, so
 * sections and positions both come from the letters of one column.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter that indexes its list by the first letters of alphaColumn for fast
 * scrolling. The column is read only when the index is asked for a section or position.
 */
public class AlphaSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	private final AlphabetIndexer indexer;

	public AlphaSimpleCursorAdapter(Context context, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
		super(context, layout, c, from, to);
		// The alphabet's first entry is a space, so section 0 comes before A. AlphabetIndexer
		// binary-searches the cursor, so the cursor must already be sorted on alphaColumn.
		indexer = new AlphabetIndexer(c, alphaColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return indexer.getSectionForPosition(position);
	}

	public Object[] getSections() {
		return indexer.getSections();
	}
}
