/*
 * Collects the five arguments of a provider query (URI, projection, selection, selection arguments
 * and sort order) so a caller builds them once and reads them back in the order LBXProvider.query
 * takes them. Constructors and chained setters overwrite fields one by one, and setters that
 * change selection without arguments leave earlier arguments in place.
 */
package com.garnenia.sbot;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

// Reduces repetition of query/URI code

public class LBXQueryBuilder {
	
	private LBXAddress mAddress;
	private String[] mProjection;
	private String mSelection;
	private ArrayList<String> mArguments;
	
	/**
	 * Projection stays null here and must be set before use, because LBXProvider.query calls
	 * equals on it.
	 */
	public LBXQueryBuilder(LBXAddress address) {
		
		this.setAddress(address);
		this.setSelection(null);
		mArguments = null;
		
	}
	
	// No selection (self default)
	public LBXQueryBuilder(LBXAddress address, String[] projection) {
		
		this.setAddress(address);
		this.setProjection(projection);
		this.setSelection(null);
		mArguments = null;
		
	}

	// No selection arguments
	public LBXQueryBuilder(LBXAddress address, String[] projection,
						   String selection) {
		
		this.setAddress(address);
		this.setProjection(projection);
		this.setSelection(selection);
		mArguments = null;
		
	}
	
	// One selection argument
	public LBXQueryBuilder(LBXAddress address, String[] projection,
						   String selection, String argument) {
		
		this.setAddress(address);
		this.setProjection(projection);
		this.setSelection(selection);
		this.setArgument(argument);
		
	}
	
	// Multiple selection arguments
	public LBXQueryBuilder(LBXAddress address, String[] projection,
						   String selection, String[] arguments) {
		
		this.setAddress(address);
		this.setProjection(projection);
		this.setSelection(selection);
		this.setArgument(arguments);
		
	}
	
	
	// Minimal modifier methods for single-round-trip construction
	public LBXQueryBuilder setSelection(String selection, String argument) {
		
		this.setSelection(selection);
		this.setArgument(argument);
		
		return this;
		
	}
	
	public LBXQueryBuilder setSelection(String selection, String[] arguments) {
		
		this.setSelection(selection);
		this.setArgument(arguments);
		
		return this;
		
	}
	
	
	// Modifier methods matching previous constructors, to enable rebuilding
	
	// Defaults to SELF
	public LBXQueryBuilder setQuery(String[] projection) {
		
		// Stores SELF explicitly while the constructors store null; the provider's node branch
		// treats both alike.
		return this.setQuery(projection, LBXProvider.Selection.SELF);
		
	}
	
	public LBXQueryBuilder setQuery(String[] projection, String selection) {
		
		this.setProjection(projection);
		this.setSelection(selection);
		
		return this;
		
	}
	
	public LBXQueryBuilder setQuery(String[] projection, String selection,
									String argument) {
		
		this.setProjection(projection);
		this.setSelection(selection);
		this.setArgument(argument);
		
		return this;
		
	}
	
	public LBXQueryBuilder setQuery(String[] projection, String selection,
									String[] arguments) {
		
		this.setProjection(projection);
		this.setSelection(selection);
		this.setArgument(arguments);
		
		return this;
		
	}
	
	/**
	 * The whole search text becomes a single argument; the address is left as it was.
	 */
	public LBXQueryBuilder setSearch(String arguments) {
		
		this.setProjection(LBXProvider.Projection.SEARCH_RESULT);
		this.setSelection(LBXProvider.Selection.SEARCH_RESULTS);
		this.setArgument(arguments);
		
		return this;
		
	}
	
	
	// Set one selection argument
	public LBXQueryBuilder setArgument(String argument) {
		
		// Can't use Arrays.ArrayList, because that does not support add() calls
		mArguments = new ArrayList<String>();
		mArguments.add(argument);
		
		return this;
		
	}
	
	// Create selection arguments for multiple arguments
	// (Be sure argument array is in exact order)
	public LBXQueryBuilder setArgument(String[] arguments) {
		
		// The new list copies the array, so later edits to the caller's array do not reach the
		// builder; a null array throws NullPointerException.
		mArguments = new ArrayList<String>(Arrays.asList(arguments));
		
		return this;
		
	}

	
	public LBXAddress getAddress() {
		
		return mAddress;
		
	}
	
	private void setAddress(LBXAddress address) {
		
		// A null address is replaced by the one fromKeycode builds from these two strings, so
		// getUri never dereferences null.
		mAddress = (address != null) ? address : LBXAddress.fromKeycode("_index", "index");
		
	}
	
	
	public String[] getProjection() {
		
		return mProjection;
		
	}
	
	public LBXQueryBuilder setProjection(String[] projection) {
		
		mProjection = projection;
		
		return this;
		
	}
	
	
	public String getSelection() {
		
		return mSelection;
		
	}
	
	public LBXQueryBuilder setSelection(String selection) {
		
		mSelection = selection;
		
		return this;
		
	}
	
	
	public String[] getSelectionArgs() {
		
		// An unset list and an empty one both yield null, not an empty array.
		if (mArguments == null || mArguments.size() == 0)
			return null;
		
		else {
			
			// A fresh array on each call, so callers may change it without touching the stored
			// list.
			String[] returnArray = new String[mArguments.size()];
			
			for (int i = 0; i < returnArray.length; i++) {
				returnArray[i] = mArguments.get(i);
			}
			
			return returnArray;
			
		}
		
	}
	

	public Uri getUri() {
		return mAddress.toUri();
	}
	
	public String getSortOrder() {
		// LBXProvider.query never reads sortOrder, so null loses nothing.
		return null;
	}
	
	
}
