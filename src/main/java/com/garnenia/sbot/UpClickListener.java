/*
 * Click listener that tells the given branch activity to begin its up dialog when the view is
 * clicked.
 */
package com.garnenia.sbot;

import android.view.View;

class UpClickListener implements View.OnClickListener {
	final LBXBranchActivity branch;
	
	UpClickListener(final LBXBranchActivity activity) {
		branch = activity;
	}
	
	@Override
	public void onClick(View v) {
		branch.commenceUpDialog();
	}

}
