package com.garnenia.sbot;

import java.util.regex.Pattern;

public final class LBXRegexHelper {
	
	private LBXRegexHelper() {
		// Prevents instantiation
		throw new AssertionError();
	}
	
	/**
	 * For example, "Law" gives (?:law|L(?:aw|AW)), with each part quoted. base must be non-empty,
	 * and its characters are matched literally.
	 */
	public static String variableCappedString(String base) {
		
		// Matches the word in lower case, with first character capitalized,
		// or entirely in upper case
		
		String lowerBase = base.toLowerCase();
		
		String firstLetter = base.substring(0, 1).toUpperCase();
		String otherLetters = Pattern.quote(base.substring(1).toLowerCase()) + "|" + Pattern.quote(base.substring(1).toUpperCase());
		
		return "(?:" + Pattern.quote(lowerBase) + "|" + Pattern.quote(firstLetter) + "(?:" + otherLetters + "))";
		
	}
	
}
