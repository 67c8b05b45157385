/*
 * Sends one sign-in or account-creation request and turns the server's reply into an LBXDialog id
 * for the caller to show. dial waits for LBXServer.post to return, which is why the login activity
 * calls it from a worker thread. On success it writes the username and an expiration into the
 * edition's login row through the content resolver, plus the password when the server allows it.
 */
package com.garnenia.sbot;

import android.content.ContentValues;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LBXPadlock {

    public static final String TAG = "LBXPadlock";

    /**
     * Maps the reply: no response gives TIMEOUT, 200 ACCEPTED, 201 ACCOUNT_CREATED, 403
     * INVALID_USERNAME or REFUSED by mode, 400 USER_NOT_FOUND, 406 USER_EXISTS, and any other
     * status REFUSED.
     */
    public static int dial (
            final FragmentActivity activity, String username, String password, String edition,
            boolean newAccount) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        // Only the edition goes into the form body; username and password are passed to
        // LBXServer.post separately.
        nameValuePairs.add(new BasicNameValuePair("edition", edition));
        String url = newAccount
                    ? LBXServer.CREATE_ACCOUNT_URL
                    : LBXServer.LOGIN_URL;
        HttpResponse response = LBXServer.post(url, nameValuePairs, username, password);
        if (response == null) {
            return LBXBaseActivity.LBXDialog.TIMEOUT; // server not found
        }
        Log.i(TAG, "Got response " + response.getStatusLine().getStatusCode());
        JSONObject jobj;
        ContentValues values;
        switch (response.getStatusLine().getStatusCode()) {
            case 200: // Signed in
                // A 200 whose body gives null, or whose JSON lacks expiration, ends in REFUSED
                // without updating the login row.
                jobj = (JSONObject) LBXServer.JSONFromResponse(response);
                if (jobj != null) {
                    try {
                        values = new ContentValues();
                        values.put("username", username);
                        values.put("expiration", jobj.getString("expiration"));
                        if (jobj.has("storePassword")) {
                            // The password is added to the row only when the server answers YES.
                            if (jobj.getString("storePassword").equals("YES")) {
                                values.put("password", password);
                            }
                        }
                        activity.getContentResolver().update(
                                LBXProvider.ContentURI.LOGIN, values, LBXProvider.Selection.EDITION,
                                new String[]{edition});
                        return LBXBaseActivity.LBXDialog.ACCEPTED; // sign in succeeded
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 201: // New account creation
                values = new ContentValues();
                values.put("username", username);
                values.put("expiration",
                        String.valueOf(System.currentTimeMillis()/1000L+31536000L)); // expires 1 year after current
                activity.getContentResolver().update(
                        LBXProvider.ContentURI.LOGIN, values, LBXProvider.Selection.EDITION,
                        new String[]{edition});
                return LBXBaseActivity.LBXDialog.ACCOUNT_CREATED; // account created
            case 403: // Not signed in (bad username-password)
                // In creation mode a 403 is read as a rejected username rather than refused
                // access.
                if (newAccount)
                    return LBXBaseActivity.LBXDialog.INVALID_USERNAME; // invalid email address
                return LBXBaseActivity.LBXDialog.REFUSED; // no user access
            case 400: // Not signed in (no such username)
                return LBXBaseActivity.LBXDialog.USER_NOT_FOUND; // account not found
            case 406: // Account already exists
                return LBXBaseActivity.LBXDialog.USER_EXISTS;
            default:
                break;
        }
        return LBXBaseActivity.LBXDialog.REFUSED; // no user access
    }
}
