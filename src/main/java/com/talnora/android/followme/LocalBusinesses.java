/*
 * Lists the local businesses stored in the localPlaces table and opens a detail screen for the one
 * tapped. onCreate builds the action bar, then setupLocalBusinessesList queries every row sorted
 * by name and binds it to the list, and onItemClick hands the tapped row's id to
 * LocalBusinessDetail.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.mblv2011.R;

public class LocalBusinesses extends TimedListActivity implements
                          AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTimedAction("LocalBusinesses");
    setContentView(R.layout.local_businesses_list);

    ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
    actionBar.setText(SyncEngine.localizeString(this,"Local Businesses"));
    actionBar.setOnItemPressedListener(this);
    setupLocalBusinessesList();
    getListView().setOnItemClickListener(this);
  }

  private void setupLocalBusinessesList(){
    SQLiteDatabase db = FMDatabase.getDatabase(getApplicationContext());
    // CursorAdapter needs an _id column, so rowid is aliased to it. Sorting on upper(name) makes
    // the order ignore case, so "apple" sits next to "Apple".
    Cursor c = db.query("localPlaces",
                        new String[] {"rowid as _id", "name"},
                        null, null, null, null, "upper(name)");
    // The activity takes over the cursor's lifecycle, so it is not closed here.
    startManagingCursor(c);
    // Column index 1 of this projection is "name", which is what is passed as the alpha column.
    setListAdapter(new AlphaSimpleCursorAdapter(this,
                                android.R.layout.simple_list_item_1,
                                   c, 1,
                                   new String[] { "name" },
                                   new int[] { android.R.id.text1 }));
  }

  public void onItemPressed(ActionBar actionBar, int index) { }

  /**
   * The id is the row's _id, that is its rowid in localPlaces, because of the alias in the query.
   */
  public void onItemClick(AdapterView<?> parent,
                          View view,
                          int position,
                          long id) {
   Intent i = new Intent(this, LocalBusinessDetail.class);
    i.putExtra("id", id);
    startActivity(i);
    parent.clearFocus();
  }

  /**
   * Only rows whose cursor column 3 is not -1 are recolored. The caption turns opaque black, and
   * the background gets the color with its alpha forced to full, so 0x00FF8800 becomes 0xFFFF8800.
   */
  private static class LocalBusinessesListAdapter extends AlphaSimpleCursorAdapter {
    public LocalBusinessesListAdapter(Context ctx, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
      super(ctx, layout, c, alphaColumn, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);

      // Column 3 holds the row color; -1 means no color
      int color = getCursor().getInt(3);
      if(color != -1) {
        TextView text = (TextView)view.findViewById(R.id.caption);
        text.setTextColor(0xFF000000);
        view.setBackgroundColor(color | 0xFF000000);
      }

      return view;
    }
  }

}
