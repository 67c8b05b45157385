package com.garnenia.sbot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File helpers for the package files in external storage: a package file is named
 * code_<8 digits>..., for example "civil_20240101.title".
 */
public final class LBXFileHelper {
	private LBXFileHelper() { throw new AssertionError(); }

	private static final Pattern PACKAGE_FILENAME = Pattern.compile("^(.+?)_\\d{8}");

	/**
	 * Sorts by file name, so the versions of one package follow each other, oldest first. Null
	 * stays null.
	 */
	public static File[] sortFiles(File[] files) {
		if (files != null) Arrays.sort(files);
		return files;
	}

	public static String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void writeClobbering(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static JSONObject jsonFromFile(File file) throws IOException, JSONException {
		return new JSONObject(readFile(file));
	}

	public static String packageFromFile(File file) {
		return packageFromFilename(file.getName());
	}

	/**
	 * "civil_20240101.sqlite" gives "civil". A bare code, or any name without "_" and eight
	 * digits, gives null.
	 */
	public static String packageFromFilename(String filename) {
		if (filename == null) return null;
		Matcher matcher = PACKAGE_FILENAME.matcher(filename);
		return matcher.find() ? matcher.group(1) : null;
	}
}
