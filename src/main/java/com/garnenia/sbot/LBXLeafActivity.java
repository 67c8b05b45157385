/*
 * Shows one leaf, read for the address in mAddress, as an HTML page in a custom web view. loadLeaf
 * queries it through a loader and builds the page in the callback, keeping the cursor in mCursor;
 * the email action reads that cursor again later. Previous and next either finish this activity or
 * start a new one for the neighbouring leaf, depending on the direction extra read in onCreate.
 * The search bar, the scroll bar and a saved Bundle all act on the web view's state. Links in the
 * page open another leaf activity or an outside viewer.
 */
package com.garnenia.sbot;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * Activity for showing code level leaves.
 */
public class LBXLeafActivity extends LBXBaseActivity {

	public static final String YPOS_KEY = "com.garnenia.garnenia.ypos";
	protected static final String SEARCH_VISIBLE_KEY = "com.garnenia.garnenia.search_visible";
	protected static final String SEARCH_QUERY_KEY = "com.garnenia.garnenia.search_query";
	protected static final String SCROLL_PERCENTAGE_KEY = "com.garnenia.garnenia.scroll_percentage";
	protected static final String SCALE_KEY = "com.garnenia.garnenia.scale";
	/**
	 * Intent extra for how this leaf was reached. DIRECTION_LEFT is set when it was opened by the
	 * previous action, DIRECTION_RIGHT when opened by the next action, and onCreate defaults it to
	 * 0 otherwise.
	 */
	protected static final String LEAF_DIRECTION_KEY = "com.garnenia.garnenia.leaf_direction";
	protected static final int DIRECTION_RIGHT = 2;
	protected static final int DIRECTION_LEFT = 1;
	/**
	 * Request code for leaves opened from links, matched in onActivityResult.
	 */
	private static final int FOLLOWING_AUTOLINK = 1;

	private static final String TAG = "LBXLeafActivity";

