/*
 * Shows one store item and lets the user download it. onCreate shows a wait dialog and starts a
 * worker that posts the item code, and the edition if known, to the inventory endpoint. On success
 * the UI thread resolves the edition if it is missing or "garnenia" by matching the item's brands
 * against unexpired editions. It then looks up that edition's username, fills in the details and
 * reveals the Download button. Downloading either provisions a ".bulk" item on the server or hands
 * one code and version pair to LBXDownloadService. Progress broadcasts are received only between
 * onResume and onPause.
 */
package com.garnenia.sbot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBXStoreItemActivity extends LBXDownloadActivity {

	private static final String TAG = "LBXStoreItemActivity";
	
	private TextView mTitleText;
	private TextView mDetailText;
	private Button mDownloadButton;
	private String mEditionCode;
	private String mItemCode;
	private String mVersion;
	private JSONObject mItemJSON;

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter f = new IntentFilter();
		f.addAction(LBXDownloadService.INTENT_PROGRESS);
		// Delivers progress broadcasts on mHandler's thread; RECEIVER_NOT_EXPORTED limits them to
		// broadcasts from this app.
		ContextCompat.registerReceiver(this, mIntentReceiver, f, null, mHandler, ContextCompat.RECEIVER_NOT_EXPORTED);
		mReceiversRegistered = true;		
	}

	@Override
	public void onPause() {
		// The flag stops a second unregister, which would throw because the receiver is no longer
		// registered.
		if (mReceiversRegistered) {
			unregisterReceiver(mIntentReceiver);
			mReceiversRegistered = false;
		}
		super.onPause();
	}

	@Override
	protected void setView() {
		setContentView(R.layout.store_item);		
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    mTitleText = (TextView) findViewById(R.id.item_title);
	    mDetailText = (TextView) findViewById(R.id.item_detail);
	    mDownloadButton = (Button) findViewById(R.id.download_button);
	    
	    final Intent intent = getIntent();
    	mEditionCode = intent.getStringExtra(KEY_EDITION_CODE);
    	mItemCode = intent.getStringExtra(KEY_ITEM_CODE);

    	// The username is looked up later from the matching edition
    	mUsername = null;
    	
    	String itemTitle = intent.getStringExtra(KEY_ITEM_TITLE);
    	mTitleText.setText(itemTitle);
    	setLBXTitle(itemTitle);
    	// Runs on the UI thread once mItemJSON holds the parsed reply. It chains the edition
    	// lookup, then findItem, then showItem.
    	final Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				try {
					// The version saved here is later sent with each download and included in the
					// payload.
					mVersion = mItemJSON.getString("version");
					// With no edition, or the generic "garnenia" one, the edition is resolved from
					// the item's "brands" list against the editions that have not expired.
					if (mEditionCode == null || mEditionCode.equals("garnenia")) {
						final LBXQueryBuilder builder = new LBXQueryBuilder(
								null,
								LBXProvider.Projection.EDITION, 
								LBXProvider.Selection.NOT_EXPIRED);
						// Queries the codes of all editions that have not expired and receives the
						// cursor in onFinish.
						loadQuery(LBXLoader.EDITION, builder, new LBXQueryListener() {
							@Override
							public void onFinish(Cursor c) {
								try {
									final int codeColumn = c.getColumnIndexOrThrow("code");
									final JSONArray brandCodes = mItemJSON.getJSONArray("brands");
									// Brands are checked in order, and the first that matches an
									// edition row ends the search. "garnenia" is only kept as a
									// fallback, so a later library match still replaces it. If
									// nothing matches and none was given, mEditionCode stays null
									// and the failure dialog is shown.
									EDITION: for (int brandIdx = 0; brandIdx < brandCodes.length(); brandIdx++) {
										// For brands ["garnenia", "abc", "xyz"] with edition rows
										// {"xyz"}: index 0 sets "garnenia", "abc" matches no row,
										// and "xyz" matches and ends the search with "xyz". With
										// rows {"qqq"}, the result stays "garnenia".
										final String brandCode = brandCodes.getString(brandIdx);
										if (brandCode.equals("garnenia")) {
											mEditionCode = "garnenia";
											// Keep looking for a matching library edition
											continue;
										}
										// The cursor is rescanned from its first row for each
										// brand.
										if (c.moveToFirst()) do {
											if (c.getString(codeColumn).equals(brandCode)) {
												mEditionCode = brandCode;
												break EDITION;
											}
										} while (c.moveToNext());
									}
									if (mEditionCode != null) {
										findItem();
									} else {
										showItemFailure();
									}
								} catch (JSONException e) {
									Log.i(TAG, "JSON error parsing response");
								}
							}
						});
					} else {
						findItem();
					}
				} catch (JSONException e) {
					Log.i(TAG, "JSON error parsing response");
				}
			}
    	};
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The edition is left out when none was passed in, so the server looks the item up
				// by package code alone.
				final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(2);
				if (mEditionCode != null) {
					params.add(new BasicNameValuePair("edition", mEditionCode));
				}
				params.add(new BasicNameValuePair("packagecode", mItemCode));
				// Sent without Basic auth, since the username is not known until findItem runs.
				HttpResponse res = LBXServer.post(LBXServer.INVENTORY_URL, params);
				if (res == null) {
					mHandler.post(mOnTimeout);
					return;
				}
				Log.i(TAG, "Got response " + res.getStatusLine().getStatusCode());			
				if (res.getStatusLine().getStatusCode() == 200) {
					// Stored in a field so that onSuccess and showItem, running later on the UI
					// thread, can read it.
					mItemJSON = (JSONObject) LBXServer.JSONFromResponse(res);
					if (mItemJSON == null) {
						mHandler.post(mOnTimeout);
						return;
					}
					mHandler.post(onSuccess);
				} else {
					mHandler.post(mOnTimeout);
				}
			}
		});
		// FETCHING_DATA is shown before the worker starts. The success, failure and enable paths
		// all dismiss it.
		showDialog(LBXDialog.FETCHING_DATA);
		t.start();
	}	
	
	protected void findItem() {
		// Uses the edition resolved in onSuccess, or the one passed in, to find its stored
		// username.
		final LBXQueryBuilder builder = new LBXQueryBuilder(
				null,
				LBXProvider.Projection.USERNAME, 
				LBXProvider.Selection.EDITION, mEditionCode);
		loadQuery(LBXLoader.USERNAME, builder, new LBXQueryListener() {
			@Override
			public void onFinish(Cursor c) {
				// Only the first matching row is used; with no row the failure dialog is shown
				// instead of the item.
				if (c != null && c.moveToFirst()) {
					mUsername = c.getString(c.getColumnIndexOrThrow("username"));
					showItem();	
				} else {
					showItemFailure();
				}
			}
		});
	}
	
	protected void showBulkSuccess() {
		// The dialog was shown in provisionBulk before its worker started.
		dismissDialog(LBXDialog.FETCHING_DATA);
		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Success");
		alertBuilder.setMessage("Your bulk purchase was successful. Individual items are now unlocked for download.");
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertBuilder.create().show();
	}

	protected void showItemFailure() {
		dismissDialog(LBXDialog.FETCHING_DATA);
		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Item not found");
		alertBuilder.setMessage("This item was not found in any of your libraries.");
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertBuilder.create().show();
	}

	protected void showPlaySetupError() {
		dismissDialog(LBXDialog.FETCHING_DATA);
		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Error");
		alertBuilder.setMessage(
				"Casefile could not connect to Google Play for in-app purchase. This feature requires Android 2.2 or higher and the most recent Google Play app.");
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertBuilder.create().show();
	}

	protected void showPlayError() {
		dismissDialog(LBXDialog.FETCHING_DATA);
		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Error");
		alertBuilder.setMessage("There was an error connecting to Google Play.");
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertBuilder.create().show();
	}

	protected void showItem() {
		try {
			String itemTitle = mItemJSON.getString("title");
			String itemAuthors = mItemJSON.getString("subtitle");
			if (itemTitle != null && itemAuthors != null) {
				mTitleText.setText(itemTitle + " (" + itemAuthors + ")");
			}
			// Writes the item's description into the detail view.
			String itemDescription = mItemJSON.getString("itemInformation");
			if (itemDescription != null) {
				mDetailText.setText(itemDescription);
			}
			// This ends the lookup chain, dismissing the wait dialog that was opened in onCreate.
			enableDownload();
		} catch (JSONException e) {
			Log.i(TAG, "JSON error parsing response");
		}		
	}

	/**
	 * Shows or hides FETCHING_DATA, the same wait dialog the lookup and bulk paths use.
	 */
	void setWaitScreen(boolean visible) {
        	if (visible) {
				showDialog(LBXDialog.FETCHING_DATA);
        	} else {
				dismissDialog(LBXDialog.FETCHING_DATA);
		}
	}
	
	protected void startDownload() {
		// A code such as "pack.bulk" goes to provisionBulk, and any other code to provisionSingle.
		if (mItemCode.endsWith(".bulk")) {
			provisionBulk();
		} else {
			provisionSingle();
		}
	}
	
	@Override
	protected void onDownloadRequested() {
		// Same path as the Download button's click.
		startDownload();
	}

	protected void enableDownload() {
			// Dismisses the FETCHING_DATA dialog shown in onCreate.
			dismissDialog(LBXDialog.FETCHING_DATA);
			mDownloadButton.setText("Download");
			mDownloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDownload();
				}
			});
			mDownloadButton.setVisibility(View.VISIBLE);
	}

	protected String getPayload() {
		// Joins the strings with no separator; username "ann", item "X1" and version "3" give
		// "annX13".
		return mUsername + mItemCode + mVersion;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Only logs; handling is left to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}		

	protected void provisionBulk() {
		Thread t = new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Sends code, version and edition to the download endpoint with Basic auth for the
				// resolved username.
				params.add(new BasicNameValuePair("packagecode", mItemCode));
				params.add(new BasicNameValuePair("version", mVersion));
				params.add(new BasicNameValuePair("edition", mEditionCode));
				HttpResponse response = LBXServer.post(LBXServer.DOWNLOAD_URL, params, mUsername, null);
				if (response == null) {
					mHandler.post(mOnTimeout);
					return;
				}
				// Only a 200 status counts as success. A null response or any other status goes to
				// mOnTimeout.
				if (response.getStatusLine().getStatusCode() == 200) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showBulkSuccess();
						}
					});
				} else {
					mHandler.post(mOnTimeout);
				}				
			}
		};
		// Shown on the UI thread before the worker starts; showBulkSuccess dismisses it.
		showDialog(LBXDialog.FETCHING_DATA);
		t.start();
	}
	
	protected void provisionSingle() {
		showDialog(LBXDialog.DOWNLOADING);
		setKeepScreenOnView(mTitleText);
		// One item is queued, unlike the category screen's count of every row.
		mQueueSize = 1;
		// Uses the same code-then-version layout as Download All, with a single pair.
		String[] packageCodes = new String[2];
		packageCodes[0] = mItemCode;
		packageCodes[1] = mVersion;
		Intent i = new Intent(getApplicationContext(), LBXDownloadService.class);
		i.putExtra(LBXDownloadService.KEY_PACKAGECODES, packageCodes);
		i.putExtra(LBXDownloadService.KEY_USERNAME, mUsername);
		i.putExtra(LBXDownloadService.KEY_EDITION, mEditionCode);
		startService(i);
	}
	
}
