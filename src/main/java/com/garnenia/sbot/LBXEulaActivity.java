/*
 * Shows the licence text from a raw resource with accept and refuse buttons. Accept finishes with
 * RESULT_OK and refuse finishes with RESULT_CANCELED.
 */
package com.garnenia.sbot;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LBXEulaActivity extends LBXBaseActivity {
	private static final String TAG = "LBXEulaActivity";

	@Override
	protected void setView() {
		setContentView(R.layout.eula);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		final TextView tv = (TextView)findViewById(R.id.eula_text);

		InputStream inputStream = getResources().openRawResource(R.raw.eula);
		StringBuilder sb = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		String read = null;
		try {
			// Each line is re-appended with "\n", and an IOException leaves whatever text was read
			// so far on screen.
			while ((read = in.readLine()) != null) {
				sb.append(read).append("\n");
			}
			inputStream.close();
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		}

		tv.setText(sb.toString());

		findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAccept();
			}
		});

		findViewById(R.id.refuse_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRefuse();
			}
		});
	}

	protected void onAccept() {
		setResult(RESULT_OK);
		finish();
	}

	protected void onRefuse() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
