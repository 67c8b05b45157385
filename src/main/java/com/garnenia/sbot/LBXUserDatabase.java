/*
 * Keeps the per-user SQLite store in user.sqlite: it creates the schema, migrates it by platform
 * string and reads and writes logins, editions, packages and the bookmarks, notes, caselaw and
 * expansion state attached to code nodes. Writes keyed by an address first go through
 * getOrInsertNode, which finds or inserts the NODES row for that address. insertOrReplaceForNode
 * then updates or inserts the matching row in the dependent table, keyed by that node id. Reads
 * use the inherited query helpers with LBXProvider projections, which are resolved through the
 * column map, and list views union package header rows with item rows. Editions come from server
 * plists: populateEditions rebuilds the list and updateEdition stores each edition's image and
 * description from a downloaded zip.
 */
package com.garnenia.sbot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.Html;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Connections come from the inherited mDbOpenHelper, and the inherited query, insert, update,
 * delete, subQuery, unionQuery and insertList helpers run the SQL built here; the base class also
 * calls databaseForMissingFile and getColumnMap.
 */
public class LBXUserDatabase extends LBXDatabase {
	/**
	 * Values of the METADATA complete column: METADATA_INSERT seeds 0, which equals NEED_EULA, and
	 * updateStatus reloads packages only when it is given 2.
	 */
	public static final int NEED_EULA = 0;
	public static final int COMPLETE = 2;
	
	final private static String TAG = "LBXUserDatabase";
	/**
	 * Passed to the base constructor and also used by databaseForMissingFile to open or delete the
	 * file by name.
	 */
	private static final String DATABASE_NAME = "user.sqlite";

	/**
	 * Built once when the class loads and returned by getColumnMap, so the base class can turn
	 * projection keys into SQL column expressions.
	 */
	private static final HashMap<String, String> mColumnMap = buildColumnMap();

	// Column key string constants
    private static final class Key {
		/**
		 * These names serve both as SQL column names in the DDL below and as keys in
		 * ContentValues, in title-file JSON and in the column map.
		 */
		public static final String AUTHOR = "author";
		public static final String DATE = "date";
		public static final String CONTENT = "content";
		public static final String LINK = "link";

		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		public static final String EXPIRATION = "expiration";
		
		public static final String VERSION = "version";
		public static final String APP_NAME = "app_name";
		public static final String EDITION = "edition";
		public static final String HTMLURL = "htmlURL";
		public static final String COMPLETE = "complete";

		public static final String LEVEL = "level";

		public static final String TYPE = "type";		
		public static final String TITLE = "title";		
		public static final String SUBTITLE = "subtitle";
		public static final String IS_EXPANDED = "is_expanded";
		/**
		 * updateStatus reads this package column and expands a package's root node when its value
		 * is "YES", in any case.
		 */
		public static final String UNFOLD_TOP_LEVEL = "unfoldTopLevel";

		public static final String NAME = "name";
		public static final String CODE = "code";
		public static final String EDITION_IMAGE = "image";
		public static final String EDITION_DESCRIPTION = "description";

		/**
		 * In setCaselaw this key carries the JSON array text of cases inside the incoming values,
		 * not the NOTES table.
		 */
		public static final String NOTES = "notes";
		/**
		 * Column in BOOKMARKS, NOTES, CASELAW and EXPANSIONS that holds the _id of the NODES row
		 * the entry belongs to.
		 */
		public static final String NODE = "node";
		
		public static final String OWNER = "owner";
		
		public static final String KEYCODE = "keycode";
		public static final String NODE_ID = "node_id";
		
		public static final String PACKAGECODE = "packagecode";

		public static final String NOTE_TEXT = "note_text";
		// _id key is generic
    };

    // Table Names
    private static final class Table {
		public static final String LOGIN = "LOGIN";
		public static final String EDITIONS = "EDITIONS";
		public static final String PACKAGES = "PACKAGES";
		public static final String NODES = "NODES";
		public static final String BOOKMARKS  = "BOOKMARKS";
		public static final String NOTES = "NOTES";
	    public static final String CASELAW = "CASELAW";		
	    public static final String EXPANSIONS = "EXPANSIONS";
		public static final String METADATA = "METADATA";
		
		/**
		 * Each join pairs a dependent row with its node through node = NODES._id, so selections on
		 * packagecode, keycode or node_id, which only NODES holds, can filter the dependent table.
		 */
		private static final String NODES_JOIN_BOOKMARKS = NODES + " JOIN " + BOOKMARKS +
		" ON " + NODES + "._id = " + BOOKMARKS + ".node";
		private static final String NODES_JOIN_NOTES = NODES + " JOIN " + NOTES +
		" ON " + NODES + "._id = " + NOTES + ".node";
		private static final String NODES_JOIN_CASELAW = NODES + " JOIN " + CASELAW +
		" ON " + NODES + "._id = " + CASELAW + ".node";
		private static final String NODES_JOIN_EXPANSIONS = NODES + " JOIN " + EXPANSIONS +
		" ON " + NODES + "._id = " + EXPANSIONS + ".node";
    }

	/**
	 * setLoginData updates by edition and inserts only when no row matched, so writes through it
	 * keep one LOGIN row per edition.
	 */
	private static final String LOGIN_CREATE =
		"create table " + Table.LOGIN + "(_id integer primary key autoincrement, " +
        Key.USERNAME + " varchar," + Key.PASSWORD + " varchar," + Key.EXPIRATION + " varchar," +
        Key.EDITION + " varchar" + ");";
	
	/**
	 * populateEditions fills name and code; updateEdition later fills image and description for a
	 * matching code.
	 */
	private static final String EDITIONS_CREATE =
		"create table " + Table.EDITIONS + "(_id integer primary key autoincrement, " +
        Key.NAME + " varchar," + Key.CODE + " varchar," +
        "url varchar," + "email varchar," + Key.EDITION_IMAGE + " BLOB," + Key.EDITION_DESCRIPTION + " text," + "can_create_account integer" +
        ");"; 	

	/**
	 * Filled from .title files by updateStatus, with one row per file.
	 */
	private static final String PACKAGES_CREATE =
		"create table " + Table.PACKAGES + "(_id integer primary key autoincrement, " +
        Key.PACKAGECODE + " varchar not null," + Key.TITLE + " varchar not null," +
        Key.SUBTITLE + " varchar," + Key.OWNER + " varchar,"
        + "citation varchar,"
        + "lastRetrieved integer," + "lastUpdated integer,"
        + "hasTitles integer," + Key.UNFOLD_TOP_LEVEL + " integer,"
        + Key.EDITION + " varchar," + Key.HTMLURL + " varchar" + ");";

	/**
	 * A node is addressed by packagecode plus either keycode or node_id; selectionForAddress picks
	 * which of the two to match.
	 */
	private static final String NODES_CREATE =
		"create table " + Table.NODES + "(_id integer primary key autoincrement," +
        Key.PACKAGECODE + " varchar not null," + Key.KEYCODE + " varchar not null," +
        Key.NODE_ID + " integer not null," + Key.TITLE + " varchar," + Key.SUBTITLE + " varchar," +
        Key.TYPE + " varchar" + ");"; 

	/**
	 * Unique over (packagecode, keycode), so SQLite rejects a second node with the same pair,
	 * including two nodes in one package stored with an empty keycode.
	 */
	private static final String NODES_INDEX = 
		"create unique index " + Table.NODES + "_INDEX on " + Table.NODES + " (" +
        Key.PACKAGECODE + ", " + Key.KEYCODE + ");"; 

