/*
 * Base activity for the app's screens: it reads a target address from the launching intent, runs
 * content queries through the loader framework, builds a few managed dialogs and routes
 * options-menu items to hooks that subclasses override. loadQuery stores a query builder and a
 * listener under a loader id, and the loader callbacks look both up by that id, so a query must be
 * registered before its loader starts. The Up action queries the current address's ancestors, then
 * either jumps straight to the only ancestor or shows a chooser. checkAddressExpiration compares
 * an edition's expiration with the clock; once it has passed, it sends the user to log in and
 * resumes the stored callback in onActivityResult.
 */
package com.garnenia.sbot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

public abstract class LBXBaseActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	protected final String TAG = "LBXBaseActivity";
	protected Intent mIntent;
	protected LBXAddress mAddress;
	protected TextView mTitleBar;
	protected String mTitle;
	protected String mSubtitle;
	protected Button mTitleTextButton;
	protected ImageButton mTitleImageButton;
	/**
	 * Sentinel ids stored in mAncestorIds: INDEX_VIEW_ID means "open the index", and SELF_VIEW_ID
	 * means "the current view, do nothing".
	 */
	static final String INDEX_VIEW_ID = "index";
	static final String SELF_VIEW_ID = "self";
	/**
	 * Parallel arrays filled by commenceUpDialog: the title at position i belongs to the id at
	 * position i, and the Up dialog's click handler relies on this.
	 */
	private String[] mAncestorIds;
	private String[] mAncestorTitles;
	private Runnable mOnAccepted;
	private Runnable mOnRefused;
	/**
	 * Both arrays are keyed by loader id and are always filled together in loadQuery;
	 * onCreateLoader, onLoadFinished and onLoaderReset read them back by the same id.
	 */
	private SparseArray<LBXQueryBuilder> mQueryBuilders = new SparseArray<LBXQueryBuilder>();
	private SparseArray<LBXQueryListener> mCursorLoaderListeners = new SparseArray<LBXQueryListener>();
	
	// Keys
	public static final String HELP_KEY = "com.garnenia.garnenia.help";
	public static final String ADDRESS_KEY = "com.garnenia.garnenia.address";
	public static final String REGEX_KEY = "com.garnenia.garnenia.regex";
	public static final String REFRESH_KEY = "com.garnenia.garnenia.refresh";
	public static final String KEY_PASSWORD = "com.garnenia.keys.password";
	public static final String KEY_USERNAME = "com.garnenia.keys.username";
	public static final String KEY_EDITION_NAME = "com.garnenia.keys.edition_name";
	public static final String KEY_EDITION_CODE = "com.garnenia.keys.edition_code";
	public static final String KEY_ITEM_CODE = "com.garnenia.keys.item_code";
	public static final String KEY_ITEM_TITLE = "com.garnenia.keys.item_title";
	public static final String KEY_SIGNED_IN = "com.garnenia.keys.signed_in";
	public static final String KEY_CATEGORY = "com.garnenia.keys.category";
	public static final String STORE_KEY = "com.garnenia.garnenia.store";
	
	// Activity codes
	static final int REQUEST_EULA = 1024;
	static final int REQUEST_LOGIN = 1025;
	static final int REQUEST_STORE = 1026;
	static final int REQUEST_PURCHASE = 1027;
	static final int REQUEST_LOGIN_FOR_ADDRESS = 1028;	
	
	/**
	 * Custom result codes kept apart from the platform's RESULT_OK (-1), RESULT_CANCELED (0) and
	 * RESULT_FIRST_USER (1), so onActivityResult can tell them apart.
	 */
	public final static int RESULT_QUIT = 3;
	public final static int RESULT_TIMEOUT = 4;
	public final static int RESULT_RETRY = 2;
	public final static int RESULT_NO_MATCH = 5;
	
	static final int DEFAULT_EDITION = 1;
	static final int ALL_EDITIONS = 2;
	
	/**
	 * Callback for one loader query; it is an inner class, so anonymous instances can reach the
	 * activity's fields. onReset is a no-op unless overridden.
	 */
	protected abstract class LBXQueryListener {
		public abstract void onFinish(Cursor data);
		
		public void onReset() {
		}
	}
	
	/**
	 * Loader ids for loadQuery; each kind of query gets its own id, so several queries can run
	 * side by side without replacing each other.
	 */
	protected static class LBXLoader {
		protected static final int UP = 0;
		protected static final int EDITION_EXPIRATION = 1;
		protected static final int LIST = 2;
		protected static final int NODE = 3;
		protected static final int NOTE = 4;
		protected static final int CASELAW = 5;
		protected static final int SCHEMA = 6;
		protected static final int METADATA = 7;
		protected static final int ACTIVE = 8;
		protected static final int INACTIVE = 9;
		protected static final int INSTALLED = 10;
		protected static final int LEAF = 11;
		protected static final int PREVIOUS = 12;
		protected static final int NEXT = 13;
		protected static final int ORGS = 14;
		protected static final int EDITION = 15;
		protected static final int USERNAME = 16;
		protected static final int CODE_EXPIRATION = 17;
		protected static final int DEFAULT_CREDENTIALS = 18;
	}
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; this class's onCreateDialog builds only UP,
	 * EXPAND, CANT_FOLLOW, ERROR and EXPIRED and returns null for the rest.
	 */
	protected static class LBXDialog {
		protected static final int UP = 0;
		protected static final int EXPAND = 1;
		protected static final int ERROR = 2;
		protected static final int CANT_FOLLOW = 3;
		protected static final int EXPIRED = 4;
		protected static final int PROGRESS = 5;
		protected static final int ACCEPTED = 6;
		protected static final int REFUSED = 7;
		protected static final int TIMEOUT = 8;
		protected static final int DOWNLOAD_COMPLETE = 9;
		protected static final int DOWNLOADING = 10;
		protected static final int NO_SPACE = 11;
		protected static final int NO_STORAGE = 12;
		protected static final int DOWNLOAD_ERROR = 13;
		protected static final int UPDATING_INDEX = 14;
		protected static final int FETCHING_DATA = 15;
		protected static final int NO_CONNECTION = 16;
		protected static final int IS_CREATING_ACCOUNT = 17;
		protected static final int ACCOUNT_CREATED = 18;
		protected static final int USER_NOT_FOUND = 19;
		protected static final int USER_EXISTS = 20;
		protected static final int INVALID_USERNAME = 21;
		protected static final int ERROR_PLAY = 22;
		protected static final int CHECKING_LOGIN = 23;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mIntent must be set before getAddress runs, because getAddress reads its extras;
		// subclasses may override getAddress to ignore the intent.
		mIntent = getIntent();
		mAddress = getAddress();
		setView();
		// Makes the action bar's home icon clickable, and onOptionsItemSelected sends
		// android.R.id.home to the index.
		getActionBar().setHomeButtonEnabled(true);
	}
	
	protected void loadQuery(int queryId, LBXQueryBuilder builder, LBXQueryListener listener) {
		
		// A builder already stored under this id means a loader may exist, so restartLoader throws
		// it away and rebuilds it from the new builder. initLoader would keep reusing an existing
		// loader and never call onCreateLoader again. unloadQuery does not remove the stored
		// builder, so a later loadQuery with the same id also takes this branch.
		if (mQueryBuilders.get(queryId) != null) { 
			mQueryBuilders.put(queryId, builder);
			mCursorLoaderListeners.put(queryId, listener);
			getSupportLoaderManager().restartLoader(queryId, null, this);
		} else {
			mQueryBuilders.put(queryId, builder);
			mCursorLoaderListeners.put(queryId, listener);
			getSupportLoaderManager().initLoader(queryId, null, this);
		}
	}
	
	/**
	 * Destroys only the loader; the builder and listener stay in the arrays under this id.
	 */
	protected void unloadQuery(int queryId) {
		getSupportLoaderManager().destroyLoader(queryId);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The builder must have been stored by loadQuery under this same id before the
		// LoaderManager asks for the loader.
		final LBXQueryBuilder builder = mQueryBuilders.get(id);
		return new CursorLoader(this, builder.getUri(), builder.getProjection(), builder.getSelection(),
				builder.getSelectionArgs(), builder.getSortOrder());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int load_id = loader.getId();
		// Sends the cursor to the listener registered for this loader's id.
		mCursorLoaderListeners.get(load_id).onFinish(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int load_id = loader.getId();
		mCursorLoaderListeners.get(load_id).onReset();
	}
	
	protected LBXAddress getAddress() {
		// Returns null when the intent has no address extra, so mAddress can be null in subclasses
		// that don't override this method.
		String address = mIntent.getStringExtra(ADDRESS_KEY);
		Log.i(TAG, "Starting with address " + address);
		if (address == null) {
			return null;
		} else {
			return LBXAddress.fromString(address);
		}
	}
	
	protected void setView() {
	   setContentView(R.layout.listview_basic);
	}
	
	protected String getLBXTitle() {
		return getActionBar().getTitle().toString();
	}
	
	protected void setLBXTitle(final String title) {
		getActionBar().setTitle(title);
	}
	
	/**
	 * BadTokenException is thrown when the activity's window is already gone; it is logged and
	 * ignored, so a late dismiss does not crash.
	 */
	public void dismissLBXDialog(final int dialogId) {
		try {
			dismissDialog(dialogId);			
		} catch (final WindowManager.BadTokenException e) {
			Log.i(TAG, "BadTokenException, view was killed");
		}
	}
	
	public void showLBXDialog(final int dialogId) {
		try {
			showDialog(dialogId);			
		} catch (final WindowManager.BadTokenException e) {
			Log.i(TAG, "BadTokenException, view was killed");
		}
	}

	protected AlertDialog onRequestDialogUp() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setIcon(R.drawable.ic_ab_up);
	    builder.setTitle("Up");
	    // The items are read from mAncestorTitles when the dialog is built, so commenceUpDialog
	    // must fill both arrays before calling showDialog(LBXDialog.UP). The index chosen in the
	    // click handler is used on mAncestorIds.
	    builder.setItems(mAncestorTitles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// If this is the current view, do nothing...
				if (mAncestorIds[which] == SELF_VIEW_ID) {
					// Nothing
				} else {
					// Open this new target
					final Intent intent;
					if (mAncestorIds[which] == INDEX_VIEW_ID) {
						intent = new Intent(getApplicationContext(), LBXIndexActivity.class);
					} else {
						// Ancestors are nodes in the same package as the current address, so the
						// target address is built from the current package code plus the chosen
						// node id.
						final LBXAddress targetAddress = LBXAddress.fromNode(mAddress.packagecode(), mAncestorIds[which]);
						intent = new Intent(getApplicationContext(), LBXBranchActivity.class);
						intent.putExtra(ADDRESS_KEY, targetAddress.toString());
					}
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
					// Destroy the current activity
					finish();						
				}
			}
	    });
	    return builder.create();
	}
	
	protected void commenceUpDialog() {
		// Queries the ancestors of the current address and decides in onFinish whether a chooser
		// is needed.
		loadQuery(LBXLoader.UP, mAddress.queryBuilder(LBXProvider.Projection.STUB, LBXProvider.Selection.ANCESTORS),
			new LBXQueryListener() {
				@Override
				public void onFinish(final Cursor data) {
					final ArrayList<String> ids = new ArrayList<String>();
					final ArrayList<String> titles = new ArrayList<String>();
					// We always add an index
					ids.add(INDEX_VIEW_ID);
					// The index entry always comes first, so a cursor with n rows gives n + 1
					// entries.
					titles.add("Index");
					if (data != null) {
						final int titleColumn = data.getColumnIndexOrThrow("title");
						final int idColumn = data.getColumnIndexOrThrow("_id");
						if (data.moveToFirst()) do {
							titles.add(data.getString(titleColumn));
							ids.add(data.getString(idColumn));
						} while (data.moveToNext());
					}
						
					// If there is only one result, don't need to show a dialog...
					if (ids.size() == 2) {
						// We know it's in the same package, so we can do this
						final LBXAddress targetAddress = LBXAddress.fromNode(mAddress.packagecode(), ids.get(1));
						final Intent intent = new Intent(getApplicationContext(), LBXBranchActivity.class);
						intent.putExtra(ADDRESS_KEY, targetAddress.toString());
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);
						// Destroy the current activity
						finish();						
						
					} else {
						mAncestorIds = ids.toArray(new String[ids.size()]);
						mAncestorTitles = titles.toArray(new String[titles.size()]);
						showDialog(LBXDialog.UP);
					}
				}
			}
		);
	}
	
	/**
	 * Returns no dialog here; subclasses override it to supply one for LBXDialog.CANT_FOLLOW.
	 */
	protected AlertDialog onRequestDialogCantFollow() {
		return null;
	}
	
	protected AlertDialog onRequestDialogExpand() {		
		return null;
	}
	
	protected AlertDialog onRequestDialogExpired() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only OK closes it, and OK only dismisses it, leaving the user on the
		// current screen.
		builder.setTitle("No access").setMessage("Your access to this item has expired.")
				.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {

			}
		});
		return builder.create();
	}
	
	protected AlertDialog onRequestDialogError() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// OK finishes the activity, and setCancelable(false) stops the back key from closing the
		// dialog without it.
		builder.setTitle("Error").setMessage("There was an error loading this item.")
				.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				finish();
			}
		});
		return builder.create();
	}
	
	protected void checkAddressExpiration(final LBXAddress address, final Runnable onAccepted, final boolean goToStore) {
		// Loads the edition expiration for the address; SELF_VIEW_ID is passed to the query
		// builder as its second argument.
		loadQuery(LBXLoader.CODE_EXPIRATION, address.queryBuilder(LBXProvider.Projection.EDITION_EXPIRATION, SELF_VIEW_ID),
			new LBXQueryListener() {
				@Override
				public void onFinish(final Cursor data) {
					boolean expired = false;
					boolean haveAccess = false;
					// haveAccess becomes true when the cursor has at least one row. With no row
					// and goToStore false, neither flag is set, so onAccepted runs.
					if (data != null) {
						final int columnIndex = data.getColumnIndexOrThrow("expiration");
						// Ensure cursor isn't empty
						if (data.moveToFirst()) {
							haveAccess = true;
							
							// Expiration is compared in seconds: a clock of 1,700,000,000,500 ms
							// gives 1,700,000,000, so a stored "1699999999" counts as expired. A
							// value that is not a number makes Long.valueOf throw.
							long currentDate = System.currentTimeMillis() / 1000;
							long expiration = Long.valueOf(data.getString(columnIndex));
							if (currentDate > expiration) {
								expired = true;
							}
						}
					}

					// If we have no access, and the store is requested, then go to it
					if (!haveAccess && goToStore) {
						final Intent intent = new Intent(getApplicationContext(), LBXStoreItemActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra(KEY_ITEM_CODE, address.packagecode());
						startActivity(intent);
					} else if (expired) {
						// The callback is kept in a field so onActivityResult can run it after the
						// login activity returns.
						mOnAccepted = onAccepted;
						// The cursor is still on the first row from moveToFirst, so the edition
						// name and code come from the same row as the expiration.
						String editionName = data.getString(data.getColumnIndexOrThrow("name"));
						String editionCode = data.getString(data.getColumnIndexOrThrow("code"));
						// Relogin, with the after login callback being mOnAccepted
						final Intent intent = new Intent(getApplicationContext(), LBXLoginActivity.class);
						intent.setAction(Intent.ACTION_EDIT);
						intent.putExtra(KEY_EDITION_NAME, editionName);
						intent.putExtra(KEY_EDITION_CODE, editionCode);
						intent.putExtra(KEY_SIGNED_IN, false);
						startActivityForResult(intent, REQUEST_LOGIN_FOR_ADDRESS);
					} else {
						onAccepted.run();
					}
					// Destroys the loader after one result is handled, so later content changes
					// don't run this listener again.
					unloadQuery(LBXLoader.CODE_EXPIRATION);
				}
			}
		);
	}

	protected int getTitleLayout() {
		return R.layout.window_title;
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	protected void onAnnotationsRequested() {
		
	}
	
	protected void onNotesRequested() {

	}
	
	protected void onBookmarkRequested() {
		
	}
	
	protected void onUnbookmarkRequested() {
		
	}
	
	protected void onSectionTextRequested() {
		
	}
	
	protected void onIndexRequested() {
		final Intent intent = new Intent(getApplicationContext(), LBXIndexActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// CLEAR_TOP finishes any activities above an existing index activity in the task, so the
		// user goes back to it rather than stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	protected void onCollectionsIndexRequested() {
		final Intent intent = new Intent(getApplicationContext(), LBXBookmarksActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}
	
	protected void onAnnotationsIndexRequested() {
		final Intent intent = new Intent(getApplicationContext(), LBXNotesIndexActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}
	
	protected void onEmailRequested() {
		
	}
	
	protected void onWeblinkRequested() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.weblink_url)));
		startActivity(intent);
	}
	
	protected void onStoreRequested() {
		final Intent intent = new Intent(getApplicationContext(), LBXLibrariesActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		// Passes DEFAULT_EDITION under STORE_KEY so the libraries screen opens on the default
		// edition.
		intent.putExtra(STORE_KEY, DEFAULT_EDITION);
		startActivity(intent);
	}
	
	protected void onContactRequested() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.weblink_help_url)));
		startActivity(intent);
	}
	
	protected void onPreviousRequested() {
		
	}
	
	protected void onNextRequested() {
		
	}	
	
	protected void onDownloadRequested() {
		
	}
	
	protected void onDownloadAllRequested() {
		
	}
	
	protected void onExpandRequested() {
		
	}
	
	protected void onCollapseRequested() {
		
	}
	
	protected void onResetContentRequested() {
		
	}
	
	protected void onSendLogRequested() {
		
	}
	
	protected void onResetAppRequested() {
		
	}
	
	protected void onRefreshRequested() {
		
	}
	
	protected void onHelpRequested() {
		final Intent intent = new Intent(getApplicationContext(), LBXHelpActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(HELP_KEY, getHelpType());
		// Needs a non-null mAddress, since toString is called on it; getAddress returns null when
		// the intent has no address.
		intent.putExtra(ADDRESS_KEY, mAddress.toString());
		startActivity(intent);		
	}
	
	/**
	 * Help type sent with HELP_KEY; subclasses override it, and the default is 0.
	 */
	protected int getHelpType() {
		return 0;
	}
	
	protected void onAccountsRequested() {
		final Intent intent = new Intent(getApplicationContext(), LBXEditionsActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		startActivity(intent);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_LOGIN_FOR_ADDRESS:
				switch(resultCode) {
					case RESULT_OK:
					// A login timeout is handled like success, so the stored action still runs.
					case RESULT_TIMEOUT:
						mOnAccepted.run();
						mOnAccepted = null;
						break;
					case RESULT_CANCELED:
					// A cancel or quit shows the expired notice instead of running the action. Any
					// other result code leaves mOnAccepted set.
					case RESULT_QUIT:
						showDialog(LBXDialog.EXPIRED);
						mOnAccepted = null;
						break;
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case LBXDialog.UP:
				return onRequestDialogUp();
			case LBXDialog.EXPAND:
				return onRequestDialogExpand();
			case LBXDialog.CANT_FOLLOW:
				return onRequestDialogCantFollow();
			case LBXDialog.ERROR:
				return onRequestDialogError();
			case LBXDialog.EXPIRED:
				return onRequestDialogExpired();
		}
		return null;
	}
	
	protected void showTextButton(final String text, final View.OnClickListener onClickListener) {
	}
	
	protected void showImageButton(final int imageResId, final View.OnClickListener onClickListener) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each menu id maps to one hook, and most of those hooks are empty in this class until a
		// subclass overrides them.
		switch (item.getItemId()) {
		case R.id.search:
			onSearchRequested();
			return true;
		case R.id.bookmark:
			onBookmarkRequested();
			return true;
		case R.id.unbookmark:
			onUnbookmarkRequested();
			return true;
		case R.id.share:
			onEmailRequested();
			return true;
		case R.id.next:
			onNextRequested();
			return true;
		case R.id.previous:
			onPreviousRequested();
			return true;
		case R.id.expand:
			onExpandRequested();
			return true;
		case R.id.download_all:
			onDownloadAllRequested();
			return true;
		case R.id.collapse:
			onCollapseRequested();
			return true;
		case R.id.help:
			onHelpRequested();
			return true;
		case R.id.collections_index:
			onCollectionsIndexRequested();
			return true;
		case R.id.annotations_index:
			onAnnotationsIndexRequested();
			return true;
		case R.id.notes:
			onNotesRequested();
			return true;
		case R.id.weblink:
			onWeblinkRequested();
			return true;
		case R.id.add:
			onStoreRequested();
			return true;
		case R.id.reset_content:
			onResetContentRequested();
			return true;
		case R.id.up:
			commenceUpDialog();
			return true;
		case R.id.menu_index:
			onIndexRequested();
			return true;
		case R.id.annotations:
			onAnnotationsRequested();
			return true;
		case R.id.accounts:
			onAccountsRequested();
			return true;
		case R.id.section_text:
			onSectionTextRequested();
			return true;
		case R.id.refresh:
			onRefreshRequested();
			return true;
		case android.R.id.home:
			onIndexRequested();
			return true;
		}
		// Returning false for unknown ids lets the framework carry on with its default handling.
		return false;
	}	
}
