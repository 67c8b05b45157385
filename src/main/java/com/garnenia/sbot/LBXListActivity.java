/*
 * A base for provider-backed list screens: it holds the query builder and a depth that sets how
 * many levels of descendants the list shows. Expand and collapse cycle the depth through 0, 1, 2
 * and -1 (All). Each change reruns the LIST loader and saves the depth on the address row through
 * saveDepth. showListForQuery binds a search-results or stub adapter and installs a click handler.
 * The handler builds an address from the clicked row and opens a branch, notes or leaf screen,
 * first checking expiration for index, bookmark and annotation lists. Subclasses must set
 * mQueryBuilder before calling it, and may override onNoListResults and setCursorForQuery.
 */
package com.garnenia.sbot;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.Arrays;

public abstract class LBXListActivity extends LBXBaseActivity {
	
	protected LBXQueryBuilder mQueryBuilder;
	public static final String REGEX_KEY = "com.garnenia.garnenia.regex";
	public static final String ADDRESS_KEY = "com.garnenia.garnenia.address";
	/**
	 * Range 0..2, or -1 for all levels; its string form is the argument of the DESCENDANTS
	 * selection.
	 */
	protected int mDepth = 0;
	protected ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = (ListView) findViewById(R.id.list);

	}

	@Override
	protected void onExpandRequested() {
		// Traced: 0→1→2→-1; at -1 nothing changes, and onPrepareOptionsMenu hides Expand there.
		if (mDepth < 2) {
			this.mDepth++;
			saveDepth();
		} else if (mDepth == 2) {
			this.mDepth = -1;
			saveDepth();
		}
	}

	@Override
	protected void onCollapseRequested() {
		// Traced: 2→1→0 and -1→2; at 0 nothing changes, and onPrepareOptionsMenu hides Collapse
		// there.
		if (mDepth > 0) {
			this.mDepth--;
			saveDepth();
		} else if (mDepth == -1) {
			// and from All to 3rd level
			this.mDepth = 2;
			saveDepth();
		}	
	}

	/**
	 * Restarts the LIST loader, the same id showListForQuery loads with, so the list reloads with
	 * the new depth. The depth is then stored on the address row. Both mQueryBuilder and mAddress
	 * must already be set.
	 */
	protected void saveDepth() {
		mQueryBuilder.setQuery(LBXProvider.Projection.STUB, LBXProvider.Selection.DESCENDANTS)
			.setArgument(String.valueOf(mDepth));
		getSupportLoaderManager().restartLoader(LBXLoader.LIST, null, this);
		
		// ContentValues for updating expansion depth for address
        ContentValues values = new ContentValues();
        // The title, subtitle and type are written together with the new depth, taking their
        // values from the base activity's fields.
        values.put("title", mTitle);
        values.put("subtitle", mSubtitle);
        values.put("type", "codeBranch");
        values.put(LBXProvider.Selection.EXPANSION, String.valueOf(mDepth));

		// Updates expansion field for provided address
		ContentResolver cr = getContentResolver();
        cr.update(mAddress.toUri(), values, LBXProvider.Selection.EXPANSION, null);        
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// If both Expand/Collapse Labels exist : determine if one should be hidden
		if (menu.findItem(R.id.collapse) != null) {
			// Hiding Collapse at 0 and Expand at -1 matches the values at which the handlers above
			// make no change.
			if (mDepth == 0) {
				menu.findItem(R.id.collapse).setVisible(false);
			} else {
				menu.findItem(R.id.collapse).setVisible(true);
			}
		}
		if (menu.findItem(R.id.expand) != null) {
			if (mDepth == -1 && (menu.findItem(R.id.expand)) != null) {
				menu.findItem(R.id.expand).setVisible(false);
			} else {
				menu.findItem(R.id.expand).setVisible(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	protected void showListForQuery() {
		Log.i("LBXBaseActivity", "Address is " + mQueryBuilder.getAddress().toString());
		
		ListAdapter adapter;
		// Search results take their cursor at once from setCursorForQuery, which returns null
		// unless a subclass overrides it. Other lists load through the LIST loader.
		final boolean isSearch = LBXProvider.Selection.SEARCH_RESULTS.equals(mQueryBuilder.getSelection());

		// The adapter starts with a null cursor and is given the setCursorForQuery result at once;
		// with the default that is null, so the list stays empty.
		if (isSearch) {
			adapter = getResultsAdapter(null);
			mListView.setAdapter(adapter);
			((CursorAdapter) mListView.getAdapter()).swapCursor(setCursorForQuery(mQueryBuilder));
			setLBXTitle("Searching...");
		} else {
			adapter = getStubAdapter(null);
			mListView.setAdapter(adapter);
			loadQuery(LBXLoader.LIST, mQueryBuilder,
				new LBXQueryListener() { public void onFinish (Cursor cursor) {
					// On a null or empty result the adapter keeps its current cursor and the
					// subclass hook decides what to show.
					if (cursor == null || cursor.getCount() == 0) {
						// Nothing retrieved
						onNoListResults();
					} else {
						// Stubs found
						((CursorAdapter) mListView.getAdapter()).swapCursor(cursor);
					}
				}
				// The adapter drops the cursor when the loader resets, so it never holds one the
				// loader is releasing.
				@Override public void onReset() {((CursorAdapter) mListView.getAdapter()).swapCursor(null);}
				});
		}
		final String globalPackagecode;
		// If the projection has neither package column, every row shares the address's package
		// code; otherwise the "package" column is read per row at click time.
		if (!Arrays.asList(mQueryBuilder.getProjection()).contains("package")
			&& !Arrays.asList(mQueryBuilder.getProjection()).contains("packagecode")) {
			// Then default to the main account package code from the current query address.
			globalPackagecode = mAddress.packagecode();
		} else {
			// Otherwise the package code is read from the cursor, item by item.
			globalPackagecode = null;
		}
		// determine the overall context (search, bookmarks, notes)
		final String globalType = (isSearch ? "codeLeaf" : null);
		final boolean isBookmarks = LBXAddress.Package.BOOKMARKS.equals(mQueryBuilder.getAddress().packagecode());
		final boolean isIndex = LBXAddress.Package.INDEX.equals(mQueryBuilder.getAddress().packagecode());
		final boolean isAnnotations = LBXAddress.Package.ANNOTATIONS.equals(mQueryBuilder.getAddress().packagecode());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Cursor item = (Cursor) parent.getItemAtPosition(position); // for finding out type of branch
				String type = (globalType == null ?
						item.getString(item.getColumnIndexOrThrow("type")) : globalType);
				// Root rows navigate by the node "root"; every other row uses its row id.
				final String nodeId = (type.equals("codeRoot")) ? "root" : String.valueOf(id);
				String pkgCode = (globalPackagecode == null ?
						item.getString(item.getColumnIndexOrThrow("package")) : globalPackagecode);
				// Rows whose package code is "0" do nothing on click.
				if (pkgCode.equals("0")) return;
				
				
				LBXAddress newaddress;
				if (isIndex) {
					final String htmlURL = item.getString(item.getColumnIndexOrThrow("htmlURL"));
					if (htmlURL != null && htmlURL.startsWith("http://")) {
						sendToBrowser(htmlURL);
						return;
					} else {
						newaddress = LBXAddress.fromKeycode(pkgCode, item.getString(item.getColumnIndexOrThrow("keycode")));
					}
			    } else if (isBookmarks || isAnnotations) {
			    	newaddress = LBXAddress.fromKeycode(pkgCode, item.getString(item.getColumnIndexOrThrow("keycode")));
				} else {
					newaddress = LBXAddress.fromNode(pkgCode, nodeId);
				}
			    final LBXAddress address = newaddress;
			    final String subtype = type;
			    Runnable uponConfirmation = new Runnable() { public void run() {
				 	Log.i("LBXBaseActivity", address.toString());
					// The highlight regex comes from the results adapter only for searches; for
					// other lists the REGEX_KEY extra is null.
					String regex = (isSearch ? ((LBXResultsAdapter) parent.getAdapter()).getRegex() : null);
					Intent intent;
				 	// Any type other than codeLeaf opens a branch; leaves open notes in annotation
				 	// lists and the leaf screen elsewhere.
				 	if (!subtype.equals("codeLeaf")) { // "codeBranch" or "codeRoot"
						intent = new Intent(getApplicationContext(), LBXBranchActivity.class);
					} else if (isAnnotations) {
						intent = new Intent(getApplicationContext(), LBXNotesActivity.class);
					} else {
				     	intent = new Intent(getApplicationContext(), LBXLeafActivity.class);
					}
				 	intent.setAction(android.content.Intent.ACTION_VIEW);
				 	intent.putExtra(LBXListActivity.ADDRESS_KEY, address.toString());
				 	intent.putExtra(LBXListActivity.REGEX_KEY, regex);
				 	startActivity(intent);
			    	}};
			    // Index, bookmark and annotation items run the navigation only through
			    // checkAddressExpiration; other lists navigate at once.
			    if (isIndex || isBookmarks || isAnnotations) {
					final boolean checkOnlyInstalled = false;
					checkAddressExpiration(address, uponConfirmation, checkOnlyInstalled);
				} else {
					uponConfirmation.run();
				}
			}
			});
	}
	
	private void sendToBrowser(String htmlURL) {
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(htmlURL));
	    this.startActivity(goToMarket);
	}
	
	private LBXStubAdapter getStubAdapter(Cursor c) {
		return new LBXStubAdapter(this, c);
	}

	private LBXResultsAdapter getResultsAdapter(Cursor c) {
		return new LBXResultsAdapter(this, c);
	}
	
	/**
	 * The default does nothing, so an empty result leaves the list blank.
	 */
	protected void onNoListResults() {}; // to be overridden
	
	/**
	 * The default returns null; search screens override this to supply their cursor.
	 */
	protected Cursor setCursorForQuery(LBXQueryBuilder mQueryBuilder) {
		return null;
	}; // to be overridden



}
