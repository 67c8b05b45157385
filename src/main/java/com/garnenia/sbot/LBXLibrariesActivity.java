/*
 * Lists the libraries (non-expired editions) and opens the store root for the one picked. onCreate
 * starts the ORGS query, and its listener either jumps straight to the store or fills the list.
 * The jump happens only when exactly one edition comes back and mIsForStore equals
 * DEFAULT_EDITION. mSelectedName and mSelectedCode are shared state: the listener or a list click
 * writes them, and showStoreRoot reads them, so they must be set before it runs. The Accounts
 * button opens LBXEditionsActivity for a result, which onActivityResult handles.
 */
package com.garnenia.sbot;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class LBXLibrariesActivity extends LBXListActivity {
	
	/**
	 * Read from the STORE_KEY extra, defaulting to 0 when absent; it gates the single-edition
	 * shortcut and decides in onActivityResult whether this screen stays open.
	 */
	private int mIsForStore;
	private ProgressDialog mPd;
	private String mSelectedName;
	private String mSelectedCode;
	/**
	 * Each row is {expansion type, name, "", code}; the click handler reads indexes 1 and 3, so
	 * that layout must be kept.
	 */
	private List<String[]> mSortedOrgs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPd = new ProgressDialog(this);
		mIsForStore = getIntent().getIntExtra(STORE_KEY, 0); // 1 = is for StoreRoot

		setLBXTitle("Libraries");

		this.showTextButton("Accounts", 
			new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),LBXEditionsActivity.class);
					intent.setAction(android.content.Intent.ACTION_EDIT);
					startActivityForResult(intent,REQUEST_LOGIN);
				}
			});
		
		retrieveOrgs();
	}
	
	public void retrieveOrgs() {
		loadQuery(LBXLoader.ORGS,
			new LBXQueryBuilder(null, LBXProvider.Projection.EDITION, LBXProvider.Selection.NOT_EXPIRED),
			new LBXQueryListener() { public void onFinish (Cursor cursor) {
				// Calling finish() after starting the store removes this screen from the back
				// stack, so Back does not return to a one-item list.
				if (cursor != null && cursor.getCount() == 1 && mIsForStore == DEFAULT_EDITION) {
					// a single edition goes straight to its store
					cursor.moveToFirst();
					final int NAME_COLUMN = cursor.getColumnIndexOrThrow("name");
					final int CODE_COLUMN = cursor.getColumnIndexOrThrow("code");
					mSelectedName = cursor.getString(NAME_COLUMN);
					mSelectedCode = cursor.getString(CODE_COLUMN);
					showStoreRoot();
					finish();
				} else {
					displayOrgs(cursor);
				}
			}});
	}
	
	public void displayOrgs(Cursor cursor) {
		// A fresh list on each call, so a repeated query replaces the rows instead of appending;
		// on a null or empty cursor the list stays empty.
		mSortedOrgs = new ArrayList <String[]>();
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			final int NAME_COLUMN = cursor.getColumnIndexOrThrow("name");
			final int CODE_COLUMN = cursor.getColumnIndexOrThrow("code");
			
			do {  // go through database and add name and code to appropriate slots
				String[] mSortedOrg = {LBXArrayAdapter.TYPE_EXPANDED_NO, cursor.getString(NAME_COLUMN), "", cursor.getString(CODE_COLUMN)};
				mSortedOrgs.add(mSortedOrg);
			} while (cursor.moveToNext());
		}
		
		ListView listView = (ListView) findViewById(R.id.list);
		 ListAdapter adapter = new LBXArrayAdapter(this, mSortedOrgs);
		 
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes mSortedOrgs directly, which holds because the adapter was built
				// from this same list.
				String[] items = mSortedOrgs.get(position);
				mSelectedName = items[1];
				mSelectedCode = items[3];
				showStoreRoot();
			}
		});
		
	}
	

	/**
	 * Reads the selection fields at call time and passes the code and the name as extras.
	 */
	private void showStoreRoot() {
		Intent intent = new Intent(getApplicationContext(),LBXStoreRootActivity.class);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.putExtra(KEY_EDITION_CODE,mSelectedCode);
		intent.putExtra(KEY_EDITION_NAME,mSelectedName);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_LOGIN is the request code the Accounts button uses.
		if (requestCode == REQUEST_LOGIN) {
			// For store use, RESULT_OK reloads the editions and opens the store.
			if (this.mIsForStore > 0) {
				if (resultCode == RESULT_OK) {
					retrieveOrgs();
					// and then go to it
					showStoreRoot();
				} else if (resultCode == RESULT_QUIT) {
					// RESULT_QUIT is passed up to the caller and this screen closes. Any other
					// non-OK result leaves the screen open.
					setResult(resultCode, data);
					finish();
				}
			} else {
				// When not for store, every result from the Accounts screen is passed back and
				// this screen closes.
				setResult(resultCode, data);
				finish();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.accounts_options_menu, menu);
		return true;
	}

	@Override
	public void onPause() {
		if (mPd.isShowing()) mPd.dismiss(); // removes spinner
		super.onPause();
	}

}
