package com.garnenia.sbot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Download the selected package for offline use.
 *
 */
public abstract class LBXDownloadActivity extends LBXBaseActivity {

	final protected Handler mHandler = new Handler();
	protected String mUsername;
	protected int mQueueSize;
	protected ProgressDialog mProgressDialog;
	protected View mOnView;

	final protected Runnable mOnTimeout = new Runnable() {
		public void run() {
			// Swaps the "Fetching data..." dialog for "No connection", whose OK finishes the
			// activity.
			dismissDialog(LBXDialog.FETCHING_DATA);
			showDialog(LBXDialog.NO_CONNECTION);
		}
	};

	final public static int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 5;

	/**
	 * Establishes an intent receiver to track downloading progress
	 */
	final protected BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(LBXDownloadService.INTENT_PROGRESS)) {
				// A missing extra reads as 0 and falls to the default branch.
				int queueNumber = intent.getIntExtra(
						LBXDownloadService.KEY_QUEUE_NUMBER, 0);

				switch (queueNumber) {

				// these are not queue numbers but status codes
				case LBXDownloadService.SETUP_ERROR:
					// Negative values are status codes. SETUP_ERROR shows the error dialog with
					// Retry, and ERROR_NO_SPACE shows the not-enough-space dialog.
					dismissDownload();
					showDialog(LBXDialog.DOWNLOAD_ERROR);
					break;
				case LBXDownloadService.ERROR_NO_SPACE:
					dismissDownload();
					showDialog(LBXDialog.NO_SPACE);
					break;
				// SETUP_COMPLETE means success. Dismissing UPDATING_INDEX throws unless it was shown
				// earlier with showDialog, so SETUP_BUILDING_INDEX must arrive first.
				case LBXDownloadService.SETUP_COMPLETE:
					dismissDownload();
					dismissDialog(LBXDialog.UPDATING_INDEX);
					showDialog(LBXDialog.DOWNLOAD_COMPLETE);
					break;
				case LBXDownloadService.SETUP_BUILDING_INDEX:
					// SETUP_BUILDING_INDEX shows the "Updating index..." spinner.
					dismissDownload();
					showDialog(LBXDialog.UPDATING_INDEX);
					break;
				case LBXDownloadService.ERROR_NO_STORAGE:
					// ERROR_NO_STORAGE is a storage failure. The permission request's result
					// arrives in the activity's permission callback.
					dismissDownload();
					// The storage permission is requested below API 33 only; it is never granted from
					// API 33 on.
					if (ContextCompat.checkSelfPermission(getApplicationContext(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
						&& Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
							ActivityCompat.requestPermissions(LBXDownloadActivity.this, new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
							}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
					} else {
						// show a simple failure message
						showDialog(LBXDialog.NO_STORAGE);
					}
					break;
				default:
					// a number indicating the downloading package
					int downloadedBytes = intent.getIntExtra(
							LBXDownloadService.KEY_DOWNLOADED_BYTES, 0);
					int totalBytes = intent.getIntExtra(
							LBXDownloadService.KEY_TOTAL_BYTES, 0);
					// Counts arrive as int extras, and a missing extra reads as 0.
					mProgressDialog.setProgress(downloadedBytes);
					// A total of 0 leaves the previous maximum in place.
					if (totalBytes > 0) {
						mProgressDialog.setMax(totalBytes);
					}

					// Equal counts mean the item has finished transferring, and this also holds
					// when both are 0. For example, item 2 of a queue of 5 mid-transfer reads
					// "Downloading item 2 of 5".
					String message = (totalBytes == downloadedBytes) ?
							"Uncompressing..." :
							"Downloading item " + queueNumber;

					if (totalBytes != downloadedBytes && mQueueSize > 0) {
						message += " of " + mQueueSize;
					}

					mProgressDialog.setMessage(message);
				}
			}
		}
	};

	protected boolean mReceiversRegistered = false;

	/**
	 * Indicate a view to keep on during download.
	 *
	 * @param view
	 */
	protected void setKeepScreenOnView(View view) {

		mOnView = view;
		// `view` must not be null. The screen stays on until dismissDownload runs or OK is pressed
		// on the success dialog.
		mOnView.setKeepScreenOn(true);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// This same instance is handed out as the DOWNLOADING dialog, so the receiver's updates
		// reach the shown dialog.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// register the intent receiver
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction(LBXDownloadService.INTENT_PROGRESS);
		// Not exported, so only this app's broadcasts are delivered, and they run on the thread
		// that created mHandler.
		ContextCompat.registerReceiver(this, mIntentReceiver, actionFilter, null, mHandler,
				ContextCompat.RECEIVER_NOT_EXPORTED);
		mReceiversRegistered = true;
	}

	@Override
	public void onPause() {
		// The flag prevents a second unregister, which would throw IllegalArgumentException.
		if (mReceiversRegistered) {
			unregisterReceiver(mIntentReceiver);
			mReceiversRegistered = false;
		}
		super.onPause();
	}

	/**
	 * Cancels the download progress dialog and allows the screen to go to sleep.
	 */
	private void dismissDownload() {
		// DOWNLOADING must have been shown with showDialog first, or dismissDialog throws.
		dismissDialog(LBXDialog.DOWNLOADING);
		if (mOnView != null) {
			mOnView.setKeepScreenOn(false);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog dialog;

		switch (id) {
		case LBXDialog.DOWNLOADING:
			// The activity creates each dialog once and reuses it. These settings apply only the
			// first time, and later messages come from the receiver.
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage("Preparing download...");
			mProgressDialog.setIndeterminate(false);
			dialog = mProgressDialog;
			break;
		case LBXDialog.NO_SPACE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Setup").setMessage("Your device's external storage does not have enough space available for installation.")
					.setCancelable(false).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			dialog = builder.create();
			break;
		case LBXDialog.NO_STORAGE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Setup").setMessage(getString(R.string.app_name)
						+ " could not find your device's external storage for installation. Does the app have permission to use your device's storage?")
					.setCancelable(false).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			dialog = builder.create();
			break;
		case LBXDialog.DOWNLOAD_COMPLETE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Success")
					.setMessage("Download complete.")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (mOnView != null) {
										mOnView.setKeepScreenOn(false);
									}
									onIndexRequested();
								}
							});
			dialog = builder.create();
			break;
		case LBXDialog.UPDATING_INDEX: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage("Updating index...");
			dialog = progress;
			break;
		}
		case LBXDialog.FETCHING_DATA: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage("Fetching data...");
			dialog = progress;
			break;
		}
		case LBXDialog.DOWNLOAD_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Setup")
					.setMessage(
							"There was an error installing the application data.")
					.setCancelable(true)
					.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									onDownloadRequested();
								}
							});
			dialog = builder.create();
			break;
		case LBXDialog.NO_CONNECTION:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("No connection")
					.setMessage(R.string.message_no_connection)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = null;

		}
		return dialog;
	}
}
