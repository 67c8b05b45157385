/*
 * Builds the server's endpoint URLs from one base URL and wraps the Apache HTTP client for POST
 * and GET requests, parsing JSON replies. Base URL comes from the garnenia.server system property,
 * falling back to a built-in default. Every POST gets two extra form fields appended after the
 * caller's own: a signature and the platform. Both are computed once, when the class is
 * initialised, so the application context must already be available before any member of this
 * class is first used. Failures are logged and surface to callers only as a null return, never as
 * an exception.
 */
package com.garnenia.sbot;

import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONTokener;

public class LBXServer {

	public static final String TAG = "LBXServer";
	
	private static final String KEY_SIGNATURE = "signature";
	private static final String KEY_PLATFORM = "platform";

    /**
     * Hashes a fixed string with SHA-256 and hex-encodes it, so every request carries the same
     * value. If the digest algorithm is unavailable, the error is logged and the empty default is
     * returned.
     */
    private static String buildSignature() {
        String signature = "";

        try {
            MessageDigest alg = MessageDigest.getInstance("SHA-256");
            String pw = "YOUR_SIGNATURE_SECRET";
            byte[] digest = alg.digest(pw.getBytes(StandardCharsets.UTF_8));
            StringBuffer sb = new StringBuffer();
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters;
            // %02x treats a negative byte as unsigned, so -1 becomes "ff".
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            signature = sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, e.getMessage());
        }

        return signature;
    }

	/**
	 * Static fields initialise in source order, so this runs once, at class load.
	 */
	private static final String VALUE_SIGNATURE = LBXServer.buildSignature();
	/**
	 * Reads a string resource through LBXApplication's context during class initialisation, so
	 * that context must exist before LBXServer is first touched.
	 */
	private static final String VALUE_PLATFORM = LBXApplication.getContext().getString(R.string.platform);
	
	/**
	 * The server's base URL, from the system property garnenia.server.
	 */
	private static final String SERVER_URL = System.getProperty("garnenia.server", "https://www.vendor.example/");

	private static final String API_URL_SECURE = SERVER_URL + "api/1.0/";
	
	public static final String LINATI_URL = SERVER_URL + "store/linati/";
	
	public static final String LOGIN_URL = API_URL_SECURE + "auth/login";
	public static final String CREATE_ACCOUNT_URL = API_URL_SECURE + "auth/create";
	
	public static final String INVENTORY_URL = API_URL_SECURE + "sideloader/inventory";
	public static final String DOWNLOAD_URL = API_URL_SECURE + "sideloader/download";
	
	public static final String FLIPWIKI_NOTES_URL = SERVER_URL + "flipwiki/notes_for_keycode.php";
	
	public static final String APP_MANIFEST_URL = SERVER_URL + "store/app_manifest.php";
	public static final String ASSETS_URL = SERVER_URL + "assets/";
	public static final String LIBRARY_LIST_URL = ASSETS_URL + "storesList.plist";

    /**
     * URL of the asset zip, as a function of the guid
     * @param guid   The guid of the asset archive/library to download
     */
    public static String assetsZipURL(String guid)
    {
        return ASSETS_URL + guid + "/assets.zip";
    }

    /**
     * URL of the asset meta, as a function of the guid
     * @param guid   The guid of the meta to download
     */
    public static String assetsMetaURL(String guid)
    {
        return ASSETS_URL + guid + "/assets_meta.plist";
    }
	
	public static HttpResponse post(final String url, final List<NameValuePair> params) {
		// A null username means no Authorization header is added.
		return post(url, params, null, null);
	}
	
	public static HttpResponse post(final String url, final List<NameValuePair> params, final String username) {
		// Sends Basic auth with an empty password, so the encoded credential is "name:".
		return post(url, params, username, "");
	}
	
	public static HttpResponse post(final String url, final List<NameValuePair> params, final String username, final String password) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post;
		try {
			post = new HttpPost(url);
			String auth;
			// Basic auth is the Base64 of "username:password" in UTF-8; with username "ann" and
			// password "pw" the encoded text is of "ann:pw".
			if (username != null) {
				Log.i(TAG, "Posting username " + username);
				auth = username + ":" + password;
				auth = new String(Base64Coder.encode(auth.getBytes(StandardCharsets.UTF_8)));
				post.setHeader("Authorization", "Basic " + auth);
			}
			// Copies the caller's list rather than adding to it, with room for exactly the two
			// extra fields, so the caller's params stay unchanged and the signature and platform
			// always come last.
			final ArrayList<NameValuePair> allParams = new ArrayList<NameValuePair>(params.size() + 2);
			allParams.addAll(params);
			allParams.add(new BasicNameValuePair(KEY_SIGNATURE, VALUE_SIGNATURE));
			allParams.add(new BasicNameValuePair(KEY_PLATFORM, VALUE_PLATFORM));
			post.setEntity(new UrlEncodedFormEntity(allParams));
			Log.i(TAG, "Sent HTTP Request");
			HttpResponse response = client.execute(post);					
			return response;
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		// Reached only after a logged protocol or I/O error.
		return null;
	}
	
	public static HttpResponse get(final String url) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			// Any exception, not just I/O, is printed and turned into a null return.
			return client.execute(get);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Object getJSON(final String url, final List<NameValuePair> params) {
		Object json;
		try {
			// If post returns null, JSONFromResponse fails on the null response, catches that
			// itself and returns null, so the caller sees null either way.
			json = JSONFromResponse(post(url, params));
			return json;
		} catch (Exception e) {
			String s = e.getMessage();
			if (s != null) {
				Log.i(TAG, s);
			} else {
				Log.i(TAG, "Error pulling JSON " + url);
			}
			return null;
		}		
	}
	
	public static Object JSONFromResponse(final HttpResponse response) {
		Object json;
		try {
			InputStream is = response.getEntity().getContent();
			final int BUFFER_SIZE = 512;
			char[] buffer = new char[BUFFER_SIZE];
			StringBuilder out = new StringBuilder();
			int read = 0;
			Reader in = new InputStreamReader(is, StandardCharsets.UTF_8);
			// Reads the body in 512-char chunks until read returns -1; a 1200-char body takes
			// reads of 512, 512 and 176, then -1. A zero-length read is skipped but does not end
			// the loop.
			do {
				read = in.read(buffer, 0, buffer.length);
				if (read > 0) {
					out.append(buffer, 0, read);
				}
			} while (read >= 0);
			in.close();
			// Parses only the first JSON value in the body; the result may be a JSONObject,
			// JSONArray, String, Number, Boolean or JSONObject.NULL, and callers cast it to the
			// type they expect.
			json = new JSONTokener(out.toString()).nextValue();			
			return json;
		} catch (Exception e) {
			String s = e.getMessage();
			if (s != null) {
				Log.i(TAG, s);
			} else {
				Log.i(TAG, "Error parsing JSON");
			}
			return null;
		}		
	}
	
}
