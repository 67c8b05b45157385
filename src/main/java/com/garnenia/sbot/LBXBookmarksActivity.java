/*
 * Lists the user's bookmarks with the list machinery it inherits, using a fixed bookmarks address
 * in place of any intent extra, and shows instructions when the list is empty.
 */
package com.garnenia.sbot;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

public class LBXBookmarksActivity extends LBXListActivity {
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
	    	setLBXTitle("Bookmarks");
	    	// mAddress here comes from the overridden getAddress, which the base onCreate has
	    	// already called.
	    	mQueryBuilder = mAddress.queryBuilder().setQuery(LBXProvider.Projection.BOOKMARK);
	    	showListForQuery();
	    }
	}
	
	@Override
	protected LBXAddress getAddress() {
		return LBXAddress.fromPackage(LBXAddress.Package.BOOKMARKS);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.collections_index_options_menu, menu);
		return true;
	}

	@Override
	protected void onNoListResults() {
		Log.i(TAG, "No list results");
		TextView textView = (TextView) findViewById(R.id.textview);
		// The instructions view is shown only when the list comes back empty.
		textView.setVisibility(TextView.VISIBLE);
		textView.setText(R.string.instructions_bookmarks);
	}
}
