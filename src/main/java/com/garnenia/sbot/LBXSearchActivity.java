/*
 * Runs a search taken from the launching intent and fills a list from a cursor that a background
 * task grows in batches. The task splits the query into single-word stems and quoted phrases,
 * builds an LBXSearchManifest, and has it pull and merge matching ids from the database chosen by
 * the address's package code. It first publishes a header title and a highlight regex, then result
 * batches; onProgressUpdate applies both on the UI thread. isSearchCancelled, set in onDestroy,
 * stops the batch loop and makes late batches be closed instead of appended.
 */
package com.garnenia.sbot;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LBXSearchActivity extends LBXListActivity {
	
	static final String INDEX_VIEW_ID = "index";
	static final String SELF_VIEW_ID = "self";
	
	static final Integer TITLE_UPDATE = 0;
	static final Integer LIST_UPDATE = 1;

	/**
	 * The empty string is a stop word, so an empty token, such as a lone quote mark once stripped,
	 * never gets a stem.
	 */
	private static Set<String> buildStopWords(){
		Set<String> m = new HashSet<String>(57);
		m.add("");
		m.add("a");
		m.add("an");
		m.add("also");
		m.add("and");
		m.add("are");
		m.add("as");
		m.add("at");
		m.add("any");
		m.add("be");
		m.add("because");
		m.add("but");
		m.add("by");
		m.add("can");
		m.add("for");
		m.add("had");
		m.add("has");
		m.add("have");
		m.add("if");
		m.add("in");
		m.add("into");
		m.add("is");
		m.add("it");
		m.add("its");
		m.add("many");
		m.add("no");
		m.add("not");
		m.add("of");
		m.add("on");
		m.add("or");
		m.add("other");
		m.add("over");
		m.add("p");
		m.add("s");
		m.add("shall");
		m.add("so");
		m.add("than");
		m.add("that");
		m.add("the");
		m.add("them");
		m.add("they");
		m.add("this");
		m.add("to");
		m.add("what");
		m.add("when");
		m.add("with");
		m.add("which");
		return m;
	}

	static final Set<String> STOP_WORDS = buildStopWords();

	static final Pattern PATTERN_SPACES = Pattern.compile("\\s+");
	static final Pattern PATTERN_NONWORD = Pattern.compile("\\W+");
	/**
	 * Only the first character is tested, so "a1" keeps its punctuation while "1a-b" does not.
	 */
	static final Pattern PATTERN_BEGINS_WITH_NUMBER = Pattern.compile("^\\d");
	
	/**
	 * Written on the UI thread in onDestroy and read both by the background loop and by
	 * onProgressUpdate.
	 */
	private boolean isSearchCancelled  = false;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// With no address there is no query builder, so no search runs and no list is shown.
		mQueryBuilder = mAddress == null ? null : mAddress.queryBuilder();
		
		if(mQueryBuilder != null) {
			String query = mIntent.getStringExtra(SearchManager.QUERY);
			mQueryBuilder.setSearch(query);
			showListForQuery();
		}
	}
	
	@Override
	protected LBXAddress getAddress(){
		Bundle searchData = mIntent.getBundleExtra(SearchManager.APP_DATA);
		// The address arrives in the APP_DATA bundle under ADDRESS_KEY, the same key
		// onSearchRequested writes.
		return searchData == null ? null : LBXAddress.fromString(searchData.getString(ADDRESS_KEY));
	}
	
	public void setRegex(String regex){
		((LBXResultsAdapter)mListView.getAdapter()).setRegex(regex);
	}
	
	@Override
	protected Cursor setCursorForQuery(LBXQueryBuilder queryBuilder){
		// The empty cursor is returned at once; the task later appends rows to this same instance.
		LBXAppendableCursor cursor = new LBXAppendableCursor(LBXProvider.Projection.SEARCH_RESULT);
		new LBXSearchTask().execute(queryBuilder, cursor);

		return cursor;
	}

	@Override
	public boolean onSearchRequested() {
		// Without an address there is no branch to search in.
		if (mAddress == null) return false;
		Bundle appData = new Bundle();
		appData.putString(ADDRESS_KEY, mAddress.toString());
		// Passing this activity's address makes a search started from the results look in the same
		// branch.
		startSearch(null, false, appData, false);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_options_menu, menu);
		
		return true;
	}

	@Override
	public void onDestroy(){
		// Set before super.onDestroy so updates still queued close their cursors instead of
		// appending them.
		isSearchCancelled = true;
		super.onDestroy();
	}
		
	@Override
	protected void onNoListResults(){
		setLBXTitle ( getString(R.string.no_results, mAddress.getValue()) );
	}
	
	@Override
	protected int getHelpType(){
		return 3;
	}
	
	/* LBXSearchTask
	 * 
	 * The search runs apart from the display so that results can be
	 * shown in batches as they are found.
	 * 
	 * Params:
	 * 
	 * LBXQueryBuilder:  Gives the search context.  
	 * LBXAppendableCursor:  Receives the results.
	 */
	
	private class LBXSearchTask extends AsyncTask<Object, Object, Void>{
		
		/**
		 * Assigned on the background thread but only read in onProgressUpdate, after
		 * publishProgress.
		 */
		LBXAppendableCursor mResultsCursor;
		protected final String TAG = getClass().getSimpleName();
		
		@Override
		protected Void doInBackground(Object... pairs) {
			LBXQueryBuilder queryBuilder;
			
			try {
				if ( pairs[0] == null )
					throw new NullPointerException();
				else {
					queryBuilder = (LBXQueryBuilder) pairs[0];
					mResultsCursor = (LBXAppendableCursor)pairs[1];
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "Null params! No search for you!");
				return null;
			} catch(ClassCastException e) {
				Log.e(TAG, "Bad params class! No search for you!");
				return null;
			}
			
			LBXAddress address = queryBuilder.getAddress();
			// The query text is read as the builder's first selection argument.
			String query = queryBuilder.getSelectionArgs()[0];
			LBXCodeDatabase db = LBXDbManager.getManager().newestDatabaseForPackage(address.packagecode());
			LBXSearchManifest manifest = parseSearchString(query);
			manifest.setNodeGenealogy(db.genealogyForNode(queryBuilder.getAddress()));
			
			// Also positions the manifest's cursor on its first entry before any batch is read.
			int resultsCount = manifest.pullGenealogies(db);

			/* Update the display header */
			String resultsString;
			// Double quotes become single quotes so the quotes around the query in the header stay
			// paired.
			String queryTempString = query.replaceAll("\"", "'");
			// With phrases present the header shows no count here; a later title update carries
			// the number of rows actually appended.
			if(resultsCount == 0)
				resultsString = "No results for \"" + queryTempString + "\"";
			else if(manifest.phraseCount() == 0)
				resultsString = (resultsCount == 1 ? "1 result for" : resultsCount + " results for") + " \"" + queryTempString + "\"";
			else
				resultsString = "Results for " + "\"" + queryTempString + "\"";
			
			String regex = manifest.tokenRegex();
	
			publishProgress(TITLE_UPDATE, resultsString, regex);

			int i = 0;
			int batch = 10;
			// Each pass sends one batch cursor to the UI thread until the manifest reports eof or
			// the activity is destroyed.
			while(!manifest.eof() && !isSearchCancelled){
				// The first request asks for 10 rows, the second for 50, and every later one for
				// 100.
				batch = i == 0 ? 10 : i == 1 ? 50 : 100;
				Cursor nodes = db.getNodesForManifest(manifest, batch++, LBXProvider.Projection.SEARCH_RESULT);
				publishProgress(LIST_UPDATE, nodes);
				i++;
			}
			
			if(manifest.phraseCount() > 0) {
				// The count is prefixed in onProgressUpdate, once the rows sent before are appended.
				String phraseSpecificResults = " results for " + "\"" + queryTempString + "\"";
				// The null third argument tells onProgressUpdate to prefix the count and leave the
				// highlight regex unchanged.
				publishProgress(TITLE_UPDATE, phraseSpecificResults, null);
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Object ... resultsArray)
		{
			// LIST_UPDATE carries a batch cursor; TITLE_UPDATE carries a title and a regex or
			// null.
			Integer progressMessage = (Integer) resultsArray[0];
			
			// After cancellation nothing appends the batch, so it is closed here.
			if(isSearchCancelled && progressMessage.equals(LIST_UPDATE))
				((Cursor)resultsArray[1]).close();
			if(!isSearchCancelled){		
				if (progressMessage.equals(LIST_UPDATE)) {
					SQLiteCursor resultsSubcursor = (SQLiteCursor)resultsArray[1];
					// The rows are appended to the cursor the list already shows, then the adapter
					// is told to refresh.
					mResultsCursor.append(resultsSubcursor);
	
					Log.i(TAG, String.valueOf(mResultsCursor.getCount()));
	
					((LBXResultsAdapter)mListView.getAdapter()).notifyDataSetChanged();
				}
				else if (progressMessage.equals(TITLE_UPDATE)){
					String resultsString = (String) resultsArray[1];
					
					Object regexArg = resultsArray[2];
					if(regexArg == null)
						resultsString = mResultsCursor.getCount() + resultsString;
					setLBXTitle(resultsString);
					if(regexArg != null){
						String regex = (String) regexArg;
						LBXSearchActivity.this.setRegex(regex);
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
		}
	
		/**
		 * Trace for Tax "Due Process" or fees: the terms are tax, "due, process", or, fees; tax
		 * and fees become single stems, "due process" becomes one phrase with its own stem set and
		 * regex, and "or" turns on OR search.
		 */
		private LBXSearchManifest parseSearchString(String search) { 
			/* First step, lower case */
			search = search.toLowerCase(Locale.US);
			
			/* Second step, split spaces */
			String terms[] = TextUtils.split(search, PATTERN_SPACES);
			
			Stemmer stemmer = new Stemmer();
			
			StringBuilder phraseBuilder = new StringBuilder();
			StringBuilder regexBuilder = new StringBuilder();
			Set<String> wordStems = null;
			
			// The manifest constructor rejects a size below 1, so at least one term is needed.
			LBXSearchManifest manifest = new LBXSearchManifest(terms.length);
							
			boolean isPhraseSearch = false;
			boolean isPhraseStart = false;
			boolean isPhraseEnd = false;
			
			for(String word:terms) {
				/* Strip punctuation from terms that begin with a number */
				Matcher m = PATTERN_BEGINS_WITH_NUMBER.matcher(word);
				// Only a term whose first character is a digit loses its non-word characters, so
				// "12-3.4" becomes "1234". A closing quote on such a term is kept for the phrase
				// check.
				if(m.find())
					word = PATTERN_NONWORD.matcher(word).replaceAll("") + (word.endsWith("\"") ? "\"" : "");
				
				// The end-quote check below runs on the stripped word, so "\"due\"" is a one-word
				// phrase.
				if(word.startsWith("\""))
				{
					isPhraseStart = true;
					isPhraseSearch = true;
					word = word.substring(1);
				}
				
				// A closing quote outside a phrase is simply dropped and the word treated as a
				// single term.
				if(word.endsWith("\"")){
					if(isPhraseSearch) isPhraseEnd = true;
					word = word.substring(0, word.length()-1);
				}
				
				/* TODO: Explicit OR system
				 * Currently withsticking with just interpreting a single OR as
				 * "the other search terms are optional" */
				if(word.equals("or") && !isPhraseSearch){ 
					// Since "or" is also a stop word, it sets the flag but adds no stem; inside a
					// phrase it is just part of the phrase.
					manifest.setOrSearch();
				}
					
					
				/* Strip stop words */
				String wordStem = STOP_WORDS.contains(word) ? null : stemmer.stem(word);
				
				// Stop words in a phrase stay in its text and regex but get no entry in its stem
				// set.
				if(isPhraseSearch){
					if(isPhraseStart){
						/* First word in the phrase, start adding */
						wordStems = new HashSet<String>();
						isPhraseStart = false;
					}
					else{
						/* Second+ word in a phrase */
						phraseBuilder.append(" ");
						regexBuilder.append("\\W+"); //Match the separator between words
					}
					
					phraseBuilder.append(word);
					if(wordStem != null)
						wordStems.add(wordStem);
					// The regex is built from the word as typed, not from its stem.
					regexBuilder.append(LBXRegexHelper.variableCappedString(word));
					
					if(isPhraseEnd){
						manifest.addPhrase(phraseBuilder.toString(), wordStems);
						manifest.addPhraseForRegex(regexBuilder.toString());
						
						// Cleared so the next quoted phrase starts with empty buffers.
						phraseBuilder.delete(0, phraseBuilder.length());
						regexBuilder.delete(0, regexBuilder.length());
						
						isPhraseEnd = false;
						isPhraseSearch = false;
					}
				}
				else{
					// Stop words outside a phrase are dropped entirely.
					if(wordStem ==  null) continue;
					
					manifest.addStem(wordStem);
					//TODO: However I handle stemming for phrases, do with regular words
					manifest.addStemForRegex(wordStem);
				}
			}
			
			// Must follow all additions: it drops the empty default item and, unless OR was seen,
			// merges every item into one.
			manifest.finalize();
			
			Log.i(TAG, "Parsed a manifest of " + manifest.stemCount() + " stems and " + manifest.phraseCount() + " phrases.");
			return manifest;
		}
	}
}
