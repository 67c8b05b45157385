package com.garnenia.sbot;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class LBXSearchManifest {
	
	private class LBXQueryManifestItem{
		Set<String> mStems;
		final Set<String> mPhrases;
		ArrayList<byte[]> mGenealogyBlobs;
		public long[] mItemGenealogies;
		
		/**
		 * stems must not be null. phrases is null only for the plain-stem item.
		 */
		LBXQueryManifestItem(Set<String> stems, Set<String> phrases) {
			mStems = stems;
			mPhrases = phrases;
			mGenealogyBlobs = new ArrayList<byte[]>();
			
			for(String s:mStems){
				Log.i(TAG, s);
			}
		}
		
		public Set<String> getStems() { return mStems; }
		public Set<String> getPhrases() { return mPhrases; }
		
		public void addStem(String value){ mStems.add(value); }

		public void addGenealogies(byte[] blob) {
			mGenealogyBlobs.add(blob);
		}
		
		private int mergeGenealogies(){
			if(isOrSearch)
				Log.i(TAG, "Or search");

			// Only the plain-stem item of an OR search is merged as a union. Phrase items and the
			// compacted non-OR item are intersected.
			int requiredItemMatch = (isOrSearch && mPhrases == null) ? 2 : 1;

			/* Create a DataInputStream for each non-null genealogy blob */
			int bytesArrayCount = mGenealogyBlobs.size();

			int genealogyCount = 0;

			DataInputStream[] blobStreams =new DataInputStream[bytesArrayCount];
			int i = 0;
			for(byte[] blob:mGenealogyBlobs) {
				// Null blobs are skipped, so any null streams sit at the end of blobStreams.
				if(blob == null) continue;
				
				// Each genealogy is an 8-byte long, so a 24-byte blob adds 3.
				genealogyCount += blob.length / 8;
				blobStreams[i++] = new DataInputStream( new ByteArrayInputStream(blob) );
			}
			
			/* This is a long[] containing merged genealogies */
			mItemGenealogies = new long[genealogyCount];
			i = 0;
			
			if(mGenealogyBlobs.size() == 1){
				Log.i(TAG, "single-term search");
				try {
					DataInputStream stream = blobStreams[0];
					while(i < genealogyCount && stream.available() != 0){
						long nextGenId = stream.readLong();
						// Only ids inside the node are kept. With a shift of 3 and node 5, ids 40
						// through 47 pass.
						if (nextGenId >> mShiftDistance == mNodeGenealogy)
							mItemGenealogies[i++] = nextGenId;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return i;
			}
			else if (requiredItemMatch == 1){ 
				Log.i(TAG, "Intersection operation");
				/* INTERSECTION (AND): the streams are read in turn, so we have to
				 * know where we are in any given stream at any given time.
				 */
				int readStream = 0;
				int matchItemCount = 0;
				
				try {
					
					// A candidate sits in mItemGenealogies[i]. An id that is smaller, or outside
					// the node, is read past on the same stream. An equal id (ignoring the low
					// bit) counts a match, and a larger id becomes the new candidate. Once
					// bytesArrayCount - 1 other streams agree, the candidate is committed. With
					// three streams reading 40, then 40, then 41, two matches are counted and 40
					// is committed.
					while(i < genealogyCount){
						DataInputStream stream = blobStreams[readStream];
						
						// A null or exhausted stream ends the intersection, and ids committed so
						// far are kept.
						if(stream == null || stream.available() == 0)
							break;
						
						long next = blobStreams[readStream].readLong();
						
						if((next >> mShiftDistance) == mNodeGenealogy){ //Genealogies of other nodes are skipped.
							long existing = mItemGenealogies[i];
							if((next >> 1) < (existing >> 1))
								/* This shouldn't save this instance, as it's gone past it.
								 * Keep reading from it until a new item is read. */
								continue;
							else if(next >> 1 == existing >> 1){
								/* Keep matching. */
								matchItemCount++;
								if((existing & 1L) == 1L && (next & 1L) == 0L){
									/* Replace in inner position */
									mItemGenealogies[i] = next; 
								}
								if(matchItemCount == bytesArrayCount - 1){
									/* This is the index to write to next operation, and keep here for
									 * the next read. */
									i++;
									matchItemCount = 0;
								}
							}
							else {
								mItemGenealogies[i] = next;
								matchItemCount = 0;
							}
							
							if(readStream == bytesArrayCount - 1){
								readStream = 0; //Loop over
								continue;
							}
								
							
							readStream++;
						}
					}
				} catch(IOException e){
					e.printStackTrace();
				}
				
				return i;
			}
			else {
				Log.i(TAG, "Union operation");
				
				/* Read the first genealogy for this node from each blob.
				 * readCount counts every read attempt, including the one that finds a stream empty. */
				Log.i(TAG, "maxGenealogies count is " + genealogyCount);
				// -1 marks a stream with nothing left for this node.
				long[] nextGenealogies = new long[bytesArrayCount];
				int readCount = 0;
				try {
					for(int j = 0; j < bytesArrayCount; j++){
						do{
							readCount++;
							if(blobStreams[j] == null || blobStreams[j].available() == 0){
								nextGenealogies[j] = -1;
								break;
							}
							else
								nextGenealogies[j] = blobStreams[j].readLong();
						}
						while(nextGenealogies[j] >> mShiftDistance != mNodeGenealogy);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return i;
				}
				
				try {
					// Every readLong and every final empty check counts once, so the loop stops
					// after genealogyCount + bytesArrayCount attempts. Two blobs of three ids each
					// stop at 8.
					while(readCount < bytesArrayCount + genealogyCount){
						// The smallest pending id is taken. Of two ids differing only in the low
						// bit, the smaller one (low bit 0) is stored and the other is dropped as a
						// duplicate.
						int minIndex = -1;
						for(int k = 0; k < bytesArrayCount; k++){
							if(nextGenealogies[k] == -1) continue;
							
							if(minIndex == -1 || nextGenealogies[k] < nextGenealogies[minIndex])
								minIndex = k;
						}

						/* DUPLICATE CHECK */
						if(i == 0 || (nextGenealogies[minIndex] >> 1 != mItemGenealogies[i - 1] >> 1)){
							/* Store the minimum genealogy in the array.  The index it was in is useful,
							 * but only for runtime data. */
							mItemGenealogies[i++] = nextGenealogies[minIndex];
						}
						/* Reinitialize the genealogy at minIndex. */
						do {
							/* TODO:  Do we HAVE to check both conditions?  May not be enough. */
							readCount++;
							if(blobStreams[minIndex] == null || blobStreams[minIndex].available() == 0){
								nextGenealogies[minIndex] = -1;
								break;
							}
							else
								nextGenealogies[minIndex] = blobStreams[minIndex].readLong();
							
						}
						while(nextGenealogies[minIndex] >> mShiftDistance != mNodeGenealogy);
					}
				} catch (IOException e) { e.printStackTrace(); }

				return i;
			}
		}
	}

	public static final int FLAG_INTERSECTION = 1;
	public static final int FLAG_UNION = 2;
	
	private ArrayList<LBXQueryManifestItem> mItems;
	private ArrayList<String> mStemsForRegex;
	private ArrayList<String> mPhrasesForRegex;
	
	private ArrayList<Set<String>> mPhraseMap;
	private long[] mGenealogies;
	private int[] mItemMap;
	
	private HashMap<String, byte[]> mGenealogyMap;

	private int mSize;
	private int mCursor;
	private int mCursorRound;
	private int mShiftDistance;

	private long mNodeGenealogy;
	
	protected final String TAG = getClass().getSimpleName();
	
	private boolean isOrSearch = false;
	private boolean mEof = false;
	
	
	/**
	 * Item 0 is reserved for plain stems and starts with an empty set. finalize removes it if no
	 * plain stem is added.
	 */
	LBXSearchManifest(int maxCount){
		if(maxCount < 1)
			throw new IllegalArgumentException("LBXQueryManifest must have a size of at least 1");
		mItems = new ArrayList<LBXQueryManifestItem>(maxCount);
		mStemsForRegex = new ArrayList<String>(maxCount);
		mPhrasesForRegex = new ArrayList<String>(maxCount);
		mGenealogyMap = new HashMap<String, byte[]>(maxCount);
		
		/* Create the empty element for simple, non-phrase searches. */
		Set<String> stems;
		stems = new HashSet<String>();
		
		mItems.add(new LBXQueryManifestItem(stems, null));
	}
	
	public boolean eof(){ return mEof; }
	/**
	 * Returns 0 once the results are exhausted.
	 */
	public long getGenealogy() {
		if(mEof) return 0;
		return mGenealogies[mCursor];
	}
	
	/**
	 * Index into getPhraseMap of the item the current id came from. Returns 0 when there is only
	 * one item.
	 */
	public int getItemMap(){
		if(mEof || mItemMap == null) return 0;
		return mItemMap[mCursor];
	}
	
	/**
	 * Two passes over the first mSize entries: round 0 visits ids whose low bit is 0, round 1
	 * those whose low bit is 1, then eof is set. For [40, 43, 44, 47] the order is 40, 44, 43, 47.
	 * With mSize 0, eof is set on the first call.
	 */
	public void advanceCursor(){
		if(mEof) return;
		
		do {
			mCursor++; //Advance the cursor
			
			if(mCursor == mSize && mCursorRound == 0){ //Went as high as it could, now loop over
				mCursor = 0;
				mCursorRound = 1;
			}
			
			if(mCursor == mSize && mCursorRound == 1){ //It's the second loop around, there's no there there
				mEof = true;
				return;
			}
		}
		while((mGenealogies[mCursor] & 1) != mCursorRound); //If it doesn't match the condition, advance it again.
		
		return;
	}
	
	public ArrayList<Set<String>> getPhraseMap(){return mPhraseMap;}
	
	/**
	 * Builds \b(?:a|b|...)\b from the stem patterns and then the phrase patterns. With neither,
	 * the group is empty.
	 */
	public String tokenRegex(){
		StringBuilder regexBuilder = new StringBuilder();
		regexBuilder.append("\\b(?:");
		boolean first = true;
		
		/* First round builds simple regexes from individual terms.
		 * Second round uses the phrases */
		for(String s : mStemsForRegex){
			if(first) {
				first = false;;
				/* Do nothing. */
			}
			else
				regexBuilder.append("|");
			
			regexBuilder.append(s);
		}
		
		for(String s : mPhrasesForRegex){
			if(first) {
				first = false;;
				/* Do nothing. */
			}
			else
				regexBuilder.append("|");
			
			regexBuilder.append(s);
		}
		
		regexBuilder.append(")\\b");
		
		Log.i(TAG, "Returning pattern " + regexBuilder.toString());
		
		return regexBuilder.toString();
	}
	
	public int phraseCount(){ return mPhrasesForRegex.size(); }
	public int stemCount(){ return mStemsForRegex.size(); }
	
	public void setOrSearch(){ isOrSearch = true; }
	/**
	 * Finds the lowest set bit k among bits 0 to 62, then keeps genealogy >> (k+1) with a shift of
	 * k+1. For 44 (binary 101100), k is 2: the shift is 3 and the node is 5, so descendant ids are
	 * those whose value >> 3 equals 5, that is 40 to 47. If no such bit is set, both fields keep
	 * their values.
	 */
	public void setNodeGenealogy(long genealogy){
		long gen = 1;
		/* In alignment with a right-shift, start at 1 and not 0 */
		for(int i = 1; i < 64; i++){
			if((genealogy & gen) == gen) {
				mNodeGenealogy = genealogy >> i;
				mShiftDistance = i;
				return;
			}
			
			gen = gen << 1;
		}
	}
	
	public void addStem(String value){
		// Values stay null until pullGenealogies replaces the map with the lookup result, so a
		// repeated stem is looked up once.
		mGenealogyMap.put(value, null);
		mItems.get(0).addStem(value);
	}
	
	/* Add a phrase made up of a number of word-stems
	 */
	public void addPhrase(String phrase, Set<String> stems){
		for(String s:stems){
			mGenealogyMap.put(s, null);
		}
		LBXQueryManifestItem newItem = new LBXQueryManifestItem(stems, new HashSet<String>(1));
		newItem.mPhrases.add(phrase);
		
		mItems.add(newItem);
	}
	
	public void addPhraseForRegex(String phrase){ mPhrasesForRegex.add(phrase); }
	public void addStemForRegex(String stem){
		String regex;
		
		/* A trailing "i" is dropped from the stem before building the pattern. */
		if(stem.endsWith("i"))
			regex = LBXRegexHelper.variableCappedString(stem.substring(0,  stem.length() - 1)) + "\\w*";
		else
			regex = LBXRegexHelper.variableCappedString(stem) + "\\w*";
		
		mStemsForRegex.add(regex);
	}
	
	@Override
	public void finalize(){
		// Drops the plain-stem item when only phrases were given.
		if(mItems.get(0).getStems().size() == 0) mItems.remove(0);
		
		/* Merge all the items into one unless this is an OR search. */
		if(!isOrSearch) compactItems();
		
		mPhraseMap = new ArrayList<Set<String>>(mItems.size());
		for(LBXQueryManifestItem i:mItems){
			mPhraseMap.add(i.mPhrases);
		}
	}
	
	public int pullGenealogies(LBXCodeDatabase db){
		// With one item, a null lookup result leaves mSize 0 and the cursor starts at eof.
		mGenealogyMap = db.genealogiesForWords(mGenealogyMap.keySet());
		
		mSize = 0;
		
		/* Nothing to merge if the lookup failed */
		if(mGenealogyMap != null){
			for(LBXQueryManifestItem item:mItems){
				Log.i(TAG, "Going to add genealogies: " + item.getStems().size());
				for(String s: item.getStems()){
					Log.i(TAG, "Adding genealogies for " + s);
					item.addGenealogies(mGenealogyMap.get(s));
				}
				
				/* Merge the item's genealogies and count the results. */
				int itemSize = item.mergeGenealogies();
				// Trimmed to the merged ids, so uniteGenealogies reads no unused slots.
				item.mItemGenealogies = Arrays.copyOf(item.mItemGenealogies, itemSize);
				mSize += itemSize;
			}
		}
		
		if(mItems.size() > 1){
			/* Flatten all the genealogies into one array for reading. */
			uniteGenealogies();
		}
		else{
			// The array holds the mSize merged entries.
			mGenealogies = mItems.get(0 ).mItemGenealogies;
			mItemMap = null;
		}
		
		mCursorRound = 0;
		// Starting at -1 lets advanceCursor land on the first entry of round 0, or set eof.
		mCursor = -1;
		advanceCursor();
			
		return mSize;
	}
	
	/**
	 * Folds every item's stems and phrases into one item, so a non-OR search intersects all words,
	 * phrase words included.
	 */
	private void compactItems() {
		Set<String> compactStems = new HashSet<String>();
		Set<String> compactPhrases = new HashSet<String>();
		
		for(LBXQueryManifestItem item: mItems){
			Set<String> stems = item.getStems();
			if(stems != null) compactStems.addAll(stems);
			Set<String> phrases = item.getPhrases();
			if(phrases != null) compactPhrases.addAll(phrases);
		}
		
		LBXQueryManifestItem item = new LBXQueryManifestItem(compactStems, compactPhrases);
		mItems.clear();
		mItems.add(item);
	}
	
	/**
	 * Merges the items' arrays like the union above. mItemMap records which item each kept id came
	 * from, and that index selects the phrase set in getPhraseMap.
	 */
	private void uniteGenealogies(){
		Log.i(TAG, "Uniting genealogies");
		mSize = 0;
		ArrayList<long[]> itemGenealogiesList = new ArrayList<long[]>(mItems.size());
		int itemGenealogiesCount = mItems.size();
		long[] nextGenealogies = new long[itemGenealogiesCount];
		int[] nextIndices = new int[mItems.size()];
		
		int maxGenealogies = 0;

		int i = 0;
		
		for(i = 0; i < itemGenealogiesCount; i++)
		{
			itemGenealogiesList.add(i, mItems.get(i).mItemGenealogies);
			if(itemGenealogiesList.get(i) != null) maxGenealogies += itemGenealogiesList.get(i).length;
			
			if(itemGenealogiesList.get(i) == null || nextIndices[i] >= itemGenealogiesList.get(i).length)
				nextGenealogies[i] = -1;
			else
				nextGenealogies[i] = itemGenealogiesList.get(i)[nextIndices[i]++];
		}
		
		Log.i(TAG, "genealogiesCount is " + maxGenealogies);
		
		mGenealogies = new long[maxGenealogies];
		mItemMap = new int[maxGenealogies];
		
		/* i continues from itemGenealogiesCount, so this runs once per genealogy. */
		for(; i < maxGenealogies + itemGenealogiesCount; i++){
			int minIndex = -1;
			for(int k = 0; k < itemGenealogiesCount; k++){
				if(nextGenealogies[k] == -1) continue;
				
				if(minIndex == -1 || nextGenealogies[k] < nextGenealogies[minIndex])
					minIndex = k;
			}

			if(mSize == 0 || (nextGenealogies[minIndex] >> 1 != mGenealogies[mSize - 1] >> 1)){
				mGenealogies[mSize] = nextGenealogies[minIndex];
				mItemMap[mSize] = minIndex;
				mSize++;
			}
			
			if(itemGenealogiesList.get(minIndex) == null || nextIndices[minIndex] >= itemGenealogiesList.get(minIndex).length){
				nextGenealogies[minIndex] = -1;
				
			}
			else
				nextGenealogies[minIndex] = itemGenealogiesList.get(minIndex)[nextIndices[minIndex]++];
		}
	}
}
