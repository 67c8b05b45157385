package com.garnenia.sbot;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parent class for database operations.
 *
 */
public abstract class LBXDatabase {
	final private static String TAG = "LBXDatabase";
	
	protected final DbOpenHelper mDbOpenHelper;		// keeps track of the database and its access
	
	public LBXDatabase(String name) {
		super();
		mDbOpenHelper = new DbOpenHelper(name);
	}

	protected abstract Map<String, String> getColumnMap();

	/**
	 * @return the underlying database file
	 */
	public File getFile() {
		return mDbOpenHelper.getFile();
	}
	
	/**
	 * Query the database
	 * 
	 * @param where
	 * @param whereArgs
	 * @param tables
	 * @param columns
	 * @param sortOrder
	 * @return a cursor on the first row, or null if there are no rows or the query failed
	 */
	protected Cursor query(String where, String[] whereArgs,
			String tables, String[] columns, String sortOrder) {
		// Returns null both when no row matches and on any failure, so callers only test for null.
		// On success the cursor is already on its first row and the caller must close it.
		try {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(tables);
			builder.setProjectionMap(getColumnMap());
			// Returns the helper's single cached connection, opened on first use by any of the get
			// methods.
			SQLiteDatabase base = mDbOpenHelper.getWritableDatabase();
			if (base == null) {
				Log.e(TAG, "Null database");
				return null;
			}
			Cursor cursor = base == null ? null :
				builder.query(base, columns, where, whereArgs, null, null, sortOrder);
				
			if (cursor == null) {
				Log.w(TAG, "Null cursor");
				return null;
			}
			
			// An empty result is closed here rather than returned, because no caller ever receives
			// it.
			if (!cursor.moveToFirst()) {
				Log.w(TAG, "Couldn't move to first");
				cursor.close();
				return null;
			}
			
			return cursor;
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			return null;
		}
	}

	/**
	 * Query the database, setting the default sort order to {@code _id}.
	 * 
	 * @param where
	 * @param whereArgs
	 * @param tables
	 * @param columns
	 * @return a cursor on the first row, or null if there are no rows or the query failed
	 */
	protected Cursor query(String where, String[] whereArgs,
			String tables, String[] columns) {
		// Every table in `tables` must have an `_id` column, or the query fails and returns null.
		return query(where, whereArgs, tables, columns, "_id");
	}
	
	/**
	 * Insert a row.
	 * 
	 * @param table
	 * @param values
	 * @return the ID of the inserted row, or -1 if not successful
	 */
	public long insert(String table, ContentValues values) {
		SQLiteDatabase base = mDbOpenHelper.getWritableDatabase();
		if (base == null) {
			Log.e(TAG, "Null database");
			return -1;
		}
		
		try {
			// insertOrThrow throws on constraint failures. Catching them gives the same -1 result
			// as SQLiteDatabase.insert.
			return base.insertOrThrow(table, null, values);
		} catch (Exception e) {
			Log.e(TAG, "No row inserted", e);
			return -1;
		}
	}
	
	/**
	 * Insert a list of rows to a given table.
	 * 
	 * @param table - the table name
	 * @param valuesList - a list of ContentValues, one for each row
	 * @return the number of rows successfully inserted
	 */
	public int insertList(String table, List<ContentValues> valuesList) {

		SQLiteDatabase base = mDbOpenHelper.getWritableDatabase();
		if (base == null) {
			Log.e(TAG, "Null database");
			return 0;
		}
		int numInserted = 0;
		
		try {
			// All rows go into one transaction. If any insert fails, none are kept, which is why
			// the count is reset to 0 rather than left as a partial count.
			base.beginTransaction();
			
			for (ContentValues values : valuesList) {
				base.insertOrThrow(table, null, values);
				numInserted += 1;
			}
			
			base.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			numInserted = 0;
		} finally {
			// Without setTransactionSuccessful, endTransaction rolls back every insert. Exceptions
			// other than SQLException still propagate after the rollback.
			base.endTransaction();
		}
		return numInserted;
	}

