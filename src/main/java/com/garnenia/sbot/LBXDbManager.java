package com.garnenia.sbot;

import android.util.Log;

import java.util.HashMap;

/**
 * LBXDbManager keeps track of the content databases currently in use by
 * the app, allowing them to remain open while they are needed.
 *
 */
public class LBXDbManager {
	static private LBXDbManager mManager = new LBXDbManager();
	/**
	 * Created when the class is first loaded, before any caller asks for it.
	 */
	static private LBXUserDatabase mUserDatabase = LBXUserDatabase.open();
	private HashMap<String, LBXCodeDatabase> mDbMap =
			new HashMap<String, LBXCodeDatabase>();
	private static final String TAG = "LBXDbManager";

	private LBXDbManager() {
	}

	static public LBXDbManager getManager() {
		return mManager;
	}

	static public LBXUserDatabase getUserDatabase() {
		return mUserDatabase;
	}

	/**
	 * Return a database for the given package.  This function finds
	 * the specific file with the newest version, and it keeps track
	 * of it, allowing further requests for the same packagecode to
	 * access the database faster.
	 *
	 * @param packageCode
	 * @return the database, or null if no matching file was found
	 */
	public LBXCodeDatabase newestDatabaseForPackage(String packageCode) {

		// Entries are never removed here, so every caller for a package code shares one instance.
		if (mDbMap.containsKey(packageCode)) {
			Log.i(TAG, "Found existing database");
			return mDbMap.get(packageCode);
		}

		// Only '+' is escaped. For "A+B" the pattern is ^A\+B(?:suffix)?_\d{8}.*\.sqlite$, so
		// "A+B_00000002x.sqlite" matches.
		String dbPathSubstring = "^" + packageCode.replace("+", "\\+") + "(?:" +
				LBXApplication.getContext().getString(R.string.packagecode_suffix) + ")?_\\d{8}.*\\.sqlite$";
		String[] dbPaths = LBXExternalStorage.filenamesMatching(dbPathSubstring);

		Log.i(TAG, "Found " + dbPaths.length + " files for packagecode " + packageCode);

		String newestPath = "";

		for (String dbPath : dbPaths) {
			// The text from the eight version digits on is compared, so _00000002 beats
			// _00000001 whether or not either name carries the suffix.
			if (dbPath.replaceFirst(".*?_(?=\\d{8})", "").compareTo(newestPath.replaceFirst(".*?_(?=\\d{8})", "")) > 0) {
				newestPath = dbPath;
			}
		}
		// When nothing matched, nothing is cached and the next call searches again.
		if (newestPath == "") {
			return null;
		}
		LBXCodeDatabase db = new LBXCodeDatabase(newestPath);

		mDbMap.put(packageCode, db);
		Log.i(TAG, "Returning database from file " + newestPath);

		return db;
	}
}
