/*
 * Shows one branch of the code tree. It first loads the node at mAddress and reads its title,
 * subtitle, type and stored expansion from the row. It then swaps in a query for the node's
 * descendants and shows them as the list. A node of type codeRoot drops the up item from the
 * options menu, and a search request carries the current address with it.
 */
package com.garnenia.sbot;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class LBXBranchActivity extends LBXListActivity {
	/**
	 * Set only once the loaded node's type is codeRoot; onCreateOptionsMenu reads it, so it stays
	 * false until the loader finishes.
	 */
	private boolean isRoot = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    try {
			// If building the query throws, the error dialog is shown instead of the list.
			showViewForAddress(mAddress);
		} catch (Exception e) {
			showDialog(LBXDialog.ERROR);
			e.printStackTrace();
		}
	}
	
	///--------------------------------------------------------------------------------------------
	/// MARK: - Actions
	///--------------------------------------------------------------------------------------------
	private void showViewForAddress(LBXAddress address) {
		loadQuery(LBXLoader.NODE,
			new LBXQueryBuilder(mAddress)
		    .setProjection(LBXProvider.Projection.NODE),
		    new LBXQueryListener() {
				
				public Loader<Cursor> onCreate() {
					return new CursorLoader(
							LBXBranchActivity.this, 
							mAddress.toUri(),
							LBXProvider.Projection.NODE, 
							LBXProvider.Selection.SELF, null, null);
				}
		
				@Override
				public void onFinish(Cursor cursor) {
					mAddress.updateFromCursor(cursor);
					final int titleIndex		= cursor.getColumnIndexOrThrow("title");
					final int subtitleIndex	= cursor.getColumnIndexOrThrow("subtitle");
					final int typeIndex			= cursor.getColumnIndexOrThrow("type");
					final int expansionIndex	= cursor.getColumnIndexOrThrow("expansion");
					mTitle			= cursor.getString(titleIndex);
					mSubtitle			= cursor.getString(subtitleIndex);
					// The stored expansion is passed as the argument of the descendants query
					// built below.
					mDepth			= cursor.getInt(expansionIndex);
					if (cursor.getString(typeIndex).equals("codeRoot")) isRoot = true;
					// The menu may already have been built before the row arrived, so it is
					// rebuilt to let onCreateOptionsMenu remove the up item.
					if (isRoot) invalidateOptionsMenu();
					setLBXTitle(mTitle);
		
					mQueryBuilder = mAddress.queryBuilder()
					    .setQuery(
					    		LBXProvider.Projection.STUB, 
					    		LBXProvider.Selection.DESCENDANTS)
					    .setArgument(String.valueOf(mDepth));
						showListForQuery();
				}
	    });
		
		// The loader id matches the id given to loadQuery above.
		getSupportLoaderManager().initLoader(LBXLoader.NODE, null, this);
	}
	
	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		// The current address travels in the search's app data under ADDRESS_KEY; returning true
		// marks the request as handled.
		appData.putString(ADDRESS_KEY, mAddress.toString());
		startSearch(null, false, appData, false);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.branch_options_menu, menu);
		if (isRoot) menu.removeItem(R.id.up);
		return true;
  }

	@Override
	protected int getTitleLayout() {
		return R.layout.window_title_branch;
	}
}
