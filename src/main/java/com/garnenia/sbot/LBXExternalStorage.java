/*
 * Static helpers around one app folder on external storage, chosen once in the static initializer.
 * Other methods resolve names against that folder, delete files by regex, move files over from the
 * MISSPELLED_APP_DIRECTORY path, and report free space. Matching uses regex find, so a pattern
 * hits anywhere in a name unless it is anchored. fileForPath throws when storage is not mounted,
 * and callers that do not catch it pass the error on.
 */
package com.garnenia.sbot;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class LBXExternalStorage {
	/**
	 * No instances: the constructor throws even when called by reflection.
	 */
	private LBXExternalStorage() { throw new AssertionError(); }

	private static final String TAG = "LBXExternalStorage";
	public static File EXTERNAL_APP_DIRECTORY;
	private static final File MISSPELLED_APP_DIRECTORY;

	static {
		// Below API 30 a hand-built Android/data path is used if it already exists, otherwise the
		// folder comes from getExternalFilesDir.
		if (Build.VERSION.SDK_INT < 30) {
			File useManualExternalPath = new File(Environment.getExternalStorageDirectory(), 
				"Android/data/" + LBXApplication.getContext().getString(R.string.java_package) + "/files");
			if (useManualExternalPath.exists())
				EXTERNAL_APP_DIRECTORY = useManualExternalPath;
			else
				EXTERNAL_APP_DIRECTORY = LBXApplication.getContext().getExternalFilesDir(null);
		}
		else
			EXTERNAL_APP_DIRECTORY = LBXApplication.getContext().getExternalFilesDir(null);
		MISSPELLED_APP_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "Android/data/com.garnenia.garnenia/files");
	}
	/**
	 * For files whose names end in "title", the first quote-comma-newline-brace becomes
	 * quote-newline-brace, so `"a": "b",\n}` becomes `"a": "b"\n}`. An error on one file is logged
	 * and the loop goes on.
	 */
	public static void cleanTitles() {
		File[] titles = filesMatching("title$");
		if (titles != null) {
			final String search = "\",\n\\}";
			Pattern p = Pattern.compile(search, Pattern.DOTALL);
			for (File title : titles)
				try {
					LBXFileHelper.writeClobbering(title, p.matcher(LBXFileHelper.readFile(title)).replaceFirst("\"\n}"));
				} catch (Exception e) {
					Log.e(TAG, "Renaming error", e);
				}
		}
	}
	/**
	 * Files are renamed into EXTERNAL_APP_DIRECTORY one by one. Each failure is logged, and the
	 * old folder is deleted only if every rename succeeded.
	 */
	public static void tryMoving() {
		// moves everybody from the misspelled folder into the appropriate folder
		if (MISSPELLED_APP_DIRECTORY.exists()) {
			if (!EXTERNAL_APP_DIRECTORY.exists())
				EXTERNAL_APP_DIRECTORY.mkdirs();
			// Each file is renamed on its own and failures are logged. The old folder is deleted
			// afterwards only if every rename succeeded.
			boolean allMoved = true;
			for (String filename : MISSPELLED_APP_DIRECTORY.list()) {
				if ( (new File(MISSPELLED_APP_DIRECTORY, filename)).renameTo(new File(EXTERNAL_APP_DIRECTORY, filename))) {
					Log.i(TAG, "Successful rename " + filename);
				} else {
					Log.i(TAG, "Unsuccessful rename " + filename);
					allMoved = false;
				}
			}
			if (allMoved) deleteRecursive(MISSPELLED_APP_DIRECTORY);
		}
	}
	public static void mkdirs() {
		EXTERNAL_APP_DIRECTORY.mkdirs();
	}
	public static void deleteAll() {
		deleteRecursive(EXTERNAL_APP_DIRECTORY);
		deleteRecursive(MISSPELLED_APP_DIRECTORY);
	}
	public static void deleteAllForPackage(String packagecode) {
		// If the helper gives back a code, that code replaces the argument.
		String trueCode = LBXFileHelper.packageFromFilename(packagecode);
		if (trueCode != null) packagecode = trueCode;
		if (packagecode != null) {
			// Only '+' is escaped before the code goes into the regex, and the suffix resource
			// goes in as raw regex.
			packagecode = packagecode.replace("+", "\\+"); // fix for regex
			final String suffix = LBXApplication.getContext().getString(R.string.packagecode_suffix);
			final String[] files;
			if (suffix != null && suffix.length() != 0) {
				// With code "ABC" and suffix "X" the pattern is ^ABC(?:X)?_\d{8}.*, which matches
				// both ABC_12345678.x and ABCX_12345678.x.
				files = filenamesMatching("^" + packagecode + "(?:" + suffix + ")?_\\d{8}.*");
			} else {
				files = filenamesMatching("^" + packagecode + "_\\d{8}.*");
			}
			if (files != null) {
				for (String filename : files) {
					delete(filename);
					Log.i(TAG, "Deleted " + filename);
				}
			}
		}
	}
	/**
	 * Does nothing unless given a directory. Files are deleted and subfolders handled first, then
	 * the folder itself, whose delete fails without notice if anything is left.
	 */
	private static void deleteRecursive(File dir) {
		Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + dir.getPath());
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				File temp = new File(dir, children[i]);
				if(temp.isDirectory())
				{
					Log.d("DeleteRecursive", "Recursive Call" + temp.getPath());
					deleteRecursive(temp);
				}
				else
				{
					Log.d("DeleteRecursive", "Delete File" + temp.getPath());
					boolean b = temp.delete();
					if(b == false)
					{
						Log.d("DeleteRecursive", "DELETE FAIL");

					}
				}

			}
			dir.delete();
		}

	}

	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	public static boolean directoryExists() {
		return EXTERNAL_APP_DIRECTORY.exists();
	}
	public static long availableSize() {
		// Measures the whole external storage root, not only the app folder. Multiplying as longs,
		// 1000 blocks of 4096 bytes gives 4,096,000.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		long blockSize = stat.getBlockSize(),
    		blocks = stat.getAvailableBlocks();
    return blocks * blockSize;
	}
	public static String absolutePath(String filename) {
		return fileForPath(filename).getAbsolutePath();
	}
	public static void createFile(String filename) throws IOException {
		fileForPath(filename).createNewFile();
	}
	/**
	 * Throws AndroidRuntimeException when storage is not mounted. delete catches it, while
	 * getFileSize, createFile and absolutePath pass it on.
	 */
	public static File fileForPath(String filename) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return new File(EXTERNAL_APP_DIRECTORY, filename);
		} else {
			throw new AndroidRuntimeException("External storage (SD-Card) not mounted");
		}
	}
	public static String filenameForPath(String filename) {
		// Builds the path by string joining, with no mount check.
		return EXTERNAL_APP_DIRECTORY.getAbsolutePath() + "/" + filename;
	}
	public static void delete(String filename) {
		try {
			File file = fileForPath(filename);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "file delete exception", e);
		}
	}
	public static long getFileSize(String filename) {
		File file = fileForPath(filename);
		if (file.exists()) {
			return file.length();
		} else {
			return 0;
		}
	}
	/**
	 * A bad regex is logged and returns null, so callers must check for null.
	 */
	public static File[] filesMatching(String regex) {
		try {
			final Pattern pattern = Pattern.compile(regex);
			return EXTERNAL_APP_DIRECTORY.listFiles(new FileFilter() {
				public boolean accept(File file) {
					String filename = file.getName();
					return pattern.matcher(filename).find();
				}
			});
		} catch (PatternSyntaxException e) { 
			Log.e(TAG, e.getMessage());
			return null;
		}

	}
	/**
	 * Works like filesMatching but returns bare names, which delete resolves back into the app
	 * folder.
	 */
	public static String[] filenamesMatching(String regex) {
		try {
			final Pattern pattern = Pattern.compile(regex);
			return EXTERNAL_APP_DIRECTORY.list(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return pattern.matcher(filename).find();
				}
			});
		} catch (PatternSyntaxException e) { 
			Log.e(TAG, e.getMessage());
			return null;
		}
	}
}
