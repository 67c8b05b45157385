package com.garnenia.sbot;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the help text for the help type it is given: 0 general, 1 leaf, 2 annotations, 3 search,
 * 4 notes.
 */
public class LBXHelpActivity extends LBXBaseActivity {

	@Override
	protected void setView() {
		setContentView(R.layout.help);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLBXTitle("Help");
		final String[] help = getResources().getStringArray(R.array.help);
		((TextView) findViewById(R.id.help_text)).setText(help[mIntent.getIntExtra(HELP_KEY, 0)]);
	}
}
