/*
 * Downloads and unpacks content packages in the background. A start intent supplies a flat array
 * of package code and version pairs, a username and an edition, and each start launches an
 * AsyncTask that keeps its own copy of them. For each pair the task clears the package's old
 * files, posts to the server, streams the reply into a zip in the app's external folder, extracts
 * the entries there and deletes the zip. Progress and the final status go out as INTENT_PROGRESS
 * broadcasts, and a full run sets the provider's status row before returning SETUP_COMPLETE.
 */
package com.garnenia.sbot;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LBXDownloadService extends Service {
	private static final String TAG = LBXDownloadService.class.getSimpleName();

	/**
	 * Captured at construction from the application and used only to send the broadcasts.
	 */
	private final Context ctx = LBXApplication.getContext();

	private String[] mPackagecodes;
	private String mUsername;
	private String mEdition;

	// Progress update filtering
	private static final int PROGRESS_KILOBYTES_OFFSET = 20;

	/**
	 * Returned to bound clients, whose getService call then reaches this service instance
	 * directly.
	 */
	private final IBinder mBinder = new LBXBinder();

	public static final String INTENT_PROGRESS =
		"com.garnenia.garnenia.LBXDownloadService.progress";

	/**
	 * KEY_QUEUE_NUMBER carries either a 1-based position in the queue or, in status broadcasts,
	 * one of the negative codes below.
	 */
	public static final String
		KEY_QUEUE_NUMBER	= "com.garnenia.garnenia.LBXDownloadService.queueNumber",
		KEY_DOWNLOADED_BYTES = "com.garnenia.garnenia.LBXDownloadService.downloadedBytes",
		KEY_TOTAL_BYTES 	= "com.garnenia.garnenia.LBXDownloadService.totalBytes",
		KEY_PACKAGECODES 	= "com.garnenia.garnenia.LBXDownloadService.packagecodes",
		KEY_USERNAME			= "com.garnenia.garnenia.LBXDownloadService.username",
		KEY_EDITION			= "com.garnenia.garnenia.LBXDownloadService.edition";

	/**
	 * Every code is negative, so receivers can tell it from a queue number, which starts at 1.
	 */
	public static final int ERROR_NO_SPACE = -4,
												ERROR_NO_STORAGE = -5,
												SETUP_ERROR = -1,
												SETUP_COMPLETE = -2,
												SETUP_BUILDING_INDEX = -3;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LBXBinder extends Binder {
		LBXDownloadService getService() {
			return LBXDownloadService.this;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart called");
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand called");
		handleIntent(intent);
		// Not sticky, so after a kill the system does not restart the service with a null intent,
		// which handleIntent would dereference.
		return START_NOT_STICKY;
	}

	/**
	 * The fields must be set before the task is created, because the task's field initializers
	 * copy them at construction.
	 */
	private void handleIntent(Intent intent) {
		mPackagecodes = intent.getStringArrayExtra(KEY_PACKAGECODES);
		mUsername     = intent.getStringExtra(KEY_USERNAME);
		mEdition = intent.getStringExtra(KEY_EDITION);
		new LBXDownloadTask().execute();
	}

	private class LBXDownloadTask extends AsyncTask<Object, Integer, Integer> {
		// Each task keeps the request it was started with, so a later start intent does not
		// change a running download.
		private final String[] mPackagecodes = LBXDownloadService.this.mPackagecodes;
		private final String mUsername = LBXDownloadService.this.mUsername;
		private final String mEdition = LBXDownloadService.this.mEdition;

		@Override
		protected Integer doInBackground(Object... args) {
			Log.i(TAG, "Starting download task");

			// The folder is created if missing and then checked again, so a failed mkdirs ends
			// with ERROR_NO_STORAGE.
			if (!LBXExternalStorage.directoryExists()) {
				LBXExternalStorage.mkdirs();
			}

			if (!LBXExternalStorage.isWritable() || !LBXExternalStorage.directoryExists()) {
				return ERROR_NO_STORAGE;
			}

			try {
				int queueNumber = 0;
				// The array holds pairs: {"A","1","B","2"} gives queue numbers 1 and 2. An odd
				// length or a null array throws inside the try and ends as SETUP_ERROR.
				for (int i = 0; i < mPackagecodes.length; i += 2) {
					String packagecode = mPackagecodes[i], 
											 packageVersion = mPackagecodes[i + 1];
					// The count rises before the null check, so a skipped pair still uses up its
					// queue number.
					queueNumber += 1;

					if (packagecode == null) {
						continue;
					}

					// Old files for this package are removed before its new zip is written.
					LBXExternalStorage.deleteAllForPackage(packagecode);

					// For code "A" and version "1" this is A_1.zip in the app folder.
					File zipFile = LBXExternalStorage.fileForPath(packagecode + "_" + packageVersion + ".zip");
					zipFile.createNewFile();

					// An unwritable zip skips this pair without any broadcast for its queue
					// number.
					if (!zipFile.canWrite()) {
						Log.e(TAG, "not writable!");
						continue;
					}

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("packagecode", packagecode));
					params.add(new BasicNameValuePair("version", packageVersion));
					params.add(new BasicNameValuePair("edition", mEdition)); 

					HttpResponse response = LBXServer.post(LBXServer.DOWNLOAD_URL,
							params, mUsername, null);

					long contentLength = response.getEntity().getContentLength();
					// Running out of space stops the whole queue, and no later pair is downloaded.
					if (contentLength > LBXExternalStorage.availableSize()) {
						return ERROR_NO_SPACE;
					}
					// Integer kilobytes, e.g. 3,145,728 bytes gives 3072.
					int totalKilobytes = (int)(contentLength / 1024);

					InputStream inputStream =
						response.getEntity().getContent();

					OutputStream outputStream =
						new BufferedOutputStream(
								new FileOutputStream(zipFile, false));

					byte[] buffer = new byte[2048];
					int totalBytes = 0,
							lastPublishedBytes = 0,
							bytesRead = 0;
					long byteCount = 0;
					// A progress update goes out only after more than 20 KB since the last one:
					// starting at 0, the first goes out at 21 KB.
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						byteCount += bytesRead;
						totalBytes = (int)(byteCount / 1024); // (This is in kilobytes, remember?)

						// Publish progress
						if (totalBytes - lastPublishedBytes > PROGRESS_KILOBYTES_OFFSET) {
							// If the length read earlier gave zero kilobytes, it is read again
							// before the update is published.
							if (totalKilobytes == 0) {
								totalKilobytes = (int)(response.getEntity().getContentLength() / 1024);
							}
							Integer[] progressArray = {
								queueNumber, totalBytes, totalKilobytes};
							publishProgress(progressArray);

							lastPublishedBytes = totalBytes;
						}

						outputStream.write(buffer, 0, bytesRead);
					}

					outputStream.flush();
					outputStream.close();
					inputStream.close();

					// Download complete, so set progress 
					// all the way to 100%
					publishProgress(new Integer[] {
							queueNumber, totalKilobytes, totalKilobytes});

					// A second pass reopens the finished zip from disk and unpacks it.
					FileInputStream fin = new FileInputStream(zipFile);
					ZipInputStream zin = new ZipInputStream(
							new BufferedInputStream(fin));
					ZipEntry ze = null;

					while ((ze = zin.getNextEntry()) != null) {
						Log.i(TAG, "Unzipping " + ze.getName());
						// Entry names resolve against the app folder, not against the zip's
						// location.
						File extracted = LBXExternalStorage.fileForPath(ze.getName());
						// Skip entries that would land outside the app directory
						if (!extracted.getCanonicalPath().startsWith(
								LBXExternalStorage.EXTERNAL_APP_DIRECTORY.getCanonicalPath() + File.separator)) {
							Log.e(TAG, "Skipping entry outside app directory " + ze.getName());
							continue;
						}
						// Folder entries only make the folder, and a file's folder is made before it.
						if (ze.isDirectory()) {
							extracted.mkdirs();
							continue;
						}
						// Parent folders are made for nested entries, and any existing file is
						// replaced.
						extracted.getParentFile().mkdirs();
						if (extracted.exists()) {
							extracted.delete();
						}
						extracted.createNewFile();

						OutputStream out = new BufferedOutputStream(
								new FileOutputStream(extracted), 1024);

						byte[] dataBuffer = new byte[1024];
						// Reading stops at -1, which marks the end of the current entry, not of
						// the whole zip.
						while ((bytesRead = zin.read(dataBuffer, 0, 1024)) != -1) {
							out.write(dataBuffer, 0, bytesRead);
						}

						out.flush();
						out.close();
					}

					zin.close();
					fin.close();

					// The zip is deleted only after every entry is extracted, so after an
					// exception it stays on disk.
					zipFile.delete();
				}
			} catch (Exception e) {
				// A failure in any pair ends the whole queue with SETUP_ERROR, and the status row
				// is not updated.
				Log.e(TAG, "Exception", e);
				return SETUP_ERROR;
			}

			// Finished, so set state to download complete 
			// and start building index.
			publishProgress(SETUP_BUILDING_INDEX, 0, 0);

			ContentValues values = new ContentValues();
			// The provider's status row gets complete = 2 only after every pair has finished.
			values.put("complete", 2);
			getContentResolver().update(
					LBXProvider.ContentURI.STATUS, values, null, null);

			return SETUP_COMPLETE;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Intent progressIntent = new Intent();
			progressIntent.setAction(LBXDownloadService.INTENT_PROGRESS);

			// If fewer than three values arrive, the extras set so far are still broadcast.
			try {
				progressIntent.putExtra(KEY_QUEUE_NUMBER, values[0]);
				progressIntent.putExtra(KEY_DOWNLOADED_BYTES, values[1]);
				progressIntent.putExtra(KEY_TOTAL_BYTES, values[2]);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}

			ctx.sendBroadcast(progressIntent);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Intent finishIntent = new Intent();
			finishIntent.setAction(LBXDownloadService.INTENT_PROGRESS);
			finishIntent.putExtra(KEY_QUEUE_NUMBER, result);
			ctx.sendBroadcast(finishIntent);
		}
	}
}
