/*
 * Serves read and write requests for packages, nodes, bookmarks, notes, caselaw, editions and
 * login data. Each call goes either to the user database or to the newest code database for the
 * addressed package, both fetched from LBXDbManager on every call, since the provider keeps no
 * state. query() picks its target first by which Projection constant it receives, then by the
 * address's package code, then by the selection word. update() picks by fixed URI, then by
 * selection. The nested classes hold the shared column keys, projection arrays, selection words
 * and URIs that callers such as LBXQueryBuilder pass in unchanged.
 */
package com.garnenia.sbot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class LBXProvider extends ContentProvider {
	
	/**
	 * Host part of the three fixed URIs in ContentURI; update() matches those URIs by equality, so
	 * a URI with any other authority is never treated as login, status or schema.
	 */
	private static final String AUTHORITY = "com.garnenia.sbot.LBXProvider";
	
	public static final String ROOT_ID = "root";
	public static final int ALL_DESCENDANTS = -1;

	// General projections used by many methods
	public static final class Projection {
		
		/**
		 * These arrays double as request selectors: query() compares the passed projection with
		 * them using array equals, which is identity, so the caller must hand over the constant
		 * itself; a copy with the same columns matches none of them.
		 */
		public static final String[] ID = {BaseColumns._ID};
		
		// Node projections
		public static final String[] STUB = {BaseColumns._ID,
			Key.TITLE,
			Key.SUBTITLE,
			Key.TYPE,
			Key.IS_EXPANDED};
		
		public static final String[] PACKAGE = {BaseColumns._ID,
			Key.PACKAGECODE,
			Key.TITLE,
			Key.SUBTITLE,
			Key.OWNER,
			Key.HAS_TITLES,
			Key.UNFOLD_TOP_LEVEL,
			Key.EDITION,
			Key.HTMLURL};
		
		public static final String[] NODE = {BaseColumns._ID,
			Key.TITLE,
			Key.SUBTITLE,
			Key.TYPE,
			Key.PACKAGE,
			Key.KEYCODE,
			Key.IS_EXPANDED,
			Key.IS_BOOKMARKED,
			Key.EXPANSION};
		
		public static final String[] SEARCH_RESULT = {BaseColumns._ID,
			Key.TITLE,
			Key.SUBTITLE,
			Key.CONTENT,
			Key.IS_BOOKMARKED};
		
		public static final String[] NOTE_TEXT = {Key.NOTE_ID,
			Key.NOTE_TEXT};
		
		public static final String[] EXPANSION = {BaseColumns._ID,
			Key.LEVEL};
		
		public static final String[] CASELAW = {Key.CASELAW_ID,
			Key.AUTHOR,
			Key.CASELAW_TITLE,
			Key.DATE,
			Key.CONTENT,
			Key.LINK};
		
		public static final String[] LEAF = {BaseColumns._ID,
			Key.TITLE,
			Key.SUBTITLE,
			Key.CONTENT,
			Key.COMMENTS,
			Key.PACKAGE,
			Key.KEYCODE,
			Key.IS_BOOKMARKED};
		
		// Collection/settings projections
		public static final String[] EDITION = {BaseColumns._ID,
			Key.NAME,
			Key.CODE};
		
		public static final String[] EDITION_EXPIRATION = {BaseColumns._ID,
			Key.NAME,
			Key.CODE,
			Key.EXPIRATION};
		
		public static final String[] EDITION_EXTENDED = {BaseColumns._ID,
			Key.NAME,
			Key.CODE,
			Key.EDITION_DESCRIPTION,
			Key.EDITION_IMAGE};
		
		public static final String[] USERNAME = {BaseColumns._ID,
			Key.USERNAME};
		
		public static final String[] CREDENTIALS = {BaseColumns._ID,
			Key.USERNAME,
			Key.PASSWORD,
			Key.EDITION};
		
		public static final String[] EXPIRATION = {BaseColumns._ID,
			Key.EXPIRATION};
		
		// Metadata projections
		public static final String[] METADATA_VERSION = {BaseColumns._ID,
			Key.VERSION};
		
		public static final String[] METADATA_APP_NAME = {BaseColumns._ID,
			Key.APP_NAME};
		
		public static final String[] METADATA_COMPLETE = {BaseColumns._ID,
			Key.COMPLETE};
		
		// Lists for Library-style display of package
		public static final String[] BOOKMARK = {Key.BOOKMARK_SHIFTED_ID,
			Key.TITLE,
			Key.SUBTITLE,
			Key.TYPE,
			Key.IS_EXPANDED_FALSE,
			Key.PACKAGECODE,
			Key.KEYCODE,
			Key.NODE_ID};
		
		/**
		 * NOTE matches BOOKMARK column for column except the id, and PACKAGE_FOR_HEADER below
		 * keeps the same eight positions with fixed header values, so header and list rows line up
		 * by index.
		 */
		public static final String[] NOTE = {Key.NOTE_SHIFTED_ID,
			Key.TITLE,
			Key.SUBTITLE,
			Key.TYPE,
			Key.IS_EXPANDED_FALSE,
			Key.PACKAGECODE,
			Key.KEYCODE,
			Key.NODE_ID};
		
		// Packages/Owners list for Index-style display of packages
		public static final String[] PACKAGE_FOR_HEADER = {BaseColumns._ID,
			Key.TITLE,
			Key.SUBTITLE,
			Key.TYPE_ROOT,
			Key.IS_EXPANDED_TRUE,
			Key.PACKAGECODE,
			Key.KEYCODE_ROOT,
			Key.NODE_ID_ZERO};
		
		public static final String[] PACKAGE_FOR_INDEX = {BaseColumns._ID,
			Key.TITLE,
			Key.SUBTITLE,
			Key.TYPE_ROOT,
			Key.PACKAGECODE,
			Key.KEYCODE_ROOT,
			Key.OWNER,
			Key.IS_EXPANDED_FALSE,
			Key.ISFAVORITE_FALSE,
			Key.HTMLURL};
		
		/**
		 * Lines up with PACKAGE_FOR_INDEX position by position (id, title, subtitle, type, package
		 * code, keycode, owner, expanded, favorite, URL), with owner rows marked expanded and
		 * package rows not.
		 */
		public static final String[] OWNER_FOR_INDEX = {Key.OWNER_SHIFTED_ID,
			Key.OWNER_FOR_HEADER,
			Key.SUBTITLE_EMPTY,
			Key.TYPE_ROOT,
			Key.PACKAGECODE_ZERO,
			Key.KEYCODE_ROOT,
			Key.OWNER,
			Key.IS_EXPANDED_TRUE,
			Key.ISFAVORITE_FALSE,
			Key.HTMLURL};
		
	}
	
	// Column keys
	public static final class Key {
		
		// Keys for foreign keys
		public static final String NODE_ID = "node_id";
		public static final String NOTE_ID = "note_id";
		public static final String CASELAW_ID = "caselaw_id";
		public static final String PACKAGE = "package";
		
		// Keys for parameters
		public static final String PACKAGECODE = "packagecode";
		public static final String KEYCODE = "keycode";
		/**
		 * query() compares selection against this key, and Selection.EDITION holds the same text,
		 * so either constant selects the edition branches.
		 */
		public static final String EDITION = "edition";
		/**
		 * Same text as Selection.EXPANSION, under which update() reads the expansion value from
		 * ContentValues, so a value put under either constant is found.
		 */
		public static final String EXPANSION = "expansion";
		
		// Keys for node display
		public static final String TITLE = "title";
		public static final String SUBTITLE = "subtitle";
		public static final String COLLECTION = "collection";
		public static final String TYPE = "type";
		public static final String LEVEL = "level";
		public static final String CONTENT = "content";
		public static final String NOTES = "notes";
		public static final String COMMENTS = "comments";
		
		// Keys for caselaw
		public static final String AUTHOR = "author";
		public static final String CITATION = "citation";
		public static final String CASELAW_TITLE = "caselaw_title";
		public static final String DATE = "date";
		public static final String LINK = "link";
		
		// Keys for notes
		public static final String NOTE_TEXT = "note_text";
		
		// Keys for packages
		public static final String NAME = "name";
		public static final String CODE = "code";
		public static final String HTMLURL = "htmlURL";
		public static final String UNFOLD_TOP_LEVEL = "unfoldTopLevel";
		public static final String HAS_TITLES = "hasTitles";
		
		// Keys for owners
		public static final String OWNER = "owner";
		
		// Keys for packages and owners
		public static final String EXPIRATION = "expiration";
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		
		// Keys for editions
		public static final String EDITION_DESCRIPTION = "description";
		public static final String EDITION_IMAGE = "image";
		
		// Keys for various statuses
		public static final String IS_EXPANDED = "is_expanded";
		public static final String IS_BOOKMARKED = "is_bookmarked";
		public static final String ISFAVORITE_FALSE = "is_favorite_false";
		
		// Keys for schema versions
		public static final String LAST_UPDATED = "lastUpdated";
		public static final String VERSION = "version";
		public static final String APP_NAME = "app_name";
		public static final String LAST_RETRIEVED = "lastRetrieved";
		public static final String COMPLETE = "complete";
		
		// Keys for derived columns
		public static final String KEYCODE_ROOT = "keycode_root";
		public static final String PACKAGECODE_ZERO = "packagecode_zero";
		public static final String NODE_ID_ZERO = "node_id_zero";
		public static final String TITLE_SUBTITLE = "title_subtitle";
		public static final String BOOKMARK_SHIFTED_ID = "bookmark_shifted_id";
		public static final String NOTE_SHIFTED_ID = "note_shifted_id";
		public static final String OWNER_SHIFTED_ID = "owner_shifted_id";
		
		// Keys for headers
		public static final String OWNER_FOR_HEADER = "owner_for_header";
		public static final String SUBTITLE_EMPTY = "subtitle_empty";
		public static final String TYPE_ROOT = "type_root";
		
		// Keys for isExpanded variants
		public static final String IS_EXPANDED_TRUE = "is_expanded_true";
		public static final String IS_EXPANDED_FALSE = "is_expanded_false";
		
		// Keys for parameters
		public static final String EXPAND_ALL_BRANCHES = "expand_all_branches";
		
	}
	
	// Content URI definitions
	public static final class ContentURI {
		
		/**
		 * update() tests the incoming URI against these before parsing any address; every other
		 * URI is read as a node address.
		 */
		public static final Uri LOGIN = Uri.parse("content://" + AUTHORITY + "/login");
		public static final Uri STATUS = Uri.parse("content://" + AUTHORITY + "/status");
		public static final Uri SCHEMA = Uri.parse("content://" + AUTHORITY + "/schema");
		
	}
	
	
	// Selection values
	public static final class Selection {
		
		public static final String SEARCH_RESULTS = "search_results";
		
		/**
		 * SELF through NEXT_LEAF choose the node lookup in query()'s last branch, where a null
		 * selection also counts as SELF.
		 */
		public static final String SELF = "self";
		public static final String CHILDREN = "children";
		public static final String DESCENDANTS = "descendants";
		public static final String ANCESTORS = "ancestors";
		public static final String PREVIOUS_LEAF = "previous_leaf";
		public static final String NEXT_LEAF = "next_leaf";
		
		public static final String EDITION = "edition";
		/**
		 * EXPANSION, NOTES and CASELAW, like BOOKMARK and UNBOOKMARK, name update() operations
		 * rather than read queries.
		 */
		public static final String EXPANSION = "expansion";
		public static final String NOTES = "notes";
		public static final String CASELAW = "caselaw";
		
		public static final String BOOKMARK = "bookmark";
		public static final String UNBOOKMARK = "unbookmark";
		
		public static final String EXPIRED = "expired";
		public static final String NOT_EXPIRED = "not_expired";
		
	}
	
	
	// Required ContentProvider property
	@Override
	public boolean onCreate() {
		// Nothing to set up: each call fetches its database from LBXDbManager when it runs.
		return true;
	}

	
	// This method should dispatch all read queries
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		
		// fromUri runs for every URI, including edition and metadata requests that never use the
		// address.
		LBXAddress address = LBXAddress.fromUri(uri);
		
		// A null projection throws here. The first matching test wins. Where a branch also tests
		// selection, selection must be non-null and selectionArgs[0] supplies the value passed on.
		// The package-code tests further down ignore projection and selection, so new
		// projection-specific cases belong above them.
		if (projection.equals(Projection.NOTE_TEXT))
			return LBXDbManager.getUserDatabase().getNotes(address);
		
		else if (projection.equals(Projection.CASELAW))
			return LBXDbManager.getUserDatabase().getCaselaw(address);
		
		else if (projection.equals(Projection.EDITION))
			return LBXDbManager.getUserDatabase().getEditions(selection);
		
		else if (projection.equals(Projection.USERNAME)
				 && selection.equals(Key.EDITION))
			return LBXDbManager.getUserDatabase().getUsernameForEdition(selectionArgs[0]);
		
		else if (projection.equals(Projection.CREDENTIALS)
				 && selection.equals(Key.EDITION))
			return LBXDbManager.getUserDatabase().getCredentialsForEdition(selectionArgs[0]);
		
		else if (projection.equals(Projection.EDITION_EXTENDED)
				 && selection.equals(Key.EDITION))
			return LBXDbManager.getUserDatabase().getExtendedEdition(selectionArgs[0]);
		
		else if (projection.equals(Projection.METADATA_COMPLETE))
			return LBXDbManager.getUserDatabase().getMetadataComplete();
		
		else if (projection.equals(Projection.METADATA_VERSION))
			return LBXDbManager.getUserDatabase().getMetadataVersion();
		
		// PACKAGE queries need to come before index dispatch below
		else if (projection.equals(Projection.PACKAGE) && selection.equals(Selection.SELF))
			return LBXDbManager.getUserDatabase().getPackageForPackagecode(address.packagecode());
		
		else if (projection.equals(Projection.EDITION_EXPIRATION) && selection.equals(Selection.SELF))
			return LBXDbManager.getUserDatabase().getEditionExpirationForPackagecode(address.packagecode());
		
		else if (projection.equals(Projection.EXPIRATION) && selection.equals(Selection.SELF))
			return LBXDbManager.getUserDatabase().getExpirationForPackagecode(address.packagecode());
		
		else if (address.packagecode().equals(LBXAddress.Package.INDEX))
			return LBXDbManager.getUserDatabase().getPackages();
		
		else if (address.packagecode().equals(LBXAddress.Package.BOOKMARKS))
			return LBXDbManager.getUserDatabase().getBookmarks();
		
		else if (address.packagecode().equals(LBXAddress.Package.ANNOTATIONS))
			return LBXDbManager.getUserDatabase().getNotes();
		
		else {
			
			// Any other package code is served by the newest code database for it; the selection
			// word picks which relatives of the addressed node come back, in the caller's
			// projection.
			LBXCodeDatabase database = LBXDbManager.getManager().newestDatabaseForPackage(address.packagecode());
			
			// No database for the package, or an unlisted selection, yields a null cursor.
			// DESCENDANTS needs selectionArgs[0] to parse as an integer, or Integer.valueOf throws
			// NumberFormatException.
			if (database == null)
				return null;
			
			else if (selection == null || selection.equals(Selection.SELF))
				return database.getNode(address, projection);
			
			else if (selection.equals(Selection.CHILDREN))
				return database.getChildrenForNode(address, projection);
			
			else if (selection.equals(Selection.DESCENDANTS))
				return database.getDescendantsForNode(address, projection, Integer.valueOf(selectionArgs[0]));
			
			else if (selection.equals(Selection.ANCESTORS))
				return database.getAncestorsForNode(address, projection);
			
			else if (selection.equals(Selection.PREVIOUS_LEAF))
				return database.getPreviousLeafForNode(address, projection);
			
			else if (selection.equals(Selection.NEXT_LEAF))
				return database.getNextLeafForNode(address, projection);
			
			else
				return null;
			
		}
		
	}

	
	// This method dispatches all write queries
	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		
		// Returned when no branch returns, such as an unknown selection or a bookmark change the
		// code database did not apply.
		int rowsChanged = 0;
		
		LBXUserDatabase userDatabase = LBXDbManager.getUserDatabase();
		
		// These URIs are handled before any address parsing; selection and its arguments reach
		// only setLoginData.
		if (uri.equals(ContentURI.LOGIN)) {
			return userDatabase.setLoginData(values, selection, selectionArgs);
		}
		else if (uri.equals(ContentURI.STATUS))
			return userDatabase.updateStatus(values);
		else if (uri.equals(ContentURI.SCHEMA))
			return userDatabase.updateSchema();
		
		LBXAddress address = LBXAddress.fromUri(uri);
		
		// selection must be non-null from here, since each test calls equals on it.
		if (selection.equals(Selection.BOOKMARK)) {
			
			LBXCodeDatabase database = LBXDbManager.getManager().newestDatabaseForPackage(address.packagecode());
			// The code database flag is set first, and the user database records the bookmark only
			// if that changed at least one row, keeping the two stores in step; otherwise 0 is
			// returned.
			if (database != null && database.setBookmark(address, true) > 0) {
				return userDatabase.setBookmark(address, values);
			}
			
		}
		
		else if (selection.equals(Selection.UNBOOKMARK)) {
			
			LBXCodeDatabase database = LBXDbManager.getManager().newestDatabaseForPackage(address.packagecode());
			// Same order as bookmarking: the user record is removed only after the code database
			// cleared at least one row.
			if (database != null && database.setBookmark(address, false) > 0) {
				return userDatabase.unsetBookmark(address);
			}
			
		}
		
		else if (selection.equals(Selection.NOTES)) {
			
			// Notes touch only the user database; no code database lookup happens.
			return userDatabase.setNotes(address, values);
			
		}
		
		else if (selection.equals(Selection.CASELAW)) {
			
			// Either inserts or replaces
			userDatabase.deleteCaselaw(address);
			// The count returned is setCaselaw's; deleteCaselaw's result is not used.
			return userDatabase.setCaselaw(address, values);
			
		}
		
		else if (selection.equals(Selection.EXPANSION)) {
			
			LBXCodeDatabase database = LBXDbManager.getManager().newestDatabaseForPackage(address.packagecode());
			if (database != null) {
								
				// The code database's result is ignored; only the user database's count is
				// returned.
				database.setExpansion(address, values.getAsString(Selection.EXPANSION));
				
				return userDatabase.setExpansion(address, values);
				
			}
			
		}
		
		return rowsChanged;
		
	}
	
	
	// Removal is not supported
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int rowsDeleted = 0;
		
		return rowsDeleted;
	}

	
	// Insertion is not supported
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		Uri returnUri = null;
		
		return returnUri;
	}

	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
}