	/**
	 * Update row(s) in the database.
	 * 
	 * @param table - the table name
	 * @param values - a set of columns to be updated
	 * @param where - a query qualifier indicating the rows to update
	 * @param whereArgs - an array of replacements for ?'s in the qualifier
	 * 
	 * @return the number of updated rows
	 */
	public int update(String table, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase base = mDbOpenHelper.getWritableDatabase();
		if (base == null) {
			Log.e(TAG, "Null database");
			return 0;
		}
		
		try {
			// A null `where` updates every row in the table.
			return base.update(table, values, where, whereArgs);
		} catch (NullPointerException e) {
			Log.e(TAG, "null pointer");
			return 0;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Delete row(s) from the database.  The first element of the
	 * `where` array is a query qualifier.  The rest are arguments
	 * to replace the ?'s in the qualifier.
	 * 
	 * @param table - the table name
	 * @param where - the "where" qualifier as an array of Strings
	 * 
	 * @return true iff some rows have been deleted
	 */
	public boolean delete(String table, String[] where) {
		
		String whereArg;
		String[] whereArgs;
		
		if (where == null) {
			whereArg = null;
			whereArgs = null;
		} else {
			// A non-null array needs at least one element, because an empty array throws here. For
			// example, {"a = ? AND b = ?", "x", "5"} gives the qualifier "a = ? AND b = ?" and the
			// args {"x", "5"}. A single element gives an empty args array.
			whereArg = where[0];
			whereArgs = Arrays.asList(where).subList(1, where.length)
					.toArray(new String[where.length - 1]);
		}
		
		return delete(table, whereArg, whereArgs);
	}
	
	/**
	 * Delete rows from the database.
	 * 
	 * @param table - the table name
	 * @param where - the "where" qualifier as a single String
	 * @param whereArgs - arguments to replace the ?'s in `where`
	 * @return true iff some rows have been deleted
	 */
	public boolean delete(String table, String where, String[] whereArgs) {
		
		int deletedRows = 0;
		SQLiteDatabase base = mDbOpenHelper.getWritableDatabase();
		if (base == null) {
			Log.e(TAG, "Null database");
			return false;
		}
		
		try {
			// A null `where` deletes every row. Failures are not logged.
			deletedRows = base.delete(table, where, whereArgs);
		} catch (Exception e) {
			return false;
		}
		
		// False means either that no row matched or that the delete failed.
		return deletedRows >= 1;
	}

	/**
	 * Close the database file.
	 */
	public void close() {
		mDbOpenHelper.close();
	}
	
	/**
	 * @param columns
	 * @param where
	 * @param tables
	 * @return a query string from the given projection, qualifier, and tables
	 */
	protected String subQuery(String[] columns, String where, String tables) {
		return subQuery(columns, where, tables, null);
	}

	/**
	 * @param columns
	 * @param where
	 * @param tables
	 * @param groupBy
	 * @return a query string from the given projection, qualifier, and tables
	 */
	protected String subQuery(String[] columns, String where, String tables,
			String groupBy) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tables);
		Map<String, String> map =  getColumnMap();
		if (map != null) builder.setProjectionMap(map);
		// Only builds SQL text and runs nothing. Any ?'s in `where` must be filled by the args
		// later passed to unionQuery.
		return builder.buildQuery(columns, where, null, groupBy, null, null, null);
	}
	
	/**
	 * Get a cursor according to the given query strings.
	 * 
	 * @param subQueries
	 * @param where
	 * @param sortOrder
	 * @return a cursor on the union of the sub-queries, or null if there is no database
	 */
	protected Cursor unionQuery(String[] subQueries, String[] where, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		// The ?'s of all sub-queries are filled from `where` in order. Unlike query, this returns
		// an empty cursor for no rows and lets exceptions propagate.
		String query = builder.buildUnionQuery(subQueries, sortOrder, null);
		SQLiteDatabase base = mDbOpenHelper.getReadableDatabase();
		if (base == null) return null;
		return base.rawQuery(query, where);
	}
	
	/**
	 * Subclasses can override this method to return a non-null
	 * database in response to a missing database file.
	 * 
	 * @param file - the missing file
	 * 
	 * @return perhaps a new database at the path of the missing file
	 */
	protected SQLiteDatabase databaseForMissingFile(File file) {
		// The result becomes the helper's connection. Null makes every operation report "Null
		// database", and opening is tried again on the next access.
		Log.w(TAG, "Missing file " + file.getAbsolutePath());
		return null;
	}
	
	/**
	 * A helper class for handling database open/create actions.
	 */
	protected class DbOpenHelper {
		
		private File dbFile;
		private SQLiteDatabase db;

		private SQLiteDatabase.CursorFactory factory = null;
		
		/**
		 * Initialize the dbFile member for the given database.
		 * 
		 * @param name - the name of the database
		 */
		public DbOpenHelper(String name) {
			
			// Only user.sqlite lives in the app's private database directory. Every other name is
			// resolved through LBXExternalStorage.
			if (name.equals("user.sqlite")) {
				dbFile = LBXApplication.getContext().getDatabasePath(name);
			} else {
				dbFile = LBXExternalStorage.fileForPath(name);
			}
		}
		
		public File getFile() {
			return dbFile;
		}
		
		public boolean databaseFileExists() {
			return dbFile.exists();
		}

        public synchronized SQLiteDatabase getReadableDatabase() {
        	return sqliteDatabase(SQLiteDatabase.OPEN_READONLY);
        }

        public synchronized SQLiteDatabase getWritableDatabase() {
        	return sqliteDatabase(SQLiteDatabase.OPEN_READWRITE);
        }
		
		public synchronized SQLiteDatabase getOrCreateDatabase() {
        	return sqliteDatabase(SQLiteDatabase.CREATE_IF_NECESSARY);
        }

		/**
		 * Close the database.
		 */
		public synchronized void close() {
			if (db != null) {
				db.close();
				// Clearing the field lets the next get call reopen the file.
				db = null;
			}
		}

		private void open(int flags) {
			
			// is there a database to open?
	    	
	    	if (dbFile.exists()) {
	    		Log.i(TAG, "file exists");
	    		db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), factory, 0);
	    	} else {
	    		Log.i(TAG, "file don't exist");
	    		db = databaseForMissingFile(dbFile);
	    	}
		}

        private SQLiteDatabase sqliteDatabase(int flags) {
        	
        	// A null result is not cached, so every access retries the open.
        	if (db == null) open(flags);
			return db;
        }
	}
}