    private static final String BOOKMARKS_CREATE =
		"create table " + Table.BOOKMARKS + "(_id integer primary key autoincrement, " +
        Key.NODE + " integer not null" + ");";
	
    /**
     * Unique on node, so each node has at most one bookmark.
     */
    private static final String BOOKMARKS_INDEX =
		"create unique index " + Table.BOOKMARKS + "_INDEX on " + Table.BOOKMARKS + " (" +
        Key.NODE + ");";

    private static final String CASELAW_CREATE =
		"create table " + Table.CASELAW + "(_id integer primary key autoincrement, " +
        Key.NODE + " integer not null," + Key.AUTHOR + " varchar," +
        Key.TITLE + " varchar," + Key.DATE + " varchar," + Key.CONTENT + " text," +
        Key.LINK + " varchar" + ");";

    /**
     * Not unique: one node may own many caselaw rows, one per case inserted by setCaselaw.
     */
    private static final String CASELAW_INDEX =
		"create index " + Table.CASELAW + "_INDEX on " + Table.CASELAW + " (" +
        Key.NODE + ");";

    private static final String NOTES_CREATE =
		"create table " + Table.NOTES + "(_id integer primary key autoincrement, " +
        Key.NODE + " integer not null," + Key.NOTE_TEXT + " text" + ");";

    /**
     * Unique on node, so each node has at most one note; setNotes updates an existing note instead
     * of adding another.
     */
    private static final String NOTES_INDEX =
		"create unique index " + Table.NOTES + "_INDEX on " + Table.NOTES + " (" +
        Key.NODE + ");";

	/**
	 * No index here, so one expansion row per node rests on insertOrReplaceForNode updating before
	 * it inserts.
	 */
	private static final String EXPANSIONS_CREATE =
		"create table " + Table.EXPANSIONS + "(_id integer primary key autoincrement, " +
		Key.NODE + " integer not null, " + Key.LEVEL + " integer not null" + ");"; 	
	
	private static final String COLLECTIONS_CREATE =
		"create table COLLECTIONS(_id integer primary key autoincrement, " +
		Key.TITLE + " varchar not null" + ");"; 	

	private static final String COLLECTION_MEMBERS_CREATE =
		"create table COLLECTION_MEMBERS(_id integer primary key autoincrement, " +
		"collection integer not null," + "member_table varchar not null," +
		"member integer not null" + ");";

	private static final String COLLECTION_MEMBERS_INDEX =
		"create index COLLECTION_MEMBERS_INDEX on COLLECTION_MEMBERS (" +
		"collection" + ");";

	/**
	 * Holds a single row seeded by METADATA_INSERT; updateSchema and updateStatus update it with a
	 * null where clause, which reaches every row.
	 */
	private static final String METADATA_CREATE =
		"create table " + Table.METADATA + "(_id integer primary key autoincrement, " +
		Key.VERSION + " varchar," + Key.APP_NAME + " varchar," +
		Key.COMPLETE + " integer" + ");";

	/**
	 * Built when the class is initialised, so LBXApplication.getContext() must already return a
	 * context then; it stamps a new database with the current platform string and complete 0.
	 */
	private static final String METADATA_INSERT =
		"insert into " + Table.METADATA + " (" + Key.VERSION + ", " + Key.APP_NAME + ", "
		+ Key.COMPLETE + ") VALUES ('" + LBXApplication.getContext().getString(R.string.platform) + "', '"
		+ LBXApplication.getContext().getString(R.string.app_name) + "', '" + "0" + "');";
	
	// Schema migrations, keyed by the platform string resource. Each entry
	// holds the SQL that brings the schema to that version; the entries after
	// the stored version are run in order up to the current platform.
	private static final LinkedHashMap<String, String[]> mMigrations = buildMigrations();
	private static LinkedHashMap<String, String[]> buildMigrations () {
		// Insertion order is the migration order, and updateSchema relies on it; the first key
		// gives a database at that version a starting point even though its SQL does nothing.
		LinkedHashMap<String, String[]> migrations = new LinkedHashMap<String, String[]>();
		// First entry is a placeholder
		migrations.put("Android 0.9",
					   new String[] { "" });

		// Add edition column to login table, edition and htmlURL columns to packages table,
		// and create the editions table
		migrations.put("Android 1.0",
					   new String[] { "delete from " + Table.LOGIN + ";",
									  "alter table " + Table.LOGIN + " add column " + Key.EDITION + " varchar;",
									  "alter table " + Table.PACKAGES + " add column " + Key.EDITION + " varchar;",
									  "alter table " + Table.PACKAGES + " add column " + Key.HTMLURL + " varchar;",
									  "create table " + Table.EDITIONS + "(_id integer primary key autoincrement, " +
									  Key.NAME + " varchar," + Key.CODE + " varchar," +
									  "url varchar," + "email varchar," + Key.EDITION_IMAGE + " BLOB," + Key.EDITION_DESCRIPTION + " text," + "can_create_account integer" +
									  ");",
									  "update " + Table.PACKAGES + " set " + Key.EDITION 
									  + " = '" + LBXApplication.getContext().getString(R.string.app_default_code)
									  + "' where " + Key.EDITION + " IS NULL"
					   });

		// Add password to login table
		migrations.put("Android 1.1", new String[] {
				"alter table " + Table.LOGIN + " add column " + Key.PASSWORD + " varchar;"
			});

		// Keys must match R.string.platform values exactly, because updateSchema compares the
		// stored version and the platform string against them.
		return migrations;
	}
	