	protected ImageButton mLButton;
	protected ImageButton mRButton;
	protected ImageButton mXButton;
	protected String mSearchBarString;
	protected EditText mSearchBarEditText;
	/**
	 * Highlight pattern built from the REGEX_KEY extra and wrapped in a group so the replacement
	 * can reuse each match as $1; null means no highlighting.
	 */
	Pattern mRegex;
	LBXWebView mWebView;
	LinearLayout mSearchBar;
	/**
	 * Set by the leaf query callback; null before the first load finishes, after a failed load and
	 * after the loader resets.
	 */
	private Cursor mCursor;
	/**
	 * Handler and runnable that debounce typing in the search bar.
	 */
	private final Handler mSearchHandler = new Handler();
	private Runnable mSearchRunnable;
	/**
	 * Kept from onCreate because the views only exist once the asynchronous load finishes, and
	 * that callback restores the saved state.
	 */
	private Bundle mInstanceState;
	private boolean isBookmarked;
	private int mDirection = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstanceState = savedInstanceState;
		mDirection = getIntent().getIntExtra(LEAF_DIRECTION_KEY, 0);
		loadLeaf();
	}

	protected void loadLeaf() {
		// The extra is used as regular expression syntax, not literal text. For example "tax"
		// becomes the pattern "(tax)".
		final String regex = getIntent().getStringExtra(REGEX_KEY);
		if (regex == null)
			mRegex = null;
		else
			mRegex = Pattern.compile("(" + regex + ")");
		loadQuery(LBXLoader.LEAF, new LBXQueryBuilder(mAddress, LBXProvider.Projection.LEAF), new LBXQueryListener() {
			@Override
			public void onFinish(final Cursor cursor) {
				mCursor = cursor;
				if (mCursor == null) {
					// RESULT_NO_MATCH tells the caller that the leaf could not be loaded;
					// onActivityResult checks for the same value when a followed link fails.
					setResult(RESULT_NO_MATCH);
					finish();
					return;
				}
				mCursor.moveToFirst();
				// Refreshes mAddress from the loaded row; the navigation and link handling below
				// read its package code.
				mAddress.updateFromCursor(mCursor);

				// getColumnIndexOrThrow throws IllegalArgumentException if the LEAF projection
				// lacks any of these columns.
				final int titleIndex = mCursor
						.getColumnIndexOrThrow("title");
				final int subtitleIndex = mCursor
						.getColumnIndexOrThrow("subtitle");
				final int contentIndex = mCursor
						.getColumnIndexOrThrow("content");
				final int commentsIndex = mCursor
						.getColumnIndexOrThrow("comments");
		        final int isBookmarkedIndex = mCursor
		                .getColumnIndexOrThrow("is_bookmarked");

				mTitle = mCursor.getString(titleIndex);
				mSubtitle = mCursor.getString(subtitleIndex);
				setLBXTitle(mTitle);
				Log.i(TAG, "Assembling webString");
				// The page is the stylesheet from the css string resource, then an h2 heading,
				// then the content, then an optional Comments section. Title "A" with subtitle "B"
				// gives the heading "A : B"; an empty or null subtitle gives just "A".
				final StringBuilder webString = new StringBuilder("<style type=\"text/css\">\n");
				webString.append(getString(R.string.css));
				webString.append("</style>\n<h2>");
				webString.append(mTitle);
				if (mSubtitle != null && mSubtitle.length() > 0) {
					webString.append(" : ");
					webString.append(mSubtitle);
				}
				webString.append("</h2>\n");
				if (mRegex == null) {
					webString.append(mCursor.getString(contentIndex));
				} else {
					// Each match is wrapped in a red span. With pattern "(tax)", "tax rate"
					// becomes the span around "tax" followed by " rate".
					webString.append(mRegex.matcher(mCursor.getString(contentIndex)).replaceAll(
							"<span style=\"color:#ff0000;\">$1</span>"));
				}
				final String comments = mCursor.getString(commentsIndex);
				if (comments != null && comments.length() > 0) {
					webString.append("\n<p><b>Comments</b></p>\n").append(comments);
				}

				// Views are looked up only here, so they stay null until the first load succeeds;
				// onSaveInstanceState and onBackPressed check for null for that reason.
				mWebView = (LBXWebView)findViewById(R.id.content);
				mSearchBar = (LinearLayout)findViewById(R.id.search_bar);
				mTitleBar = (TextView)findViewById(R.id.title_bar);
				mLButton = (ImageButton)findViewById(R.id.l_button);
				mRButton = (ImageButton)findViewById(R.id.r_button);
				mSearchBarEditText = (EditText)findViewById(R.id.wv_searchbar_input);
				mXButton = (ImageButton)findViewById(R.id.x_button);

				// Run by the debounce in afterTextChanged; it searches the latest typed text
				// without hiding the keyboard.
				mSearchRunnable = new Runnable() {
					@Override
					public void run() {
						doSearch(mSearchBarString, false);
					}
				};

				mWebView.setWebViewClient(new LBXWebViewClient());
				mWebView.loadDataWithBaseURL(null, webString.toString(), "text/html", "utf-8",
						"about:blank");
				mWebView.setSearchBarTask(new LBXSearchBarTask());

				final LBXVerticalScrollBar vbar = (LBXVerticalScrollBar)findViewById(R.id.vbar);
				vbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress,
							final boolean fromUser) {
						// Only drags by the user scroll the page; programmatic progress changes
						// are ignored, so updates pushed to the bar do not move the page. Progress
						// 50 of max 200 scrolls to 0.25.
						if (fromUser) {
							mWebView.scrollToPercentage((float)progress / (float)seekBar.getMax());
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}

				});
				mWebView.setSeekBar(vbar);
				// Runs only for a recreated activity. The search bar is shown before the query is
				// handed to the web view, and -1 is the sentinel for a scroll or scale value that
				// was never stored.
				if (mInstanceState != null) {
					if (mInstanceState.getBoolean(SEARCH_VISIBLE_KEY)) {
						final String queryString = mInstanceState.getString(SEARCH_QUERY_KEY);
						showSearchBar(queryString, false);
						mWebView.setSearchQuery(queryString);
					}
					final float percentage = mInstanceState.getFloat(SCROLL_PERCENTAGE_KEY, -1);
					if (percentage != -1)
						mWebView.setScrollPercentage(percentage);
					final float scale = mInstanceState.getFloat(SCALE_KEY, -1);
					if (scale != -1)
						mWebView.setStoredScale(scale);
				}
		        // True only when the column text is exactly "1"; null or any other value counts as
		        // not bookmarked. onPrepareOptionsMenu reads this flag.
		        isBookmarked = (mCursor.getString(isBookmarkedIndex) != null && mCursor.getString(isBookmarkedIndex).equals("1"));
				Log.i(TAG, "Loaded webview");
			}

			@Override
			public void onReset() {
				// Dropped so nothing keeps using a cursor the loader has reset.
				mCursor = null;
			}
		});
	}

	/*
	 * Keeps the scroll position, zoom and search bar state across restarts.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// When the leaf never loaded, scroll and scale are not stored, and restoring then falls
		// back to the -1 defaults.
		if (mWebView != null) {
			savedInstanceState.putFloat(SCROLL_PERCENTAGE_KEY, mWebView.getScrollPercentage());
			savedInstanceState.putFloat(SCALE_KEY, mWebView.getStoredScale());
		}
		if (mSearchBar != null && mSearchBar.getVisibility() == View.VISIBLE) {
			savedInstanceState.putBoolean(SEARCH_VISIBLE_KEY, true);
			savedInstanceState.putString(SEARCH_QUERY_KEY, mSearchBarEditText.getText().toString());
		} else
			savedInstanceState.putBoolean(SEARCH_VISIBLE_KEY, false);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.leaf_options_menu, menu);
		return true;
	}

	@Override
	protected void onEmailRequested() {
		// Builds plain text from mCursor, so it depends on the leaf having loaded. Tags are
		// stripped with the pattern "<[^>]*>", so "<p>Hi</p>" becomes "Hi". Unlike the page
		// heading, an empty but non-null subtitle still adds a line break.
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "From " + getString(R.string.app_name)
				+ " for Android");

		final StringBuilder content = new StringBuilder();

		content.append(mCursor.getString(mCursor
				.getColumnIndexOrThrow("title")));
		content.append("\n");
		final String subtitle = mCursor.getString(mCursor
				.getColumnIndexOrThrow("subtitle"));
		if (subtitle != null) {
			content.append(subtitle);
			content.append("\n");
		}
		content.append("\n");
		final String leaf = mCursor.getString(mCursor
				.getColumnIndexOrThrow("content"));
		if (leaf != null) content.append(leaf.replaceAll("<[^>]*>", ""));
		final String comments = mCursor.getString(mCursor
				.getColumnIndexOrThrow("comments"));
		if (comments != null) {
			final String strippedComments = comments.replaceAll("<[^>]*>", "");
			content.append("\n\nComments\n\n");
			content.append(strippedComments);
		}
		sendIntent.putExtra(Intent.EXTRA_TEXT, content.toString());
		startActivity(Intent.createChooser(sendIntent, "Send this item..."));
	}

	@Override
	protected void onPreviousRequested() {
		// A leaf opened by the next action sits above the leaf it came from, so finishing returns
		// to that leaf instead of stacking another. Otherwise the ID of the previous leaf is
		// queried.
		if (mDirection == DIRECTION_RIGHT){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		else
			loadQuery(LBXLoader.PREVIOUS,
				new LBXQueryBuilder(mAddress, LBXProvider.Projection.ID, 
						LBXProvider.Selection.PREVIOUS_LEAF), 
						new LBXQueryListener() {
					@Override
					public void onFinish(final Cursor result) {
						// Needs a row whose first column is non-null. The ID becomes an address in
						// the same package, and the new leaf is marked DIRECTION_LEFT so its own
						// next action just finishes.
						if (result != null && result.moveToFirst() && !result.isNull(0)) {
							final int leafID = result.getInt(0);
							final LBXAddress nextAddress = LBXAddress.fromNode(mAddress.packagecode(),
									String.valueOf(leafID));
							final Intent i = new Intent(getApplicationContext(), LBXLeafActivity.class);
							i.setAction(Intent.ACTION_VIEW);
							i.putExtra(ADDRESS_KEY, nextAddress.toString());
							i.putExtra(REGEX_KEY, (String)null);
							i.putExtra(LEAF_DIRECTION_KEY, DIRECTION_LEFT);
							startActivity(i);
							overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
							// With no earlier leaf nothing happens, and the user stays on this
							// leaf.
							unloadQuery(LBXLoader.PREVIOUS);
						}
					}
				});
	}

	@Override
	protected void onNextRequested() {
		// Mirror of onPreviousRequested: a leaf opened by the previous action returns by
		// finishing, and otherwise the next leaf is queried and opened as DIRECTION_RIGHT.
		if (mDirection == DIRECTION_LEFT) {
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
		else
			loadQuery(LBXLoader.NEXT,
				new LBXQueryBuilder(mAddress, LBXProvider.Projection.ID,
						LBXProvider.Selection.NEXT_LEAF), 
						new LBXQueryListener() {
					@Override
					public void onFinish(final Cursor result) {
						if (result != null && result.moveToFirst() && !result.isNull(0)) {
							final int leafID = result.getInt(0);
							final LBXAddress nextAddress = LBXAddress.fromNode(mAddress.packagecode(),
									String.valueOf(leafID));
							final Intent i = new Intent(getApplicationContext(), LBXLeafActivity.class);
							i.setAction(Intent.ACTION_VIEW);
							i.putExtra(ADDRESS_KEY, nextAddress.toString());
							i.putExtra(REGEX_KEY, (String)null);
							i.putExtra(LEAF_DIRECTION_KEY, DIRECTION_RIGHT);
							startActivity(i);
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							unloadQuery(LBXLoader.NEXT);
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Back closes an open search bar first. Otherwise it finishes with the same slide as the
		// matching navigation: a leaf reached by previous leaves as if moving next, and the
		// reverse.
		if (mSearchBar != null && mSearchBar.getVisibility() == View.VISIBLE)
			hideSearchBar();
		else {
			finish();
			if (mDirection == DIRECTION_LEFT)
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);	
			else if (mDirection == DIRECTION_RIGHT)
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.window_title_leaf;
	}

	@Override
	protected void setView() {
		setContentView(R.layout.leaf);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case FOLLOWING_AUTOLINK:
			// RESULT_NO_MATCH is what a child leaf returns when its query yields no cursor, so the
			// dialog appears only after a failed link.
			if (resultCode == RESULT_NO_MATCH)
				showDialog(LBXDialog.CANT_FOLLOW);
			break;
		}
	}

	@Override
	protected AlertDialog onRequestDialogCantFollow() {
		// The OK button has an empty listener, so the click only dismisses the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error").setMessage("The link could not be followed.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
					}
				});
		return builder.create();
	}

	@Override
	protected void onAnnotationsRequested() {
		final Intent i = new Intent(getApplicationContext(), LBXAnnotationsActivity.class);
		i.putExtra(ADDRESS_KEY, mAddress.toString());
		i.setAction(Intent.ACTION_VIEW);
		startActivity(i);
		overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
	}

	@Override
	protected void onNotesRequested() {
		final Intent i = new Intent(getApplicationContext(), LBXNotesActivity.class);
		i.putExtra(ADDRESS_KEY, mAddress.toString());
		i.putExtra(LBXNotesActivity.LEAF_KEY, true);
		i.setAction(Intent.ACTION_VIEW);
		startActivity(i);
		overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
	}

	@Override
	protected int getHelpType() {
	    return 1;
	}

	@Override
	protected void onBookmarkRequested() {
        // Marks the leaf on the provider with the BOOKMARK selection. The flag is set whatever the
        // update returns, and the options menu is rebuilt so onPrepareOptionsMenu swaps the
        // bookmark items.
        final ContentValues values = new ContentValues();
        values.put("title", mTitle);
        values.put("subtitle", mSubtitle);
        values.put("type", "codeLeaf");
        getContentResolver().update(mAddress.toUri(), values, LBXProvider.Selection.BOOKMARK, null);
        isBookmarked = true;
        invalidateOptionsMenu();
	}

	@Override
	protected void onUnbookmarkRequested() {
        // Same update as onBookmarkRequested but with the UNBOOKMARK selection, and it clears the
        // flag.
        final ContentValues values = new ContentValues();
        values.put("title", mTitle);
        values.put("subtitle", mSubtitle);
        values.put("type", "codeLeaf");
        getContentResolver().update(mAddress.toUri(), values, LBXProvider.Selection.UNBOOKMARK, null);
        isBookmarked = false;
        invalidateOptionsMenu();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of bookmark and unbookmark is visible at a time, chosen by isBookmarked.
        if (isBookmarked) {
            menu.findItem(R.id.bookmark).setVisible(false);
            menu.findItem(R.id.unbookmark).setVisible(true);
        } else {
            menu.findItem(R.id.bookmark).setVisible(true);
            menu.findItem(R.id.unbookmark).setVisible(false);           
        }
        return super.onPrepareOptionsMenu(menu);
    }

	private void showSearchBar(final String queryString, final boolean setFocus) {
		// A non-null query fills the field and searches at once, hiding the keyboard. setFocus
		// true toggles the soft keyboard; false hides it. The key, text and button listeners are
		// attached on each call.
		mSearchBar.setVisibility(View.VISIBLE);
		if (queryString != null) {
			mSearchBarEditText.setText(queryString);
			doSearch(queryString, true);
		}
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (setFocus)
			imm.toggleSoftInput(0, 0);
		else
			imm.hideSoftInputFromWindow(mSearchBarEditText.getWindowToken(), 0);
		mSearchBarEditText.requestFocus();
		mSearchBarEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// Enter searches at once and consumes the key; other keys pass through.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					doSearch(mSearchBarEditText.getText().toString(), true);
					return true;
				}
				return false;
			}
		});
		mSearchBarEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(final Editable s) {
				// Each change cancels the pending search and schedules a new one 200 ms later.
				// Typing "a", "b", "c" within 200 ms of each other runs one search, for "abc".
				mSearchBarString = s.toString();
				mSearchHandler.removeCallbacks(mSearchRunnable);
				mSearchHandler.postDelayed(mSearchRunnable, 200);
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count,
					final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
			}
		});
		mLButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Passes false to findNext to step back to the previous match; the right button
				// passes true to step forward.
				mWebView.findNext(false);
			}
		});
		mRButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mWebView.findNext(true);
			}
		});
		mXButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				hideSearchBar();
			}
		});
	}

	/**
	 * Given to the web view by setSearchBarTask. run opens the bar with the stored query only when
	 * the bar is GONE; runQuery stores a new query first. runReset reopens and searches again even
	 * if the bar is visible. The query starts as an empty string.
	 */
	public class LBXSearchBarTask implements Runnable {
		String mQueryString = "";

		@Override
		public void run() {
			if (mSearchBar.getVisibility() == View.GONE)
				showSearchBar(mQueryString, false);
		}

		public void runQuery(final String queryString) {
			mQueryString = queryString;
			run();
		}

		public void runReset() {
			showSearchBar(mQueryString, false);
		}

	}

	private void doSearch(final String queryString, final boolean hideInputMethod) {
		// Highlights every match of the query through the web view's findAll.
		mWebView.findAll(queryString);
		if (hideInputMethod) {
			final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchBarEditText.getWindowToken(), 0);
		}
	}

	private void hideSearchBar() {
		// Matches and highlights are cleared before the bar is hidden, so no highlights remain on
		// the page after it closes.
		mWebView.clearMatches();
		mWebView.clearHighlights();
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchBarEditText.getWindowToken(), 0);
		mSearchBar.setVisibility(View.GONE);
	}

	@Override
	public boolean onSearchRequested() {
		// When the web view highlights by JavaScript, the custom bar is used, and its field is
		// emptied after opening because a null query leaves any old text in place.
		if (mWebView.mShouldJavaScriptHighlight) {
			showSearchBar(null, true);
			mSearchBarEditText.setText("");
			return true;
		}
		// Use the WebView's own find dialog when the platform provides it
		Method w3cSearchMethod = null;
		try {
			// Looked up at run time. Any failure in the lookup or the call falls through to the
			// custom search bar below.
			w3cSearchMethod = WebView.class.getMethod("showFindDialog", String.class, boolean.class);
		} catch (final Throwable e) {
		}
		if (w3cSearchMethod != null) {
			try {
				return (Boolean)w3cSearchMethod.invoke(mWebView, (String)null, true);
			} catch (final Throwable e) {
			}
		}
		showSearchBar(null, true);
		return true;
	}

	private class LBXWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			final Uri uri = Uri.parse(url);
			// Only file and garnenia links open inside the app, and every other scheme goes to an
			// outside viewer. The file scheme is matched case-sensitively and garnenia in any case.
			if (uri.getScheme().equals("file") || uri.getScheme().equalsIgnoreCase("garnenia")) {
				final String authority = uri.getAuthority();
				String keycode, code;
				final int tokenLoc = authority.indexOf(":");
				if (tokenLoc == -1) {
					code = authority;
					keycode = uri.getLastPathSegment();
				} else {
					code = authority.substring(0, tokenLoc);
					keycode = authority.substring(tokenLoc + 1);
				}
				if (code.equals("self"))
					code = mAddress.packagecode();
				Log.i(TAG, "Uri package: " + code);
				Log.i(TAG, "Uri keycode: " + keycode);
				final LBXAddress contentAddress = LBXAddress.fromKeycode(code, keycode);
				final Runnable onSuccess = new Runnable() {
					@Override
					public void run() {
						final Intent i = new Intent(getApplicationContext(), LBXLeafActivity.class);
						i.setAction(Intent.ACTION_VIEW);
						i.putExtra(ADDRESS_KEY, contentAddress.toString());
						// FOLLOWING_AUTOLINK is the request code that onActivityResult uses
						// to report a link that could not be followed.
						startActivityForResult(i, FOLLOWING_AUTOLINK);
					}
				};
				// Links inside the current package open at once. Other packages go with onSuccess
				// to checkAddressExpiration instead of opening directly.
				if (code.equals(mAddress.packagecode()))
					onSuccess.run();
				else 
					checkAddressExpiration(contentAddress, onSuccess, true);
			} else {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			// Every branch returns true, so the web view never loads a clicked URL itself.
			return true;
		}

	}

}
