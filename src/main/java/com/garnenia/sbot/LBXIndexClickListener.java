/*
 * Click listener that sends a tap on any view to its activity's index screen through
 * onIndexRequested.
 */
package com.garnenia.sbot;

import android.view.View;

class LBXIndexClickListener implements View.OnClickListener {
	final LBXBaseActivity activity;
	LBXIndexClickListener(final LBXBaseActivity act) {
		activity = act;
	}
	@Override
	public void onClick(View v) {
		activity.onIndexRequested();
	}
}