	// Column mappings
	private static HashMap<String, String> buildColumnMap() {
		// Maps a projection key to the SQL expression selected for it: plain columns map to
		// themselves, while aliasing entries make different tables and union branches yield the
		// same column names.
		HashMap<String, String> map = new HashMap<String, String>();

		map.put(Key.AUTHOR, Key.AUTHOR);
		map.put(Key.DATE, Key.DATE);
		map.put(Key.CONTENT, Key.CONTENT);
		map.put(Key.LINK, Key.LINK);
			
		map.put(Key.USERNAME, Key.USERNAME);
		map.put(Key.PASSWORD, Key.PASSWORD);
		map.put(Key.EXPIRATION, Key.EXPIRATION);
		
		map.put(Key.VERSION, Key.VERSION);
		map.put(Key.APP_NAME, Key.APP_NAME);
		map.put(Key.EDITION, Key.EDITION);
		map.put(Key.HTMLURL, Key.HTMLURL);
		map.put(Key.COMPLETE, Key.COMPLETE);
		
		map.put(Key.LEVEL, Key.LEVEL);

		// The _id is qualified by table because NODES, which is joined in, also has an _id column
		// and an unqualified name would be ambiguous.
		map.put("note_id", Table.NOTES + "." + BaseColumns._ID + " AS " + BaseColumns._ID);
		map.put("caselaw_id", Table.CASELAW + "." + BaseColumns._ID + " AS " + BaseColumns._ID);

		// CASELAW and NODES both have a title column, so the caselaw one is picked explicitly and
		// given the plain alias.
		map.put("caselaw_title", Table.CASELAW + "." + Key.TITLE + " AS title");
		map.put(Key.TITLE, Key.TITLE + " AS " + Key.TITLE);
		map.put(Key.OWNER, Key.OWNER);
		// Lets a header row show the package owner in the title column.
		map.put("owner_for_header", Key.OWNER + " AS " + Key.TITLE);

		map.put(Key.SUBTITLE, Key.SUBTITLE + " AS " + Key.SUBTITLE);
		// The constant entries from here on pad union branches with fixed values, such as NULL
		// subtitle, type 'codeRoot', keycode 'root' or 0 for flags, so every branch has the same
		// column names.
		map.put(Key.SUBTITLE + "_empty", "NULL AS " + Key.SUBTITLE);
					
		map.put(Key.TYPE, Key.TYPE + " AS " + Key.TYPE);
		map.put(Key.TYPE + "_root", "'codeRoot' AS " + Key.TYPE);
		map.put("is_favorite_false", "0 AS is_bookmarked");
		map.put(Key.KEYCODE + "_root", "'root' AS " + Key.KEYCODE);
		
		map.put(Key.IS_EXPANDED, Key.IS_EXPANDED + " AS " + Key.IS_EXPANDED);
		map.put(Key.IS_EXPANDED + "_false", "0 AS " + Key.IS_EXPANDED);
		map.put(Key.IS_EXPANDED + "_true", "1 AS " + Key.IS_EXPANDED);

		map.put(Key.PACKAGECODE, Key.PACKAGECODE + " as package");
		map.put(Key.PACKAGECODE + "_zero", "'0' AS package");
		map.put(Key.KEYCODE, Key.KEYCODE + " AS " + Key.KEYCODE);

		// These entries yield the table's id times 1024, so bookmark _id 3 comes out as 3072; the
		// LBXProvider projections decide which queries use them.
		map.put("bookmark_shifted_id", "(" + Table.BOOKMARKS + "." + BaseColumns._ID + " * 1024) AS " + BaseColumns._ID);
		map.put("note_shifted_id", "(" + Table.NOTES + "." + BaseColumns._ID + " * 1024) AS " + BaseColumns._ID);
		// MAX is an aggregate, so this yields one id per group when the subquery is grouped, as
		// the owner-grouped branch in getPackages is.
		map.put("owner_shifted_id", "(MAX(" + BaseColumns._ID + ") * 1024) AS " + BaseColumns._ID);

		map.put(Key.NODE_ID, Key.NODE_ID);

		map.put(Key.NOTE_TEXT, Key.NOTE_TEXT);
		// Header branches can select node_id as 0, which is below any node id stored by
		// getOrInsertNode from an address.
		map.put(Key.NODE_ID + "_zero", "0 AS " + Key.NODE_ID);
		
		map.put(BaseColumns._ID, BaseColumns._ID);

		return map;
	}
	
    // Open a database connection
    public static LBXUserDatabase open() {
		// Each call constructs a fresh instance over the same file name, and the caller owns it.
		return new LBXUserDatabase(LBXUserDatabase.DATABASE_NAME);
    }

	private LBXUserDatabase(String databaseName) {
		super(databaseName);
	}
	
	/**
	 * The base class uses this map when it resolves projections in query, subQuery and unionQuery.
	 */
	@Override
	protected Map<String, String> getColumnMap() {
		return mColumnMap;
	}

	//
	// Fetch from database queries
	//
	
	// Login table queries

	public Cursor getEditions(String state) {
		
		// Current time in Unix seconds, bound as text and compared against the varchar expiration
		// column.
		long now = System.currentTimeMillis() / 1000L;
		String currentTimeText = String.valueOf(now);
		String[] args = {currentTimeText};
		
		// The writable connection is also used for reads throughout this class.
		SQLiteDatabase dbconn = mDbOpenHelper.getWritableDatabase();

		// NOT_EXPIRED returns editions that have a LOGIN row with an expiration later than now;
		// any other state returns all remaining editions, including those with no LOGIN row at
		// all.
		if (LBXProvider.Selection.NOT_EXPIRED.equals(state)) {
			String rawSql = "SELECT " + BaseColumns._ID + ", "
			+ Key.NAME + ", " + Key.CODE
			+ " from " + Table.EDITIONS
			+ " WHERE " + Key.CODE + " IN "
			+ "(SELECT " + Key.EDITION + " FROM " + Table.LOGIN + " WHERE " + Key.EXPIRATION + " > ?)";
			return(dbconn.rawQuery(rawSql, args));
		} else {
			String rawSql = "SELECT " + BaseColumns._ID + ", "
			+ Key.NAME + ", " + Key.CODE
			+ " from " + Table.EDITIONS
			+ " WHERE " + Key.CODE + " NOT IN "
			+ "(SELECT " + Key.EDITION + " FROM " + Table.LOGIN + " WHERE " + Key.EXPIRATION + " > ?)";
			return(dbconn.rawQuery(rawSql, args));
		}
	}

	/**
	 * Returns one edition by code with the description and image blob that updateEdition stores.
	 */
	public Cursor getExtendedEdition(String code) {
		String[] args = {code};
		SQLiteDatabase dbconn = mDbOpenHelper.getWritableDatabase();
		String rawSql = "SELECT " + BaseColumns._ID + ", "
		+ Key.NAME + ", " + Key.CODE + ", " + Key.EDITION_DESCRIPTION + ", " + Key.EDITION_IMAGE
		+ " from " + Table.EDITIONS + " WHERE " + Key.CODE + " = ?";
		return(dbconn.rawQuery(rawSql, args));
	}
	
	/**
	 * Selects the LOGIN row for an edition through the USERNAME projection;
	 * getCredentialsForEdition below does the same with CREDENTIALS.
	 */
	public Cursor getUsernameForEdition(String edition) {
		String whereClause = Key.EDITION + " = ?";
		String[] whereArgs = {edition};
		return query(whereClause, whereArgs, Table.LOGIN,
				LBXProvider.Projection.USERNAME);
	}
	
	public Cursor getCredentialsForEdition(String edition) {
		String whereClause = Key.EDITION + " = ?";
		String[] whereArgs = {edition};
		return query(whereClause, whereArgs, Table.LOGIN,
				LBXProvider.Projection.CREDENTIALS);
	}
	
	/**
	 * whereClause must be exactly the column name "edition", not SQL, and whereArgs[0] holds the
	 * edition; any other whereClause writes nothing and returns 0.
	 */
	public int setLoginData(ContentValues values, String whereClause, String[] whereArgs) {
		if (whereClause.equals(Key.EDITION)) {
			int updated = update(Table.LOGIN, values, Key.EDITION + " = ?",
				whereArgs);
			
			// An edition with no row yet updates 0 rows, so it falls through to an insert and
			// returns 1 if the insert gets a positive row id.
			if (updated > 0)
				return updated;
			else {
				// This adds the edition key to the caller's own ContentValues object.
				values.put(Key.EDITION, whereArgs[0]);
				long inserted = insert(Table.LOGIN, values);
				if (inserted > 0) return 1;
				else return 0;
			}
		}
		return 0;
	}
	
	// Answer a cursor to bookmarks, segmented in groups per package
	public Cursor getBookmarks() {
		// Headers for the packages that have bookmarks, followed by the bookmarks themselves
		String sql1 = subQuery(LBXProvider.Projection.PACKAGE_FOR_HEADER,
				Key.PACKAGECODE + " IN (" +
				"SELECT DISTINCT " + Key.PACKAGECODE + " FROM " + Table.NODES_JOIN_BOOKMARKS + ")",
		  		Table.PACKAGES);
		// The first branch gives one header row per package that has a bookmark; this branch gives
		// the bookmark rows joined with their nodes.
		String sql2 = subQuery(LBXProvider.Projection.BOOKMARK, null,
				Table.NODES_JOIN_BOOKMARKS);
		// Ordering by package code then node id groups each package's rows together; a header
		// branch that yields node id 0 sorts ahead of its bookmarks.
		return unionQuery(new String[] {sql1, sql2}, null,  Key.PACKAGECODE + "," + Key.NODE_ID);
	}
	
