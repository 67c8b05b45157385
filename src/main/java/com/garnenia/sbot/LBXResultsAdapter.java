/*
 * Fills search-result rows with the title, followed by the subtitle after " : " when present, and
 * up to four excerpts of the tag-stripped content, each around one match of the current regex with
 * the match in bold. setRegex must run before the first row is bound, because bindView uses the
 * compiled pattern without a null check. Title, subtitle and content column positions are looked
 * up on the first bind and reused afterwards.
 */
package com.garnenia.sbot;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LBXResultsAdapter extends CursorAdapter {
	
	private LayoutInflater mInflater;

	/**
	 * Removes everything from "<" to the next ">", so excerpts and match offsets come from text
	 * without markup.
	 */
	private static final Pattern tagRegex = Pattern.compile("<[^>]*>");
	
	private Pattern mRegexPattern;
	private String mRegexString;
	
	/**
	 * -1 means not yet looked up; setIndexes fills all three together, so testing titleIndex alone
	 * is enough.
	 */
	private int titleIndex;
	private int subtitleIndex;
	private int contentIndex;
	
	
	public LBXResultsAdapter(Context context, Cursor cursor) {
		
		super(context, cursor, 0);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		initializeIndexes();
		
	}
	
	private void initializeIndexes() {
		
		titleIndex = -1;
		subtitleIndex = -1;
		contentIndex = -1;
		
	}
	
	private void setIndexes() {
		
		if (titleIndex == -1) {
			
			Cursor cursor = getCursor();
			
			// Throws at once if the cursor lacks one of these columns.
			titleIndex = cursor.getColumnIndexOrThrow(LBXProvider.Key.TITLE);
			subtitleIndex = cursor.getColumnIndexOrThrow(LBXProvider.Key.SUBTITLE);
			contentIndex = cursor.getColumnIndexOrThrow(LBXProvider.Key.CONTENT);
			
		}
		
	}
	 
	public String getRegex() {
		
		return mRegexString;
		
	}
	
	public void setRegex(String regex) {
		
		mRegexString = regex;
		// Compiled once here and reused by every bindView; a malformed regex throws
		// PatternSyntaxException.
		mRegexPattern = Pattern.compile(regex);
		
	}
	
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		return mInflater.inflate(R.layout.searchitem, parent, false);
		
	}
	

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		setIndexes();
		
		String title = cursor.getString(titleIndex);
		String subtitle = cursor.getString(subtitleIndex);
		
		TextView titleName = (TextView)view.findViewById(R.id.title);
		
		if (subtitle == null)
			titleName.setText(title);
		else
			titleName.setText(title + " : " + subtitle);
		
		String content = tagRegex.matcher(cursor.getString(contentIndex)).replaceAll("");
		
		Matcher matcher = mRegexPattern.matcher(content);
		int i = 0;
		String[] substrings = new String[4];
		int[] starts = new int[4];
		int[] ends = new int[4];
		
		// At most four matches are kept, one per token view; the search stops after the fourth.
		while ((i < 4) && matcher.find()) {
			
			int startIndex = matcher.start();
			int endIndex = matcher.end();
			int substringStart = 0;
			int substringEnd = 0;
			
			// Start the excerpt up to 20 characters before the match
			if (startIndex > 20) {
				substringStart = startIndex - 20;
			}
			
			// Calculate end of substring
			if ((content.length() - endIndex) > 60) {
				substringEnd = endIndex + 60;
			}
			else {
				substringEnd = content.length();
			}
			
			substrings[i] = "..." + content.substring(substringStart, substringEnd);
			starts[i] = startIndex + 3 - substringStart;
			ends[i] = endIndex + 3 - substringStart;
			
			i++;
			
		}
		
		TextView tokenOne = (TextView)view.findViewById(R.id.token1);
		
		// With no match the first token shows plain text cut to 60 characters; its visibility is
		// never changed here, unlike the other three.
		if (substrings[0] != null) {
			
			tokenOne.setText(substrings[0], TextView.BufferType.SPANNABLE);
			((Spannable)tokenOne.getText()).setSpan(new StyleSpan(Typeface.BOLD), starts[0], ends[0], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		}
		
		else if (content.length() > 60) {
			
			tokenOne.setText(content.substring(0, 60));
			
		}
		
		else {
			
			tokenOne.setText(content);
			
		}
		
		TextView tokenTwo = (TextView)view.findViewById(R.id.token2);
		
		if (substrings[1] != null) {
			
			// Made visible again because a recycled row may have hidden this view for an earlier
			// result with fewer matches.
			tokenTwo.setVisibility(View.VISIBLE);
			tokenTwo.setText(substrings[1], TextView.BufferType.SPANNABLE);
			((Spannable)tokenTwo.getText()).setSpan(new StyleSpan(Typeface.BOLD), starts[1], ends[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		}
		
		else {
			
			tokenTwo.setVisibility(View.GONE);
			
		}
		
		TextView tokenThree = (TextView)view.findViewById(R.id.token3);
		
		if (substrings[2] != null) {
			
			tokenThree.setVisibility(View.VISIBLE);
			tokenThree.setText(substrings[2], TextView.BufferType.SPANNABLE);
			((Spannable)tokenThree.getText()).setSpan(new StyleSpan(Typeface.BOLD), starts[2], ends[2], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		}
		
		else {
			
			tokenThree.setVisibility(View.GONE);
			
		}
		
		TextView tokenFour = (TextView)view.findViewById(R.id.token4);
		
		if (substrings[3] != null) {
			
			tokenFour.setVisibility(View.VISIBLE);
			tokenFour.setText(substrings[3], TextView.BufferType.SPANNABLE);
			((Spannable)tokenFour.getText()).setSpan(new StyleSpan(Typeface.BOLD), starts[3], ends[3], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		}
		
		else {
			
			tokenFour.setVisibility(View.GONE);
			
		}
		
	}
	
}
