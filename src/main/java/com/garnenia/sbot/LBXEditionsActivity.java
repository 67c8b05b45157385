/*
 * Lists the libraries a user can open and hands the chosen one to the login screen. On create it
 * fills the local database on a worker thread behind a progress dialog. It then queries unexpired
 * editions, then expired ones, and builds one list of header rows and item rows for the adapter.
 * If there are no unexpired editions and a default code resource is set, login for that code
 * starts at once instead of showing the list. The login result is passed up, and it closes this
 * screen only when it is OK or RESULT_QUIT.
 */
package com.garnenia.sbot;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class LBXEditionsActivity extends LBXListActivity {
	/**
	 * Shared by the fill callbacks and onPause, which can each dismiss it.
	 */
	private ProgressDialog mPd;
	private static final String NOT_SIGNED_IN = "Not signed in", SIGNED_IN = "Signed in";
	/**
	 * Header rows hold type, title and an empty string. Item rows hold type, name, message, code
	 * and signed-in label. List position indexes this list directly in the click handler.
	 */
	private List<String[]> mSortedOrgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPd = new ProgressDialog(this);
		// RESULT_QUIT stands until login finishes, so leaving without a choice reports it.
		setResult(RESULT_QUIT, new Intent());
		// this will populate the local db, then fire off displayOrgs
		getLists();
	}
	public void getLists() {
		mPd.setMessage("Fetching data...");
		mPd.show();

		// Both callbacks dismiss only if the dialog is still showing, since onPause may already
		// have dismissed it.
		final Runnable onEditionsPopulated = new Runnable() { public void run() {
			if (mPd.isShowing())
				mPd.dismiss();
			displayOrgs();
		} }, onEditionsPopulatedTimeout = new Runnable() { public void run() {
			if (mPd.isShowing())
				mPd.dismiss();
			setResult(RESULT_TIMEOUT, new Intent());
			finish();
		} };

		final Handler handler = new Handler();
		// The database fill runs off the UI thread. Both outcomes post back through a handler
		// created on the UI thread. On failure the screen finishes with RESULT_TIMEOUT.
		new Thread(new Runnable() { public void run() {
			if (LBXDbManager.getUserDatabase().populateEditions())
				handler.post(onEditionsPopulated);
			else
				handler.post(onEditionsPopulatedTimeout);
		} }).start();
	}
	/**
	 * Reset here so the active rows come first and loadInactiveOrgs appends after them.
	 */
	public void displayOrgs() {
		setLBXTitle("Choose a library");
		mSortedOrgs = new ArrayList<String[]>();
		// called once we know the users's organizations.
		loadQuery(LBXLoader.ACTIVE, new LBXQueryBuilder(null,
				LBXProvider.Projection.EDITION,
				LBXProvider.Selection.NOT_EXPIRED), new LBXBaseActivity.LBXQueryListener() {
					public void onFinish(Cursor cursor) {
						// A null cursor leaves the screen without a list adapter.
						if (cursor != null) {
							if (cursor.getCount() > 0) {
								String[] bucket = { LBXArrayAdapter.TYPE_EXPANDED_YES, SIGNED_IN, "" };
								mSortedOrgs.add(bucket);
								cursor.moveToFirst();
								final int				name 		= cursor.getColumnIndexOrThrow("name"),
								code		= cursor.getColumnIndexOrThrow("code");
								do {
									String[] credentials = { 
											LBXArrayAdapter.TYPE_EXPANDED_NO, 
											cursor.getString(name), 
											"Library activated.", 
											cursor.getString(code), 
											SIGNED_IN }; 
									mSortedOrgs.add(credentials);
								} while (cursor.moveToNext());
								// The inactive query starts only after the active rows are added,
								// which keeps the section order.
								loadInactiveOrgs();
							} else {
								// With no active editions, an empty default code falls back to the
								// inactive list. A non-empty code starts login for it with
								// signed-in false and no STORE_KEY.
								String defaultCode = getString(R.string.app_default_code);
								if (defaultCode == null || defaultCode.length() == 0) {
									loadInactiveOrgs();
									return;
								}
								startLoginForOrganization(getString(R.string.app_name), defaultCode, false, false);
							}
						}
					}
				});
	}
	public void loadInactiveOrgs() {
		loadQuery(LBXLoader.INACTIVE, new LBXQueryBuilder(null,
				LBXProvider.Projection.EDITION,
				LBXProvider.Selection.EXPIRED), new LBXBaseActivity.LBXQueryListener() {
					public void onFinish(Cursor cursor) {
						if (cursor != null) {
							if (cursor.getCount() > 0) {
								String[] bucket = { LBXArrayAdapter.TYPE_EXPANDED_YES, NOT_SIGNED_IN, "" };
								mSortedOrgs.add(bucket);
								cursor.moveToFirst();
								final int				name 		= cursor.getColumnIndexOrThrow("name"),
								code		= cursor.getColumnIndexOrThrow("code");
								do {
									// One fixed edition name gets the open-join message, and every
									// other one gets the members-only text.
									String publicMessage = 
											cursor.getString(name).equals("GarneNia")
													? "Anyone can join!" : "Members only.";
											String[] credentials = { 
													LBXArrayAdapter.TYPE_EXPANDED_NO, 
													cursor.getString(name), 
													publicMessage,
													cursor.getString(code),
													NOT_SIGNED_IN }; 
											mSortedOrgs.add(credentials);
								} while (cursor.moveToNext());
							}

								// The empty check runs after both queries, so it fires only when
								// neither added any row. The dialog's OK closes the screen.
								if (mSortedOrgs.size() == 0) {
									// nothing in local DB and nothing from external DB
									AlertDialog.Builder builder = new AlertDialog.Builder(
											LBXEditionsActivity.this);
									builder.setTitle("No connection")
									.setMessage(R.string.message_no_connection)
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}


								// Finally, issue the adapter
								ListView lv = (ListView)findViewById(R.id.list);
								// The adapter is set even when the list is empty, behind the
								// dialog.
								lv.setAdapter(new LBXArrayAdapter(
										LBXEditionsActivity.this, mSortedOrgs));
								lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										String[] orgInfo = mSortedOrgs.get(position);
										// Clicks on header rows are ignored. Item rows pass name,
										// code and whether they sit under the signed-in header.
										if (orgInfo[0].equals(LBXArrayAdapter.TYPE_EXPANDED_NO)) {
											startLoginForOrganization(orgInfo[1], orgInfo[3],
													orgInfo[4].equals(SIGNED_IN), true);
										}
									}
								});


						}
					}
				});
	}
	/**
	 * STORE_KEY is added only when shouldStartActivity is true, so the default-code path never
	 * sends it.
	 */
	protected void startLoginForOrganization(String name, String orgCode, boolean isSignedIn, boolean shouldStartActivity) {
		Intent loginActivity = new Intent(getApplicationContext(), LBXLoginActivity.class);
		loginActivity.setAction(Intent.ACTION_EDIT); 
		loginActivity.putExtra(KEY_EDITION_NAME, name);
		loginActivity.putExtra(KEY_EDITION_CODE, orgCode);
		loginActivity.putExtra(KEY_SIGNED_IN, isSignedIn);
		if (shouldStartActivity) {
			loginActivity.putExtra(STORE_KEY, shouldStartActivity);
		}

		// REQUEST_LOGIN is the request code that onActivityResult matches.
		startActivityForResult(loginActivity, REQUEST_LOGIN);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only OK or RESULT_QUIT from login closes this screen and passes the login result up.
		// Any other code keeps the list open.
		if (requestCode == REQUEST_LOGIN && 
				(resultCode == RESULT_OK || resultCode == RESULT_QUIT)) {
			setResult(resultCode, intent);
			finish();
		}
	}

	@Override
	public void onPause() {
		// Dismissing on pause keeps the dialog from staying attached to an activity that is
		// leaving the screen.
		if (mPd.isShowing()) mPd.dismiss();
		super.onPause();
	}
}
