/*
 * Lists the documents whose type matches the required "type" intent extra, sorted by name. Tapping
 * one looks up its url and hands it to ACTION_VIEW, so whichever app handles that URI opens it.
 */
package com.talnora.android.followme;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.mblv2011.R;

public class ShowDocuments extends ListActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_documents);
        String type = getIntent().getExtras().getString("type");
        // rowid is aliased to _id for SimpleCursorAdapter, so the id passed to onItemClick is the
        // document's rowid.
        Cursor documents = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, name FROM documents WHERE type = ? ORDER BY name", new String[]{type});
        setListAdapter(new SimpleCursorAdapter(this,android.R.layout.simple_list_item_1, documents, new String[]{"name"}, new int[]{android.R.id.text1}));
        getListView().setOnItemClickListener(this);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor doc = FMDatabase.getDatabase(this).rawQuery("SELECT url FROM documents WHERE rowid=?", new String[]{Long.toString(id)});
        doc.moveToFirst();
        // The Intent is built before the cursor is closed because the url is read from that
        // cursor.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(doc.getString(0)));
        doc.close();
        startActivity(i);
        parent.clearFocus();
	}
    
}