	public Cursor getPackages() {
		// Packages, followed by one header row per owner
		String[] projection1 = LBXProvider.Projection.PACKAGE_FOR_INDEX;
		// One row per package; the grouped second branch then adds one header row per owner.
		String sql1 = subQuery(projection1, null, Table.PACKAGES);
		
		String[] projection2 = LBXProvider.Projection.OWNER_FOR_INDEX;
		String sql2 = subQuery(projection2, null, Table.PACKAGES, Key.OWNER);

		// Within an owner, rows with the higher is_expanded value sort first, so a header branch
		// that yields 1 there comes before packages that yield 0, and packages then sort by title.
		return unionQuery(new String[] {sql1, sql2},
				null, Key.OWNER + "," + Key.IS_EXPANDED + " DESC," + Key.TITLE);
	}
	
	/**
	 * Uses the five-argument query overload, passing null for its last argument.
	 */
	public Cursor getPackageForPackagecode(String packagecode) {
		String whereClause = Key.PACKAGECODE + " = ?";
		String[] whereArgs = {packagecode};
		return query(whereClause, whereArgs,
				Table.PACKAGES, LBXProvider.Projection.PACKAGE, null);
	}

	/**
	 * Also matches the code with the packagecode_suffix resource appended; with code "tax" and
	 * suffix "S", the args are "tax" and "taxS".
	 */
	public Cursor getEditionExpirationForPackagecode(String packagecode) {
		String referralDomain = LBXApplication.getContext().getString(R.string.packagecode_suffix);
		String staticPackagecode;
		if (referralDomain == null) {
			staticPackagecode = packagecode;
		} else {
			staticPackagecode = packagecode + referralDomain;
		}
		String[] args = {packagecode, staticPackagecode};
		// The scalar subquery gives the edition of the first matching package (SQLite takes the
		// first row), and the join adds that edition's name and code to the LOGIN row.
		String query = "select " +
		Table.LOGIN + "." + BaseColumns._ID + " AS " + BaseColumns._ID + ", " +
		Table.LOGIN + "." + Key.EXPIRATION + " AS " + Key.EXPIRATION + ", " +
		Table.EDITIONS + "." + Key.NAME + " AS " + Key.NAME + ", " +
		Table.EDITIONS + "." + Key.CODE + " AS " + Key.CODE
		+ " from " + Table.LOGIN + " join " + Table.EDITIONS
		+ " on (" + Table.EDITIONS + "." + Key.CODE
		+ " = " + Table.LOGIN + "." + Key.EDITION + ")"
		+ " where " + Key.EDITION + " = (select " + Key.EDITION + " from " + Table.PACKAGES
		+ " where " + Key.PACKAGECODE + " IN (?,?))";
		SQLiteDatabase dbconn = mDbOpenHelper.getWritableDatabase();
		return dbconn.rawQuery(query, args);
	}

	/**
	 * Same package-to-edition lookup as above, but it returns only the LOGIN id and expiration,
	 * without joining EDITIONS.
	 */
	public Cursor getExpirationForPackagecode(String packagecode) {
		String referralDomain = LBXApplication.getContext().getString(R.string.packagecode_suffix);
		String staticPackagecode;
		if (referralDomain == null) {
			staticPackagecode = packagecode;
		} else {
			staticPackagecode = packagecode + referralDomain;
		}
		String[] args = {packagecode, staticPackagecode};
		String query = "select " +
		BaseColumns._ID + " AS " + BaseColumns._ID + ", " +
		Key.EXPIRATION + " AS " + Key.EXPIRATION
		+ " from " + Table.LOGIN
		+ " where " + Key.EDITION + " = (select " + Key.EDITION + " from " + Table.PACKAGES
		+ " where " + Key.PACKAGECODE + " IN (?,?))";
		SQLiteDatabase dbconn = mDbOpenHelper.getWritableDatabase();
		return dbconn.rawQuery(query, args);
	}
	
	// Answer a cursor to notes, segmented in groups per package
	public Cursor getNotes() {
		// Header rows for packages that have notes, unioned with the note rows and ordered the
		// same way as getBookmarks.
		String sql1 = subQuery(LBXProvider.Projection.PACKAGE_FOR_HEADER,
				Key.PACKAGECODE + " IN (" +
				"SELECT DISTINCT " + Key.PACKAGECODE + " FROM " + Table.NODES_JOIN_NOTES + ")",
		  		Table.PACKAGES);
		String sql2 = subQuery(LBXProvider.Projection.NOTE, null,
				Table.NODES_JOIN_NOTES);
		return unionQuery(new String[] {sql1, sql2}, null,  Key.PACKAGECODE + "," + Key.NODE_ID);
	}
	
	// Notes table queries:
	
	// Answer an address's note, if it exists
	public Cursor getNotes(LBXAddress address) {
		// selectionForAddress returns the selection followed by its two arguments, so the address
		// must be non-null, because a null address gives null here.
		String[] whereArgs = selectionForAddress(address);

		Cursor mCursor = query(
								whereArgs[0],
								new String[] { whereArgs[1], whereArgs[2] },
						 		Table.NODES_JOIN_NOTES,
								LBXProvider.Projection.NOTE_TEXT);
		return mCursor;
	}
	
	/**
	 * Both metadata reads select from the single METADATA row without a where clause.
	 */
	public Cursor getMetadataComplete() {
		return query(null, null,
				Table.METADATA, LBXProvider.Projection.METADATA_COMPLETE);
	}

	public Cursor getMetadataVersion() {
		return query(null, null,
				Table.METADATA, LBXProvider.Projection.METADATA_VERSION);
	}

	// Expansion table queries:
	
	// Answer an address's expansion level
	public Cursor getExpansion(LBXAddress address) {
		// The result is the expansion level stored for the address's node, or no rows if none was
		// stored.
		String[] whereArgs = selectionForAddress(address);

        return query(
						whereArgs[0],
						new String[] { whereArgs[1], whereArgs[2] },
						Table.NODES_JOIN_EXPANSIONS,
						LBXProvider.Projection.EXPANSION);
	}
	
	//
	// Insert into database queries
	//
	
