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
			dismissDialog(15);
			showDialog(16);
		}
	};

	final public static int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 5;

	/**
	 * Establishes an intent receiver to track downloading progress
	 */
	final protected BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.garnenia.garnenia.LBXDownloadService.progress")) {
				// A missing extra reads as 0 and falls to the default branch.
				int queueNumber = intent.getIntExtra(
						"com.garnenia.garnenia.LBXDownloadService.queueNumber", 0);

				switch (queueNumber) {

				// these are not queue numbers but status codes
				case -1:
					// Negative values are status codes. -1 shows the error dialog with Retry, and
					// -4 shows the not-enough-space dialog.
					dismissDownload();
					showDialog(13);
					break;
				case -4:
					dismissDownload();
					showDialog(11);
					break;
				// -2 means success. Dismissing dialog 14 throws unless it was shown earlier with
				// showDialog, so -3 must arrive before -2.
				case -2:
					dismissDownload();
					dismissDialog(14);
					showDialog(9);
					break;
				case -3:
					// -3 shows the "Updating index..." spinner.
					dismissDownload();
					showDialog(14);
					break;
				case -5:
					// -5 is a storage failure. The permission request's result arrives in the
					// activity's permission callback.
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
						showDialog(12);
					}
					break;
				default:
					// a number indicating the downloading package
					int downloadedBytes = intent.getIntExtra(
							"com.garnenia.garnenia.LBXDownloadService.downloadedBytes", 0);
					int totalBytes = intent.getIntExtra(
							"com.garnenia.garnenia.LBXDownloadService.totalBytes", 0);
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

		// This same instance is handed out as dialog 10, so the receiver's updates reach the shown
		// dialog.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// register the intent receiver
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("com.garnenia.garnenia.LBXDownloadService.progress");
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
		// Dialog 10 must have been shown with showDialog first, or dismissDialog throws.
		dismissDialog(10);
		if (mOnView != null) {
			mOnView.setKeepScreenOn(false);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog dialog;

		switch (id) {
		case 10:
			// The activity creates each dialog once and reuses it. These settings apply only the
			// first time, and later messages come from the receiver.
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage("Preparing download...");
			mProgressDialog.setIndeterminate(false);
			dialog = mProgressDialog;
			break;
		case 11:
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
		case 12:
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
		case 9:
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
		case 14: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage("Updating index...");
			dialog = progress;
			break;
		}
		case 15: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage("Fetching data...");
			dialog = progress;
			break;
		}
		case 13:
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
		case 16:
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
