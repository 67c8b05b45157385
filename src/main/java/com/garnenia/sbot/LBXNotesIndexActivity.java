/*
 * Shows the notes index as the root of the annotations package, relying on the base list activity
 * for querying and display. Only a VIEW intent sets the address, the title and the BOOKMARK query
 * before the list is shown. An empty result shows instruction text instead.
 */
package com.garnenia.sbot;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

public class LBXNotesIndexActivity extends LBXListActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
            // This is the root of the annotations index
            mAddress = LBXAddress.fromPackage(LBXAddress.Package.ANNOTATIONS);
            setLBXTitle("Notes");
            mQueryBuilder = mAddress.queryBuilder().setQuery(LBXProvider.Projection.BOOKMARK);
            showListForQuery();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.annotations_index_options_menu, menu);
        return true;
    }

    /**
     * Called when the query returns nothing; it makes the instructions text visible in place of
     * the list.
     */
    @Override
    protected void onNoListResults() {
        Log.i("LBXBaseActivity", "No list results");
        TextView textview = (TextView) findViewById(R.id.textview);
        textview.setVisibility(View.VISIBLE);
        textview.setText(R.string.instructions_annotations);
    }
}