	public int setNotes(LBXAddress address, ContentValues nodeDetails) {
		// Note text travels in nodeDetails under note_text and must be present; the remaining keys
		// describe the node.
		Log.i(TAG, "setNotes");
		
		// Get note text, and remove from details
        String noteText = nodeDetails.getAsString(Key.NOTE_TEXT);
        // This aliases the caller's object rather than copying it, so removing note_text also
        // changes the caller's ContentValues.
        ContentValues noteRecord = nodeDetails;
        noteRecord.remove(Key.NOTE_TEXT);
        
		// Empty note text deletes the address's note
		if (noteText.length() == 0) {
			// Empty text deletes the note through a subquery that finds the node id, e.g. node =
			// (SELECT _id FROM NODES WHERE packagecode = ? AND keycode = ?).
			String whereClause = "node = (SELECT _id FROM NODES WHERE ";
			String[] whereArgs = selectionForAddress(address);
			whereClause += whereArgs[0] + ")";

			if (delete(Table.NOTES, whereClause,
					new String[] { whereArgs[1], whereArgs[2] })) {
				return 1;
			} else {
				return 0;
			}
		}

		// The remaining keys, such as title, go into a new NODES row only when no node exists yet
		// for the address.
		long nodeId = getOrInsertNode(address, noteRecord);
				    
	    // Insert the note for the node, or replace the existing one
	    
	    ContentValues values = new ContentValues();
	    values.put(Key.NODE, nodeId);
	    values.put(Key.NOTE_TEXT, noteText);
		// Updates the node's existing note text or inserts one; the unique NOTES index allows only
		// one per node.
		if (insertOrReplaceForNode(Table.NOTES,values) > 0) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns all caselaw rows for the node; the join lets the address selection filter them.
	 */
	public Cursor getCaselaw(LBXAddress address) {
		String[] whereArgs = selectionForAddress(address);
		Cursor mCursor = query(whereArgs[0],
	    					   new String[] { whereArgs[1], whereArgs[2] },
	    					   Table.NODES_JOIN_CASELAW,
	    					   LBXProvider.Projection.CASELAW);
		return mCursor; 
	}
	
	/**
	 * values must carry a JSON array string under the notes key; each element needs title, author,
	 * createdDate, content and link.
	 */
	public int setCaselaw(LBXAddress address, ContentValues values) {
		JSONArray cases;
		
		try {
			cases = new JSONArray(values.getAsString(Key.NOTES));
			values.remove(Key.NOTES);
			// The node is created before the cases are parsed, so a JSONException later leaves the
			// node row in place while the call returns 0.
			long nodeId = getOrInsertNode(address, values);
			
			ArrayList<ContentValues> caselawValuesList = new ArrayList<ContentValues>(cases.length());
			for (int i = 0; i < cases.length(); i++) {
				ContentValues caselawValues = new ContentValues();
				JSONObject caseObj = (JSONObject) cases.get(i);

				caselawValues.put(Key.NODE, nodeId);
				// Html.fromHtml followed by toString keeps only the text of the title and content,
				// dropping their markup.
				caselawValues.put(Key.TITLE, Html.fromHtml(caseObj.getString(Key.TITLE)).toString());
				caselawValues.put(Key.AUTHOR, caseObj.getString(Key.AUTHOR));
				caselawValues.put(Key.DATE, caseObj.getString("createdDate"));
				caselawValues.put(Key.CONTENT, Html.fromHtml(caseObj.getString(Key.CONTENT)).toString());
				caselawValues.put(Key.LINK, caseObj.getString(Key.LINK));
				
				caselawValuesList.add(caselawValues);
			}
			
			// Adds rows without clearing earlier cases for the node; deleteCaselaw is the separate
			// removal path.
			return insertList(Table.CASELAW, caselawValuesList);
			
		} catch (JSONException e) {
			Log.e(TAG, "JSON exception: failed to set caselaw");
			e.printStackTrace();
		}
		
		// On error
		return 0;
	}
	
	public boolean deleteCaselaw(LBXAddress address) {
		Log.i(TAG, "deleteCaselaw");

		// Deletes every case whose node matches the address, using the same node-id subquery as
		// setNotes.
		String[] rawArgs = selectionForAddress(address);

		String whereClause = "node = (SELECT _id FROM NODES WHERE ";
		whereClause += rawArgs[0] + ")";
		String[] whereArgs = {rawArgs[1], rawArgs[2]};
		
		return delete(Table.CASELAW, whereClause, whereArgs);
	}
	
	public int setExpansion(LBXAddress address, ContentValues nodeValues) {
		// The level is taken out before the node lookup because NODES has no expansion column, and
		// leaving it in would put it into a node insert.
		String expansionStatus = nodeValues.getAsString("expansion");
        nodeValues.remove("expansion");
		long nodeId = getOrInsertNode(address, nodeValues);
		
		// getOrInsertNode gives -1 when the node insert fails, and no expansion row can then be
		// linked.
		if (nodeId == -1) {
			Log.e(TAG, "node insert error for title " + nodeValues.getAsString(Key.TITLE));
			return 0;
		}

	    ContentValues values = new ContentValues();
	    values.put(Key.NODE, nodeId);
	    values.put(Key.LEVEL, expansionStatus);
	    if (insertOrReplaceForNode(Table.EXPANSIONS,values) > 0) {
			return 1;
		} else {
			return 0;
		}
	}
	
	//
	// Bookmarks table inserts/deletes
	//
	public int insertOrReplaceForNode(String tableName, ContentValues values) {
		// Try to update an existing row for the node id
		long nodeId = values.getAsLong("node");
		// values must hold a node key, because getAsLong's result is unboxed here.
		String[] nodeIdAsString = {String.valueOf(nodeId)};
		
		// node is removed so the update changes only the other columns and matches rows by node
		// id.
		values.remove("node");
		
		int updated = update(tableName, values,	"node = ?", nodeIdAsString);
		
		// No existing row: node is put back and the row inserted, giving 1 on a positive row id
		// and 0 otherwise.
		if (updated == 0) {
			// If it doesn't already exist, add it
			values.put("node", nodeId);
			long inserted = insert(tableName, values);
			if (inserted > 0) {
				return 1;
			} else {
				return 0;
			}
		} else {
			// When a row already existed, the count of updated rows is returned instead of
			// inserting.
			return updated;
		}
	}
	
	/**
	 * The node values matter only when the node is new; an existing node keeps its stored title
	 * and other columns.
	 */
	public int setBookmark(LBXAddress address, ContentValues nodeValues) {
		Log.i(TAG, "setBookmark");

		long nodeId = getOrInsertNode(address, nodeValues);
		
		if (nodeId == -1) {
			Log.e(TAG, "node insert error for title " + nodeValues.getAsString(Key.TITLE));
			return 0;
		}
	    
	    ContentValues values = new ContentValues();
	    values.put(Key.NODE, nodeId);
	    if (insertOrReplaceForNode(Table.BOOKMARKS,values) > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	public int unsetBookmark(LBXAddress address) {
		Log.i(TAG, "unsetBookmark");

		// Removes the bookmark by node id resolved through NODES; it returns 1 when delete reports
		// success.
		String[] rawArgs = selectionForAddress(address);

		String whereClause = "node = (SELECT _id FROM NODES WHERE ";
		whereClause += rawArgs[0] + ")";
		String[] whereArgs = {rawArgs[1], rawArgs[2]};
		
		if (delete(Table.BOOKMARKS, whereClause, whereArgs)) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public int updateSchema() {
		// Answer the successive migrations between the version in the metadata
		// table and the current platform. Platform version codes are described
		// in string resources

		Cursor db = getMetadataVersion();
		// The stored version is the platform string written at creation time or by the last
		// updateSchema.
		String oldVersion = db.getString(db.getColumnIndexOrThrow(Key.VERSION));
		db.close();

		String platform = LBXApplication.getContext().getString(R.string.platform);

		SQLiteDatabase dbconn = mDbOpenHelper.getWritableDatabase();

		// Iterate through all migrations, executing them and stopping once
		// we hit the current platform
		boolean foundOldVersion = false;
		// Walks the migration keys in order and runs every entry after the stored version,
		// stopping after the platform's entry; with stored "Android 0.9" and platform "Android
		// 1.1", entry 1.0 runs and then 1.1.
		for (String version : mMigrations.keySet()) {
			if (foundOldVersion) {
				String[] queries = mMigrations.get(version);
				// A failing statement skips the rest of that entry's statements, but the loop goes
				// on to later entries.
				try {		
					for (String query : queries) {
						dbconn.execSQL(query);
					}
				} catch (SQLException e) {
					Log.i(TAG, "Couldn\'t migrate to version " + version);
					Log.i(TAG, e.getMessage());
				}
				if (version.equals(platform))
					break;
			}
			// The flag is set after the entry check, so the stored version's own entry never runs;
			// a stored version not in the map runs nothing.
			if (version.equals(oldVersion))
				foundOldVersion = true;
		}

		// Update version number in metadata table
		ContentValues metaValues = new ContentValues();
		metaValues.put(Key.VERSION, platform);
		// The version is set to the platform even when a migration failed or none ran.
		return update(Table.METADATA, metaValues, null, null);
	}

	public int updateStatus(ContentValues statusValues) {
		Log.i(TAG, "update status");
		// Only complete == 2 reloads packages; any other value just writes statusValues to
		// metadata at the end.
		if (statusValues.getAsInteger(Key.COMPLETE) == LBXUserDatabase.COMPLETE) {
			Log.i(TAG, "complete");
			// Clear old titles
			delete(Table.PACKAGES, null);
			
			ArrayList<ContentValues> titleValues = valuesFromTitleFiles();
			if (titleValues != null) {
				for (ContentValues values : titleValues) {
					Log.i(TAG, "Going to update status");
					for (String value : values.keySet()) {
						Log.i(TAG, value + " : " + values.get(value));
					}
					insert(Table.PACKAGES, values);
				
					String expand = (String) values.get(Key.UNFOLD_TOP_LEVEL);
					String packagecode = (String) values.get(Key.PACKAGECODE);
					// For a package flagged YES, the root node is marked expanded at level 1 in
					// the newest code database and in this database.
					if (expand != null && expand.equalsIgnoreCase("YES")) {
						LBXAddress address = LBXAddress.fromNode(packagecode, "root");
	
						LBXDbManager dbManager = LBXDbManager.getManager();
						LBXCodeDatabase database = dbManager.newestDatabaseForPackage(packagecode);
						// Packages with no code database are skipped, so neither expansion is
						// written for them.
						if (database == null) continue;
	
						database.setExpansion(address, "1");
	
						ContentValues nodeValues = new ContentValues();
						nodeValues.put(Key.TYPE, "codeRoot");
						nodeValues.put(Key.TITLE, values.getAsString(Key.TITLE));
						nodeValues.put(Key.SUBTITLE, values.getAsString(Key.SUBTITLE));
						nodeValues.put("expansion", "1");			
	
						// setExpansion removes the expansion key and creates the root node here if
						// needed, with type codeRoot and the package's title and subtitle.
						setExpansion(address, nodeValues);				
					}
				}
			}
		}
		// statusValues is written to every METADATA row whatever branch ran.
		return update(Table.METADATA, statusValues, null,  null);
	}
	
	// Answer the id of the node for an address, inserting the node if needed
	private long getOrInsertNode(LBXAddress address, ContentValues nodeValues) {
        // Looks up the node by package plus keycode, or by node id when the keycode is empty.
        String[] rawArgs = selectionForAddress(address);
        
        Cursor mCursor = query(rawArgs[0],
                               new String[] { rawArgs[1], rawArgs[2] },
	    					   Table.NODES,
	    					   new String[] { BaseColumns._ID });
	    
        // An existing node returns its id at once, and the incoming node values are ignored.
        if (mCursor != null && mCursor.moveToFirst()) {
        	long id = mCursor.getLong(0);
        	mCursor.close();
        	return id;
        }
        
        // ContentValues.get gives null for a missing key and for a key stored as null, so both
        // become an empty string below.
        ContentValues values = valuesForAddress(address);
        
        // Only set keycode and node ids if the values are not already set
        if (values.get(Key.KEYCODE) == null)
    		values.put(Key.KEYCODE, "");
            
        if (values.get(Key.NODE_ID) == null)
    		values.put(Key.NODE_ID, "");

        // Add additional node values for insert
    	values.putAll(nodeValues);
	    
    	Log.i(TAG, "Going to update status");
		for (String value : values.keySet()) {
			Log.i(TAG, value + " : " + values.get(value));
		}

    	// The new row id is returned, and callers treat -1 as an insert failure.
    	return insert(Table.NODES, values);
	}
		
	//
	// Create the database if we need to
	//
	@Override
	protected SQLiteDatabase databaseForMissingFile(File file) {
		// Opens the file by name in the app's private database directory, so the file argument is
		// not consulted.
		Context context = LBXApplication.getContext();
		SQLiteDatabase database = context.openOrCreateDatabase(LBXUserDatabase.DATABASE_NAME, Context.MODE_PRIVATE, null);

		// A failed table build closes and deletes the partial file, so the next open starts fresh,
		// and null is returned.
		if (createTables(database)) {
			return database;
		} else {
			database.close();
			if (context.deleteDatabase(LBXUserDatabase.DATABASE_NAME)) {
				Log.i(TAG, "User database removed.");
			} else {
				Log.w(TAG, "Error deleting user database!");
			}
			return null;
		}
	}
	
	private boolean createTables(SQLiteDatabase database) {
		// Statements run one by one outside a transaction, so the first SQLException stops the
		// rest and returns false.
		try {
			database.execSQL(PACKAGES_CREATE);

			database.execSQL(NODES_CREATE);
			database.execSQL(NODES_INDEX);
			
			database.execSQL(BOOKMARKS_CREATE);
			database.execSQL(BOOKMARKS_INDEX);
			
			database.execSQL(CASELAW_CREATE);
			database.execSQL(CASELAW_INDEX);

			database.execSQL(NOTES_CREATE);
			database.execSQL(NOTES_INDEX);
			
			database.execSQL(EXPANSIONS_CREATE);

			database.execSQL(COLLECTIONS_CREATE);

			database.execSQL(COLLECTION_MEMBERS_CREATE);
			database.execSQL(COLLECTION_MEMBERS_INDEX);
			
			database.execSQL(LOGIN_CREATE);
			
			database.execSQL(EDITIONS_CREATE);
			
			database.execSQL(METADATA_CREATE);
			// The metadata row is seeded last, after every table exists.
			database.execSQL(METADATA_INSERT);

			return true;
		} catch (SQLException e) {
			Log.i(TAG, "Couldn\'t create user database!");
			Log.i(TAG, e.getMessage());
			return false;
		}
	}
	
	private ContentValues valuesForAddress(LBXAddress address) {
		ContentValues values = new ContentValues();
		
		// nodeID is stored as given; getOrInsertNode replaces a null keycode or node id with an
		// empty string.
		values.put(Key.PACKAGECODE, address.packagecode());
		values.put(Key.KEYCODE, address.keycode());
		values.put(Key.NODE_ID, address.nodeID());
	
		return values;
	}
	
	/**
	 * Returns {selection, packagecode, value}: an empty or null keycode gives "packagecode = ? AND
	 * node_id = ?" with the node id, otherwise the keycode is matched.
	 */
	private String[] selectionForAddress(LBXAddress address) {
		if (address == null) return null;
		String selection = Key.PACKAGECODE + " = ? AND ";
		String keycode = address.keycode();
		if (keycode == null || keycode.length() == 0) {
            selection += Key.NODE_ID + " = ?";
            return new String[] { selection, address.packagecode(), address.nodeID() };
		} else {
			selection += Key.KEYCODE + " = ?";
			return new String[] { selection, address.packagecode(), keycode };
		}
	}

	//
	// JSON handling
	//
	
	private static ArrayList<ContentValues> valuesFromTitleFiles() {
		// Lists files ending in .title on external storage in LBXFileHelper's sort order; a null
		// listing makes the caller skip the package reload.
		File[] mTitleFiles = LBXFileHelper.sortFiles(LBXExternalStorage.filesMatching("\\.title$"));
		if (mTitleFiles == null) {
			return null;
		}
		
		ArrayList<ContentValues> values = new ArrayList<ContentValues>(mTitleFiles.length);
		
		for (File f : mTitleFiles) {
			try {
				JSONObject json = LBXFileHelper.jsonFromFile(f);
				String packagecode = LBXFileHelper.packageFromFile(f);
				
				ContentValues contentValues = new ContentValues();
				
				// Builds one row per file, taking keys from the PACKAGE projection except _id.
				for (String key : LBXProvider.Projection.PACKAGE) {
					if (key.equals(BaseColumns._ID)) continue;
					
					// A malformed value only skips this key
					try {
						String value = null;
						// The package code comes from the file, through LBXFileHelper, not from
						// the JSON.
						if (key.equals(Key.PACKAGECODE)) {
							value = packagecode;
						} else if (key.equals(Key.EDITION)) {
							if (json.has("brandKey")) {
								value = json.getString("brandKey");
							} else if (json.has(key)) {
								value = json.getString(key);
							} else {
								value = LBXApplication.getContext().getString(R.string.app_default_code);
								// An empty default code counts as no code
								if (value == null || value.length() <= 0) {
									value = null;
								}
							}
						} else if (!key.equals(BaseColumns._ID)) {
							if (json.has(key)) {
								value = json.getString(key);
							}
						}
						// Keys without a value are left out, so the insert gives them the column
						// default.
						if (value != null) {
							contentValues.put(key, value);
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
					
				}
				values.add(contentValues);
				
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}    		
		}
		
		return values;
	}

	//
	// Edition (brand) handling
	//
	public boolean updateEdition(String edition) {
		// Fetch the asset manifest to determine if an update is necessary
		HttpResponse metaResponse = LBXServer.get(LBXServer.assetsMetaURL(edition));
		// Asks the server for the edition's asset plist; no response or any status other than 200
		// ends with false.
		if (metaResponse == null) {
			Log.i(TAG, "Bah, null metaResponse for " + LBXServer.assetsMetaURL(edition));
			return false;
		}
		int statusCode = metaResponse.getStatusLine().getStatusCode();
		if (statusCode != 200) {
			Log.i(TAG, "Bah, status " + metaResponse.getStatusLine().toString());
			return false;
		}

		// Create factory for parsing plists
		DocumentBuilder parser;
		DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
		try {
			parser = parserFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		}
		
		Document metaDocument = null;
		
		try {
			InputStream responseStream = metaResponse.getEntity().getContent();
			BufferedInputStream bufferedResponseStream = new BufferedInputStream(responseStream);
			
			// Seek past any leading whitespace the plist may have; end of stream also stops
			boolean seek = true;
			// Reads one byte at a time, with mark(1) and reset stepping back onto the first byte
			// above a space, so "\n\n<?xml" reaches the parser starting at '<'.
			while (seek) {
				bufferedResponseStream.mark(1);
				int firstChar = bufferedResponseStream.read();
				if (firstChar > ' ' || firstChar == -1) {
					bufferedResponseStream.reset();
					seek = false;
				}
			}
			
			metaDocument = parser.parse(bufferedResponseStream);
			bufferedResponseStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		if (metaDocument == null) {
			return false;
		}
		
		NodeList attrs;
		try {
			// In a plist dict, each key element is followed by its value element, so the loop
			// below pairs them by order.
			attrs = metaDocument.getElementsByTagName("dict").item(0).getChildNodes();
		} catch (Exception e) {
			Log.i(TAG, "Couldn't parse " + metaDocument.getFirstChild().toString());
			return false;
		}
		
		String lastModified = null;
		boolean inLastModifiedKey = false;
		
		// After the lastModified key is seen, the next real element supplies the value and the
		// scan stops.
		for (int i = 0; i < attrs.getLength(); i++) {
			// There's probably a nicer way to do this...
			if (attrs.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Node attr = attrs.item(i);
				
				if (attr.getNodeName().equals("key") &&
					attr.getFirstChild().getNodeValue().equals("lastModified")) {
					inLastModifiedKey = true;
				}

				if (attr.getNodeName().equals("real") &&
					inLastModifiedKey) {
					lastModified = attr.getFirstChild().getNodeValue();
					break;
				}
				
			}
		}
		
		// Current time in whole Unix seconds as text, compared with lastModified here and used to
		// name the zip file.
		long now = System.currentTimeMillis() / 1000L;
		String currentTimeText = String.valueOf(now);
		
		// Only update when no last modified value is set or it lies before now
		if (lastModified != null && lastModified.compareTo(currentTimeText) >= 0) {
			return false;
		}
		
		// Fetch the brand asset package and make sure there's enough space for it on external storage
		HttpResponse zipResponse = LBXServer.get(LBXServer.assetsZipURL(edition));
		if (zipResponse == null) {
			return false;
		}
		
		int zipStatus = zipResponse.getStatusLine().getStatusCode();
		if (zipStatus != 200) {
			return false;
		}
		
		// The advertised length must fit in free external space; a response of unknown length
		// reports -1 and passes this check.
		if (zipResponse.getEntity().getContentLength() > LBXExternalStorage.availableSize()) {
			return false;
		} else {
			if (!LBXExternalStorage.directoryExists()) {
				LBXExternalStorage.mkdirs();
			}
		}

		// The zip is stored under a name made from the current seconds, and it is deleted after
		// use.
		File assetFile = LBXExternalStorage.fileForPath(currentTimeText + ".zip");
		boolean updated = false;
		
		try {
			assetFile.createNewFile();
			InputStream remoteZipStream = zipResponse.getEntity().getContent();

			BufferedOutputStream assetOutput = new BufferedOutputStream(
				new FileOutputStream(assetFile));

			// Copies the response to the file in 2048-byte chunks until read returns -1.
			byte data[] = new byte[2048];
			int count;

			while ((count = remoteZipStream.read(data)) != -1) {
				assetOutput.write(data, 0, count);
			}
			
			assetOutput.flush();
			assetOutput.close();
			remoteZipStream.close();
		
			String description = null;
			String imageFileName = null;
			boolean inImageKey = false;
			boolean inDescriptionKey = false;

			byte[] bytes;

			// First, look for manifest.plist containing logo name and description
			FileInputStream in = new FileInputStream(assetFile);
			ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
			// First pass over the zip: it only looks for manifest.plist, then stops.
			while (true) {
				ZipEntry entry = zip.getNextEntry();
				if (entry == null) break;
	    		String entryName = entry.getName();
	    		Log.i(TAG, "Examining " + entryName);

				if (entryName.equals("manifest.plist")) {
		    		Log.i(TAG, "Unzipping " + entry.getName());
					
					// Create factory for parsing plists
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = null;
					try {
						builder = factory.newDocumentBuilder();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					
					Document manifestDocument = null;
					
					try {
						// After getNextEntry, the stream reads only the current entry, so the
						// parser sees just the manifest.
						manifestDocument = builder.parse(zip);
						
					} catch (Exception e) {
						e.printStackTrace();
						// An unreadable manifest names no image, so nothing is updated.
						break;
					}
					
					NodeList manifestAttrs = manifestDocument.getElementsByTagName("dict").item(0).getChildNodes();
					
					// The same key-then-string pairing picks out brandImageFileName and
					// brandDescription, resetting each flag once its value is taken.
					for (int i = 0; i < manifestAttrs.getLength(); i++) {
						// There's probably a nicer way to do this...
						if (manifestAttrs.item(i).getNodeType() == Node.ELEMENT_NODE) {
							Node attr = manifestAttrs.item(i);
							Log.i(TAG, "Attr " + attr.getNodeName());

							if (attr.getNodeName().equals("key") &&
								attr.getFirstChild().getNodeValue().equals("brandImageFileName")) {
								inImageKey = true;
							}

							if (attr.getNodeName().equals("string") &&
								inImageKey) {
								imageFileName = attr.getFirstChild().getNodeValue();
								inImageKey = false;
							}

							if (attr.getNodeName().equals("key") &&
									attr.getFirstChild().getNodeValue().equals("brandDescription")) {
									inDescriptionKey = true;
								}

							if (attr.getNodeName().equals("string") &&
								inDescriptionKey) {
								description = attr.getFirstChild().getNodeValue();
								inDescriptionKey = false;
							}
						}
					}
					break;
				}
			}
			zip.close();
			in.close();

			// A manifest that names no image leaves nothing to store, so the zip is deleted and
			// false is returned.
			if (imageFileName == null) {
				assetFile.delete();
				return false;
			}

			// Second, traverse zip, looking for the image named in the manifest
			in = new FileInputStream(assetFile);
			// ZipInputStream only moves forward, so the file is reopened to search for the image
			// entry from the start.
			zip = new ZipInputStream(new BufferedInputStream(in));

			ZipEntry e;
		    while ((e = zip.getNextEntry()) != null) {
		    	if (e.getName().equals(imageFileName)) {
		    		// Reads the image entry byte by byte into a buffer that starts at 500 bytes
		    		// and grows.
		    		BufferedInputStream bi = new BufferedInputStream(zip);
		    		
		    		ByteArrayBuffer baf = new ByteArrayBuffer(500);
		    		int current = 0;
		    		while ((current = bi.read()) != -1){
		    			baf.append((byte) current);
		    		}

		    		bytes = baf.toByteArray();
		    		// Writes description and image onto the EDITIONS row whose code equals the
		    		// edition argument.
		    		SQLiteStatement update = mDbOpenHelper.getWritableDatabase().compileStatement("update " + Table.EDITIONS + " SET "
		    				+ Key.EDITION_DESCRIPTION + " = ?, " + Key.EDITION_IMAGE + "= ?" + " WHERE " + Key.CODE + " = ?");
		    		update.clearBindings();
		    		update.bindString(1, description);
		    		update.bindBlob(2, bytes);
		    		update.bindString(3, edition);
		    		try {
		    			// Success means at least one row matched, so the edition must already
		    			// exist from populateEditions.
		    			if (update.executeUpdateDelete() > 0) {
		    				updated = true;
		    			}
		    		} catch (SQLiteDoneException err) {
		    			Log.i(TAG, "SQLite done exception");
		    			err.printStackTrace();
		    		}
		    		update.close();
		    		
		    		bi.close();
		    		break;
		    	}
		    }
		    
		    zip.close();
			in.close();
			
			// The temporary zip is removed once both passes are done.
			assetFile.delete();
		} catch (IOException e) {
			Log.e(TAG, "IO Exception updating edition");
			e.printStackTrace();
		}

		return updated;
	}

	public boolean populateEditions() {
		// Downloads the edition list plist; no response or a status other than 200 returns false.
		HttpResponse metaResponse = LBXServer.get(LBXServer.LIBRARY_LIST_URL);
		if (metaResponse == null) {
			return false;
		}

		int metaStatus = metaResponse.getStatusLine().getStatusCode();
		if (metaStatus != 200) {
			return false;
		}

		// Create factory for parsing
		DocumentBuilder parser;
		DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
		try {
			parser = parserFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			// With no parser, the parse below fails inside the try block, leaving the document
			// null, so false is returned.
			parser = null;
		}
		
		Document editionsDocument = null;

		// Fetch edition plist
		try {
			InputStream responseStream = metaResponse.getEntity().getContent();
			BufferedInputStream bufferedResponseStream = new BufferedInputStream(responseStream);
			
			// Seek past any leading whitespace the plist may have; end of stream also stops
			boolean seek = true;
			while (seek) {
				bufferedResponseStream.mark(1);
				int firstChar = bufferedResponseStream.read();
				if (firstChar > ' ' || firstChar == -1) {
					bufferedResponseStream.reset();
					seek = false;
				}
			}
			
			editionsDocument = parser.parse(bufferedResponseStream);
			bufferedResponseStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (editionsDocument == null) return false;

		// The first array holds one dict per edition.
		NodeList authorityRecords = editionsDocument.getElementsByTagName("array").item(0).getChildNodes();
		
		// The table is emptied only when the array has child nodes, so an empty list keeps the
		// current editions.
		if (authorityRecords.getLength() > 0) {
			// Purge existing table
			SQLiteDatabase conn = mDbOpenHelper.getWritableDatabase();
			String sql = "delete from " + Table.EDITIONS;
			conn.execSQL(sql);
		}

		// Each dict's brandKey string becomes code and its brandName string becomes name; image
		// and description stay empty until updateEdition.
		for (int i = 0; i < authorityRecords.getLength(); i++) {
			// There's probably a nicer way to do this...
			if (authorityRecords.item(i).getNodeType() == Node.ELEMENT_NODE) {
				// Try to parse <dict> element and insert record
				
				try {
					NodeList nodeAttributes = authorityRecords.item(i).getChildNodes();

					String name = null;
					boolean inNameKey = false;
					String code = null;
					boolean inCodeKey = false;
					
					for (int j = 0; j < nodeAttributes.getLength(); j++) {
						if (nodeAttributes.item(j).getNodeType() == Node.ELEMENT_NODE) {
							Node attr = nodeAttributes.item(j);
							
							if (attr.getNodeName().equals("key") &&
									attr.getFirstChild().getNodeValue().equals("brandKey")) {
									inCodeKey = true;
							}
							if (attr.getNodeName().equals("string") &&
									inCodeKey) {
									code = attr.getFirstChild().getNodeValue();
									inCodeKey = false;
							}
	
							if (attr.getNodeName().equals("key") &&
								attr.getFirstChild().getNodeValue().equals("brandName")) {
								inNameKey = true;
							}
							if (attr.getNodeName().equals("string") &&
									inNameKey) {
									name = attr.getFirstChild().getNodeValue();
									inNameKey = false;
							}
						}
					}
				
					ContentValues values = new ContentValues();
					values.put(Key.NAME, name);
					values.put(Key.CODE, code);
					insert(Table.EDITIONS, values);
				} catch (Exception e) {
					Log.i(TAG, "Error adding store");
					continue;
				}								
			}
		}
		// True once the list was parsed, however many rows were inserted.
		return true;
	}
	
}
