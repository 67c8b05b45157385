package com.garnenia.sbot;

public final class LBXRegexHelper {
	
	private LBXRegexHelper() {
		// Prevents instantiation
		throw new AssertionError();
	}
	
	/**
	 * For example, "Law" gives (?:law|L(?:aw|AW)). base must be non-empty, and its characters act
	 * as regex syntax.
	 */
	public static String variableCappedString(String base) {
		
		// Matches the word in lower case, with first character capitalized,
		// or entirely in upper case
		
		String lowerBase = base.toLowerCase();
		
		String firstLetter = base.substring(0, 1).toUpperCase();
		String otherLetters = base.substring(1).toLowerCase() + "|" + base.substring(1).toUpperCase();
		
		return "(?:" + lowerBase + "|" + firstLetter + "(?:" + otherLetters + "))";
		
	}
	
}
