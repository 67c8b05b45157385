/*
 * Click listener that asks the given branch activity to start a search through its
 * onSearchRequested.
 */
package com.garnenia.sbot;

import android.view.View;

class SearchClickListener implements View.OnClickListener {
	final LBXBranchActivity branch;
	
	SearchClickListener(final LBXBranchActivity activity) {
		branch = activity;
	}
	
	@Override
	public void onClick(View v) {
		branch.onSearchRequested();
	}

}
