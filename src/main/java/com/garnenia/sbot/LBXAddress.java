/*
 * Parses and formats an address into some package content, made of a packagecode, an optional
 * keycode and an optional node ID. Instances come from the factory methods, from a "|"-separated
 * string (fromString, the inverse of toString) or from a content URI (fromUri, the inverse of
 * toUri). updateFromCursor can fill in missing parts after a query. getKey and getValue turn the
 * address into one column-value pair for lookups, and the queryBuilder overloads hand the address
 * to LBXQueryBuilder.
 */
package com.garnenia.sbot;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class LBXAddress {
    private static final String AUTHORITY = "com.garnenia.sbot.LBXProvider";

    private String mPackagecode;
    private String mKeycode;
    private String mNodeID;

    private LBXAddress(String packagecode, String keycode, String nodeID) {
        mPackagecode = packagecode;
        // Keycodes are lowercased with a fixed locale, so the same keycode compares equal however
        // it was typed and whatever the device locale is.
        mKeycode = (keycode == null ? null : keycode.toLowerCase(Locale.ENGLISH));
        mNodeID = nodeID;
    }

    /**
     * Expects at least three elements, in the order toString writes them; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    private LBXAddress(String[] params) {
        mPackagecode = params[0];
        mKeycode = (params[1] == null ? null : params[1].toLowerCase(Locale.ENGLISH));
        mNodeID = params[2];
    }

    public static LBXAddress fromPackage(String packagecode) {
        // Node ID "0" addresses the package as a whole; the keycode stays unset.
        return new LBXAddress(packagecode, null, "0");
    }

    public static LBXAddress fromNode(String packagecode, String nodeID) {
        return new LBXAddress(packagecode, null, nodeID);
    }

    public static LBXAddress fromKeycode(String packagecode, String keycode) {
        return new LBXAddress(packagecode, keycode, null);
    }

    public static LBXAddress fromString(String rep) {
        // The -1 limit keeps trailing empty fields, so "pkg||" still yields three parameters.
        // Empty fields stay empty strings, not null, and getKey and getValue treat them as
        // missing.
        String[] params = rep.split("\\|", -1);
        return new LBXAddress(params);
    }

    public static LBXAddress fromUri(Uri uri) {
        // getPathSegments returns decoded segments, so the "%7C" written by toUri comes back here
        // as "|".
        List<String> path = uri.getPathSegments();
        if (path.size() < 2) {
            return null;
        }
        String packagecode = path.get(0);
        // Without a limit, split drops trailing empty strings, so "abc|" gives one element and is
        // read as a keycode with no node ID.
        String[] garneNiaPath = path.get(1).split("\\|");
        switch (garneNiaPath.length) {
        case 1:
            // Package and keycode only
            String keycode = garneNiaPath[0].replaceAll("\\$", "/");
            return new LBXAddress(packagecode, keycode, null);
        case 2:
            // Package, keycode, nodeID; toUri writes "_" for a missing node ID
            return new LBXAddress(packagecode, garneNiaPath[0].replaceAll("\\$", "/"),
                    garneNiaPath[1].equals("_") ? null : garneNiaPath[1]);
        default:
            return null;
        }
    }

    public Uri toUri() {
        StringBuilder uri = new StringBuilder("content://");
        uri.append(AUTHORITY).append("/");
        uri.append(mPackagecode).append("/");
        if (mKeycode != null) {
            uri.append(mKeycode.replaceAll("/", Matcher.quoteReplacement("$")));
        }
        uri.append("%7C");
        if (mNodeID != null) {
            uri.append(mNodeID);
        } else {
            uri.append("_");
        }
        return Uri.parse(uri.toString());
    }

    /**
     * Fills only parts that are null or empty, from the cursor's current row, so the cursor must
     * already sit on a row. Parts that are already set are kept.
     */
    public void updateFromCursor(Cursor cursor) {
        if (cursor != null) {
            if (mKeycode == null || mKeycode.length() == 0) {
                mKeycode = cursor.getString(cursor.getColumnIndexOrThrow("keycode"));
            }
            if (mNodeID == null || mNodeID.length() == 0) {
                mNodeID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder strRep = new StringBuilder();
        // A null part is written as nothing between the separators. For example, packagecode "pkg"
        // with keycode "k1" and no node ID gives "pkg|k1|".
        strRep.append(mPackagecode).append("|");
        if (mKeycode != null) {
            strRep.append(mKeycode);
        }
        strRep.append("|");
        if (mNodeID != null) {
            strRep.append(mNodeID);
        }
        return strRep.toString();
    }

    public String getKey() {
        // A set node ID is preferred over the keycode. getValue uses the same test, so the two
        // always describe the same column: "_id" with the node ID, or "keycode" with the keycode.
        if (mNodeID == null || mNodeID.length() == 0) {
            return "keycode";
        } else {
            return "_id";
        }
    }

    public String getValue() {
        if (mNodeID == null || mNodeID.length() == 0) {
            return mKeycode;
        } else {
            return mNodeID;
        }
    }


    public String packagecode() {
        return mPackagecode;
    }

    /**
     * For example, with suffix "X", "lawX" becomes "law". An empty suffix, or a packagecode that
     * doesn't end with the suffix, is returned unchanged.
     */
    public String clientIndependentPackagecode() {
    	// Strip the client-specific suffix from the packagecode
    	String s = LBXApplication.getContext().getString(R.string.packagecode_suffix);
        if(s.length() > 0 && mPackagecode.endsWith(s)) {
            return mPackagecode.substring(0, mPackagecode.length() - s.length());
        }
        else {
            return mPackagecode;
        }
    	
    }

    public String keycode() {
        return mKeycode;
    }

    public String nodeID() {
        return mNodeID;
    }

    // QUERY BUILDERS:

    public LBXQueryBuilder queryBuilder() {
        return new LBXQueryBuilder(this);
    }

    public LBXQueryBuilder queryBuilder(String[] projection) {
        return new LBXQueryBuilder(this, projection);
    }

    public LBXQueryBuilder queryBuilder(String[] projection, String selection) {
        return new LBXQueryBuilder(this, projection, selection);
    }

    public LBXQueryBuilder queryBuilder(String[] projection, String selection, String sortOrder) {
        return new LBXQueryBuilder(this, projection, selection, sortOrder);
    }

    public LBXQueryBuilder queryBuilder(String[] projection, String selection, String[] selectionArgs) {
        return new LBXQueryBuilder(this, projection, selection, selectionArgs);
    }

    public static final class Package {
        public static final String INDEX = "_index";
        public static final String ANNOTATIONS = "_annotations";
        public static final String BOOKMARKS = "_bookmarks";
    }

}
