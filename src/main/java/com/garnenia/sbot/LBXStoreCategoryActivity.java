/*
 * Shows the available items of one category as a list, fetched from the inventory endpoint on a
 * background thread. The worker builds a complete row list, stores it in mItemList, then posts a
 * success or no-connection runnable to a Handler created on the UI thread. Only the UI thread
 * touches views and dialogs. Tapping a row opens LBXStoreItemActivity for that item. Download All,
 * and the inherited download action, flatten the rows into code and version pairs and start
 * LBXDownloadService with them.
 */
package com.garnenia.sbot;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the available items of one category of an edition. The "garnenia" edition gets no Download
 * All button and no extra menu.
 */
public class LBXStoreCategoryActivity extends LBXDownloadActivity {

	private static final String TAG = "LBXStoreCatActivity";
	private String mEditionCode;
	private String mCategory;
	private ProgressDialog mPd;
	private List<String[]> mItemList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		mEditionCode = i.getStringExtra(KEY_EDITION_CODE);
		mCategory = i.getStringExtra(KEY_CATEGORY);
		mUsername = i.getStringExtra(KEY_USERNAME);
		// Rebuilds the options menu now that mEditionCode is set, since onCreateOptionsMenu
		// branches on it.
		invalidateOptionsMenu();
		mPd = new ProgressDialog(LBXStoreCategoryActivity.this);
		mPd.setMessage("Fetching data...");
		mPd.show();
		if (!mEditionCode.equals("garnenia")) {
			showTextButton("Download All", new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					onDownloadAllRequested();
				}
			});
		}
		final LBXStoreCategoryActivity thisActivity = this;
		// Runs on the UI thread through the Handler, after mItemList has been assigned by the
		// worker.
		final Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				if (mPd.isShowing()) {
					mPd.dismiss();
				}
				showItems();
			}
		};
		// Used for a null response, a non-200 status or an unparsable body. The dialog cannot be
		// cancelled, and its OK button closes the activity.
		final Runnable onTimeout = new Runnable() {
			@Override
			public void run() {
				if (mPd.isShowing()) {
					mPd.dismiss();
				}
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(thisActivity);
				alertBuilder.setTitle("No connection");
				alertBuilder.setMessage(R.string.message_no_connection);
				alertBuilder.setCancelable(false);
				alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						thisActivity.finish();
					}
				});
				alertBuilder.create().show();				
			}
		};
		// Created on the UI thread here in onCreate, so the runnables the worker posts to it run
		// on the UI thread.
		final Handler handler = new Handler();
		Thread t = new Thread(new Runnable() {				
			@Override
			public void run() {
				final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("edition", mEditionCode));
				params.add(new BasicNameValuePair("owner", mCategory));
				// The category is sent as the "owner" field, and the username is passed for Basic
				// auth.
				HttpResponse res = LBXServer.post(LBXServer.INVENTORY_URL, params, mUsername, null);
				if (res == null) {
					handler.post(onTimeout);
					return;
				}
				// Any status other than 200 is shown as no connection.
				if (res.getStatusLine().getStatusCode() == 200) {
					JSONObject json = (JSONObject) LBXServer.JSONFromResponse(res);
					if (json == null) {
						handler.post(onTimeout);
						return;
					}
					// Each row holds: [0] "0", [1] title, [2] subtitle, [3] item code, [4]
					// version. showItems and onDownloadAllRequested index into this layout.
					// Filled here and handed over whole, so Download All never reads a list that is
					// still growing.
					final ArrayList<String[]> itemList = new ArrayList<String[]>();
					try {
						// Title and Children are read inside one try; if title is missing,
						// Children is never read and an empty list is still shown as success.
						mTitle = json.getString("title");
						JSONArray items = json.getJSONArray("Children");
						for (int idx = 0; idx < items.length(); idx++) {
							try {
								JSONObject item = items.getJSONObject(idx);
								String availability = item.getString("itemDescription");
								// Only items whose itemDescription is exactly "Available" are
								// listed; an item missing this or any other field throws and is
								// skipped by the inner catch.
								if (availability == null || !availability.equals("Available")) {
									continue;
								}
								String[] purchase = { 
										LBXArrayAdapter.TYPE_EXPANDED_NO,
										item.getString("title"), 
										item.getString("subtitle"), 
										item.getString("itemCode"), 
										item.getString("version") 
								};
								itemList.add(purchase);
							} catch (JSONException e) {
								Log.i(TAG, "JSON error parsing response");
							}
						}
					} catch (JSONException e) {
						Log.i(TAG, "JSON error parsing response");						
					}
					mItemList = itemList;
					handler.post(onSuccess);
				} else {
					handler.post(onTimeout);
				}
			}
		});
		t.start();		
	}
	
	protected void showItems() {
		// Titles the screen with the category code rather than the server-supplied title.
		setLBXTitle(mCategory);
		final ListView list = (ListView) findViewById(R.id.list);
		final LBXArrayAdapter adapter = new LBXArrayAdapter(this, mItemList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter was built from mItemList, so the clicked position indexes the same
				// row; [1] is the title and [3] the item code.
				String[] item = mItemList.get(position);
				Intent i = new Intent(getApplicationContext(), LBXStoreItemActivity.class);
				i.setAction(Intent.ACTION_VIEW);
				i.putExtra(KEY_EDITION_CODE, mEditionCode);
				i.putExtra(KEY_ITEM_TITLE, item[1]);
				i.putExtra(KEY_ITEM_CODE, item[3]);
				startActivity(i);
			}			
		});		
	}

	@Override
	protected void setView() {
		setContentView(R.layout.listview_basic);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mEditionCode.equals("garnenia")) {
			super.onCreateOptionsMenu(menu);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.store_category_options_menu, menu);
			return true;
		} else {
			return super.onCreateOptionsMenu(menu);
		}
	}
	
	@Override
	protected void onDownloadRequested() {
		onDownloadAllRequested();
	}

	@Override
	protected void onDownloadAllRequested() {
		// Nothing to download until the items have arrived.
		if (mItemList == null) return;
		showDialog(LBXDialog.DOWNLOADING);
		setKeepScreenOnView(findViewById(R.id.list));
		// Records how many items were queued.
		mQueueSize = mItemList.size();
		// Package codes and versions are interleaved: code, version, code, version...
		String[] packageCodes = new String[2 * mQueueSize];
		Log.i(TAG, "mQueueSize " + packageCodes.length);
		// Walks the array two slots at a time; with 3 items it has 6 slots, and i = 0, 2, 4 reads
		// rows 0, 1, 2, writing each row's code and version in turn. An empty list gives an empty
		// array and the service is still started.
		for (int i = 0; i < packageCodes.length; i+=2) {
			Log.i(TAG, "i " + i);
			String[] item = mItemList.get(i / 2);
			packageCodes[i] = item[3];
			packageCodes[i + 1] = item[4];
		}
		// Edition and username travel with the codes so the service can request each item for this
		// account.
		Intent i = new Intent(getApplicationContext(), LBXDownloadService.class);
		i.putExtra(LBXDownloadService.KEY_PACKAGECODES, packageCodes);
		i.putExtra(LBXDownloadService.KEY_USERNAME, mUsername);
		i.putExtra(LBXDownloadService.KEY_EDITION, mEditionCode);
		startService(i);
	}	
}
