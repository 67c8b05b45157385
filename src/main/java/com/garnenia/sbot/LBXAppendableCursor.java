package com.garnenia.sbot;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * A cursor that grows: each append copies the rows of another cursor, by column name, after the
 * rows it already holds.
 */
public class LBXAppendableCursor extends MatrixCursor {

	public LBXAppendableCursor(String[] columnNames) {
		super(columnNames);
	}

	/**
	 * A null cursor adds nothing. The appended cursor is closed.
	 */
	public void append(Cursor cursor) {
		if (cursor == null) return;
		final String[] columns = getColumnNames();
		if (cursor.moveToFirst()) {
			do {
				final Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = cursor.getString(cursor.getColumnIndexOrThrow(columns[i]));
				}
				addRow(row);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
}
