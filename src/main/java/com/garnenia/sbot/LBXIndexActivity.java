package com.garnenia.sbot;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;

/**
 * The launcher: lists the installed packages, one header row per owner. On the first start the
 * EULA must be accepted before anything is shown.
 */
public class LBXIndexActivity extends LBXListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLBXTitle(getString(R.string.app_name));
		LBXExternalStorage.tryMoving();
		LBXExternalStorage.cleanTitles();
		getContentResolver().update(LBXProvider.ContentURI.SCHEMA, new ContentValues(), null, null);
		mQueryBuilder = mAddress.queryBuilder(LBXProvider.Projection.PACKAGE_FOR_INDEX);

		loadQuery(LBXLoader.METADATA, mAddress.queryBuilder(LBXProvider.Projection.METADATA_COMPLETE),
			new LBXQueryListener() {
				@Override
				public void onFinish(Cursor cursor) {
					if (cursor != null && cursor.getInt(cursor.getColumnIndexOrThrow("complete")) == LBXUserDatabase.NEED_EULA) {
						startActivityForResult(new Intent(getApplicationContext(), LBXEulaActivity.class), REQUEST_EULA);
					} else {
						showListForQuery();
					}
					unloadQuery(LBXLoader.METADATA);
				}
			});
	}

	@Override
	protected LBXAddress getAddress() {
		return LBXAddress.fromPackage(LBXAddress.Package.INDEX);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.index_options_menu, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_EULA) {
			if (resultCode == RESULT_OK) {
				rebuildIndex();
			} else {
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResetContentRequested() {
		LBXExternalStorage.deleteAll();
		rebuildIndex();
	}

	/**
	 * Marks the setup complete, which rebuilds the package table from the title files, then lists
	 * the packages again.
	 */
	private void rebuildIndex() {
		ContentValues values = new ContentValues();
		values.put("complete", LBXUserDatabase.COMPLETE);
		getContentResolver().update(LBXProvider.ContentURI.STATUS, values, null, null);
		showListForQuery();
	}
}
