package com.garnenia.sbot;

import org.tartarus.snowball.ext.porterStemmer;

/**
 * Porter stemmer for search words; the package indexes are built with the same stems.
 */
public class Stemmer {
	private final porterStemmer mStemmer = new porterStemmer();

	public String stem(String word) {
		mStemmer.setCurrent(word);
		mStemmer.stem();
		return mStemmer.getCurrent();
	}
}
