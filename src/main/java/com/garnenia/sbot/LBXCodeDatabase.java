/*
 * Answers the code tree's queries against a SQLite database of nodes: single nodes, neighbouring
 * leaves, children, ancestors, descendants to a chosen depth and nodes matching a search manifest,
 * plus bookmark and expansion writes. Each method turns an address into SQL text and bound
 * arguments, finding the root by its KEYCODE and other keys through a subquery on NODES. It then
 * hands them to the inherited query, unionQuery or update. Projection names go through the static
 * column map returned by getColumnMap. Bounded depths follow the PARENT column, while unbounded
 * ones use the ANCESTRIES table of ancestor-descendant pairs.
 */
package com.garnenia.sbot;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LBXCodeDatabase extends LBXDatabase {
    private static final String TAG = "LBXCodeDatabase";
    
    /**
     * Clears the lowest bit of a genealogy, which getNodesForManifest reads as a flag; for example
     * 13 (binary 1101) becomes 12.
     */
    public static final long MASK_RIGHT_BIT = ~(long)1;
    
    /**
     * Column names used in the SQL built below; WORD and GENEALOGIES are read from SEARCHINDEX,
     * ANCESTOR and DESCENDANT from ANCESTRIES, CONTENT and COMMENTS from FULLTEXT, and MAX_ID and
     * MIN_ID are projection keys for aggregates.
     */
    private static final class Key {
        public static final String WORD                    = "WORD";
        public static final String GENEALOGY               = "GENEALOGY";
        public static final String GENEALOGIES             = "GENEALOGIES";

        public static final String ANCESTOR                = "ANCESTOR";
        public static final String DESCENDANT              = "DESCENDANT";

        public static final String KEYCODE                 = "KEYCODE";
        public static final String PACKAGE                 = "PACKAGE";
        public static final String VERSION                 = "VERSION";
        public static final String TITLE                   = "TITLE";
        public static final String SUBTITLE                = "SUBTITLE";
        public static final String TYPE                    = "TYPE";
        public static final String OWNER                   = "OWNER";
        public static final String PARENT                  = "PARENT";
        public static final String EXPANSION               = "EXPANSION";
        public static final String IS_BOOKMARKED           = "IS_BOOKMARKED";
        
        public static final String CONTENT                 = "CONTENT";
        public static final String COMMENTS                = "COMMENTS";
        
        public static final String MAX_ID = "max_id";
        public static final String MIN_ID = "min_id";
    }
    
    /**
     * Stub projections that differ only in their last name, which picks how the is_expanded column
     * is computed in the column map.
     */
    private static final class Projection {
        public static final String[] STUB_IS_EXPANDED_NO = {
        	"_id",
        	"title", 
        	"subtitle",
        	"type",
        	"is_expanded_false" };
        public static final String[] STUB_IS_EXPANDED_YES = {
        	"_id",
        	"title", 
        	"subtitle",
        	"type",
        	"is_expanded_true" };
        public static final String[] STUB_EXPAND_ALL_BRANCHES = {
        	"_id",
        	"title", 
        	"subtitle",
        	"type",
        	"expand_all_branches" };
    }
    
    /**
     * Maps each projection name to the SQL expression selected for it, aliased to a lower-case
     * name. The three is_expanded variants all yield a column called is_expanded: either the
     * constant 0, or 0 for codeLeaf rows and 1 for any other type. Upper-case keys map to
     * themselves, and max_id and min_id become aggregates still aliased as _id.
     */
    private static final HashMap<String, String> mColumnMap = buildColumnMap();
    private static HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        
        map.put("_id",                      Table.NODES + "._id AS _id");
        map.put("title",                    Key.TITLE + " AS title");
        map.put("subtitle",                 Key.SUBTITLE + " AS subtitle");
        map.put("type",                     Key.TYPE + " AS type");
        map.put("expansion",                Key.EXPANSION + " AS expansion");
        map.put("content",                  Table.FULLTEXT + "." + Key.CONTENT + " AS content");
        map.put("comments",                 Table.FULLTEXT + "." + Key.COMMENTS + " AS comments");
        map.put("is_bookmarked",            Key.IS_BOOKMARKED + " AS is_bookmarked");
        map.put("is_expanded",              "0 AS is_expanded");
        map.put("is_expanded_false",        "0 AS is_expanded");
        map.put("is_expanded_true",         "(CASE WHEN " + Key.TYPE + " = 'codeLeaf' THEN 0 ELSE 1 END)" + " AS is_expanded");
        map.put("expand_all_branches",      "(CASE WHEN " + Key.TYPE + " = 'codeLeaf' THEN 0 ELSE 1 END)" + " AS is_expanded");
        map.put("keycode",                  Key.KEYCODE + " AS keycode");
        map.put("owner",                    Key.OWNER + " AS owner");
        map.put("package",                  Key.PACKAGE + " AS package");
        map.put("version",                  Key.VERSION + " AS version");
        
        map.put(Key.DESCENDANT,             Key.DESCENDANT);
        map.put(Key.ANCESTOR,               Key.ANCESTOR);
        
        map.put(Key.PARENT,                 Key.PARENT);
        map.put(Key.GENEALOGY,              Key.GENEALOGY);
        map.put(Key.GENEALOGIES,            Key.GENEALOGIES);
        map.put(Key.WORD,                   Key.WORD);

        map.put(Key.MAX_ID,                 "max(_id) AS _id");
        map.put(Key.MIN_ID,                 "min(_id) AS _id");
        
        return map;
    }
    
    public LBXCodeDatabase(String databaseName) {
    	super(databaseName);
    }
    
    @Override
    protected Map<String, String> getColumnMap() {
        return mColumnMap;
    }
    
    /**
     * Table names; FULLTEXT rows point back to NODES through their NODE column, as the joins below
     * show.
     */
    private static final class Table {
        public static final String FULLTEXT         = "FULLTEXT";
        public static final String SEARCHINDEX      = "SEARCHINDEX";
        public static final String NODES            = "NODES";
        public static final String ANCESTRIES       = "ANCESTRIES";
    }

    // Used to get a single node
    public Cursor getNode(LBXAddress address, String[] projection) {
    	String[] selection = selectionForAddress(address);
    	// FULLTEXT is joined only when content or comments is requested; the left outer join keeps
    	// nodes that have no FULLTEXT row, with those columns null.
    	String table = !Arrays.asList(projection).contains("content") && !Arrays.asList(projection).contains("comments") ?
    			Table.NODES :
    			Table.NODES + " LEFT OUTER JOIN "
        		+ Table.FULLTEXT
        		+ " ON " + Table.NODES + "._id"
        		+ " = " + Table.FULLTEXT + ".NODE";
    	return query(selection[0], new String[]{selection[1]}, table, projection);
    }
    
    /**
     * Finds the nearest codeLeaf whose _id is smaller than the addressed node's. A projection of
     * just _id swaps in the max_id aggregate over all earlier leaves; any other projection selects
     * the full row whose _id equals that maximum. Leaves at _id 3, 7 and 10 with an address of _id
     * 9 give 7. With no earlier leaf, the aggregate form returns one row with a null _id and the
     * row form returns none.
     */
    public Cursor getPreviousLeafForNode(LBXAddress address, String[] projection) {
		String selection;
		if ((projection.length == 1) && (projection[0] == "_id")) {
			projection = new String[]{Key.MAX_ID};
			selection = address.getKey() == "_id" ? 
					"_id < ? AND " + Key.TYPE + " = ?" :
					"_id < " + "(SELECT "
					+ "_id FROM " + Table.NODES + " WHERE "
					+ address.getKey() + " = ?) AND " + Key.TYPE + " = ?";
		} else {
			selection = address.getKey() == "_id" ? 
					"_id = " + "(SELECT " 
					+ "max(_id) FROM " 
					+ Table.NODES + " WHERE " 
					+ "_id < ? AND " 
					+ Key.TYPE + " = ?)" :
					"_id = " + "(SELECT " 
					+ "max(_id) FROM " 
					+ Table.NODES + " WHERE " 
					+ "_id < " + "(SELECT "
					+ "_id FROM " + Table.NODES + " WHERE "
					+ address.getKey() + " = ?) AND "
					+ Key.TYPE + " = ?)";
		}
		return query(
				selection, 
				new String[]{address.getValue(), "codeLeaf"},
				Table.NODES,
				projection);
	}

	/**
	 * Mirror of getPreviousLeafForNode using min over larger ids: leaves at 3, 7 and 10 with an
	 * address of _id 9 give 10.
	 */
	public Cursor getNextLeafForNode(LBXAddress address, String[] projection) {
		String selection;
		if ((projection.length == 1) && (projection[0] == "_id")) {
			projection = new String[]{Key.MIN_ID};
			selection = address.getKey() == "_id" ? 
					"_id > ? AND " + Key.TYPE + " = ?" :
						"_id > " + "(SELECT "
						+ "_id FROM " + Table.NODES + " WHERE "
						+ address.getKey() + " = ?) AND " + Key.TYPE + " = ?";
		} else {
			selection = address.getKey() == "_id" ? 
					"_id = " + "(SELECT " 
					+ "min(_id) FROM " 
					+ Table.NODES + " WHERE " 
					+ "_id > ? AND " 
					+ Key.TYPE + " = ?)" :
						"_id = " + "(SELECT " 
						+ "min(_id) FROM " 
						+ Table.NODES + " WHERE " 
						+ "_id > " + "(SELECT "
						+ "_id FROM " + Table.NODES + " WHERE "
						+ address.getKey() + " = ?) AND "
						+ Key.TYPE + " = ?)";
		}
		return query(
				selection, 
				new String[]{address.getValue(), "codeLeaf"},
				Table.NODES,
				projection);
	}
		
	/**
	 * Selects rows whose PARENT is the addressed node, looking up the root's _id by its KEYCODE;
	 * each row uses the stub projection with is_expanded 0.
	 */
	public Cursor getChildrenForNode(LBXAddress address, String[] projection) {
		String selection = null;
		String[] selectionArgs = null;
		if (address.getKey() == "_id") {
			if (address.getValue().equals("root")) {
				selectionArgs = new String[]{"root"};
				selection = Key.PARENT
						+ " = (SELECT _id"
						+ " FROM " + Table.NODES
						+ " WHERE " + Key.KEYCODE + " = ?)";
			} else {
				selectionArgs = new String[]{address.getValue()};
				selection = Key.PARENT + " = ?";
			}
		}
		
		return query(
				selection, 
				selectionArgs, 
				Table.NODES, 
				Projection.STUB_IS_EXPANDED_NO);
	}

	/**
	 * The root address returns null rather than a cursor. Otherwise the NODES rows kept are those
	 * whose _id is an ANCESTOR in an ANCESTRIES pair with this node as DESCENDANT; a non-_id key
	 * is resolved to the node's _id first.
	 */
	public Cursor getAncestorsForNode(LBXAddress address, String[] projection) {
		if (address.getValue().equals("root")) return null;
		
		String selection = address.getKey() == "_id" ? 
				"_id IN (SELECT "
						+ Key.ANCESTOR + " FROM " 
						+ Table.ANCESTRIES	+ " WHERE " 
						+ Key.DESCENDANT + " = ?)":
			"_id IN (SELECT "
			+ Key.ANCESTOR + " FROM " 
			+ Table.ANCESTRIES	+ " WHERE " 
			+ Key.DESCENDANT + " = (SELECT "
					+ "_id FROM " 
					+ Table.NODES + " WHERE " 
					+ address.getKey() + " = ?))";
			return query(
					selection,
					new String[]{address.getValue()}, 
					Table.NODES,
					projection);
	}

	// depth: -1 = all descendants, 0 = children, 1 = down to grandchildren, 2 = down to great-grandchildren
	public Cursor getDescendantsForNode(LBXAddress address, String[] projection, int depth) {
			switch (depth) {
				case -1:
					String[] selectionArgs = null;
					String selection = null;
					// The root is found by its KEYCODE, so its argument is the literal root; other
					// addresses bind their value as the ancestor _id.
					if (address.getValue().equals("root")) {
						selectionArgs = new String[]{"root"};
						selection = "_id"	
								+ " IN (SELECT "
								+ Key.DESCENDANT 
								+ " FROM " + Table.ANCESTRIES
								+ " WHERE " + Key.ANCESTOR 
								+ " = (SELECT _id"
								+ " FROM " + Table.NODES
								+ " WHERE "	+ Key.KEYCODE + " = ?))";
					} else {
						selectionArgs = new String[]{address.getValue()};
						selection = "_id"	
							+ " IN (SELECT "
							+ Key.DESCENDANT 
							+ " FROM " + Table.ANCESTRIES
							+ " WHERE " + Key.ANCESTOR 
							+ " = ?)";
					}
					return query(
							selection, 
							selectionArgs, 
							Table.NODES, 
							Projection.STUB_EXPAND_ALL_BRANCHES);
				case 0:
					return getChildrenForNode(address, projection);
				case 1:
				case 2:
					String grandchildrenSelection;
					String childrenSelection;
					if (address.getValue().equals("root")) {
							grandchildrenSelection = 
									Key.PARENT +
											" IN (SELECT _id" +
											" FROM " +
											Table.NODES +
											" WHERE " +
											Key.PARENT +
											" = (SELECT _id" +
											" FROM " +
											Table.NODES +
											" WHERE " +
											Key.KEYCODE +
											" = ?))";
							childrenSelection =
									Key.PARENT +
											" = (SELECT _id" +
											" FROM " +
											Table.NODES +
											" WHERE " +
											Key.KEYCODE +
											" = ?)";
					} else {
						grandchildrenSelection = 
								Key.PARENT +
										" IN (SELECT _id" +
										" FROM " +
										Table.NODES +
										" WHERE " +
										Key.PARENT +
										" = ?)";
						childrenSelection =
								Key.PARENT +
										" = ?";
					}
					if (depth == 1) {
						// Children are marked by STUB_IS_EXPANDED_YES and grandchildren get 0;
						// each subquery holds one placeholder, so the address value is bound once
						// per subquery in listed order.
						return unionQuery(
								new String[]{
										subQuery(Projection.STUB_IS_EXPANDED_NO, grandchildrenSelection, Table.NODES),
										subQuery(Projection.STUB_IS_EXPANDED_YES, childrenSelection, Table.NODES)},
								new String[]{address.getValue(), address.getValue()},
								"_id");
					} else {
						String greatGrandchildrenSelection;
						if (address.getValue().equals("root")) {
								greatGrandchildrenSelection = 
									Key.PARENT +
											" IN (SELECT _id" +
											" FROM " +
											Table.NODES + 
											" WHERE " +
											Key.PARENT +
											" IN (SELECT _id" + 
											" FROM " + 
											Table.NODES + 
											" WHERE " + 
											Key.PARENT + 
											" = (SELECT _id" + 
											" FROM " + 
											Table.NODES + 
											" WHERE " + 
											Key.KEYCODE + 
											" = ?)))";
						} else {
							greatGrandchildrenSelection = 
								Key.PARENT +
										" IN (SELECT _id" +
										" FROM " +
										Table.NODES + 
										" WHERE " +
										Key.PARENT +
										" IN (SELECT _id" + 
										" FROM " + 
										Table.NODES + 
										" WHERE " + 
										Key.PARENT + 
										" = ?))";
						}
						// Children and grandchildren are marked expanded and great-grandchildren
						// not; the three subqueries take three copies of the address value.
						return unionQuery(
								new String[]{
										subQuery(Projection.STUB_IS_EXPANDED_YES, grandchildrenSelection, Table.NODES),
										subQuery(Projection.STUB_IS_EXPANDED_YES, childrenSelection, Table.NODES),
										subQuery(Projection.STUB_IS_EXPANDED_NO, greatGrandchildrenSelection, Table.NODES)},
								new String[]{address.getValue(), address.getValue(), address.getValue()},
								"_id");
					}
			}
		return null;
	}

	/**
	 * Builds one query for the nodes in the next itemCount manifest entries that also match the
	 * search phrases. Each phraseMap index collects a comma-separated list of genealogies from the
	 * entries assigned to it, and the WHERE clause pairs each list with that index's phrases. Rows
	 * from genealogies gathered before the last flag transition are ordered first.
	 */
	public Cursor getNodesForManifest(LBXSearchManifest manifest, int itemCount, String[] projection) {
		ArrayList<Set<String>> phraseMap = manifest.getPhraseMap();
		Log.i(TAG, "phraseMap has " + phraseMap.size() + " members");

		int mapLength = phraseMap.size();
		StringBuilder[] mapBuilders = new StringBuilder[mapLength];
		
		String selection = null;
		String[] selectionParams = null;
		StringBuilder selectionBuilder = new StringBuilder();
		
		// Counted up front to size selectionParams exactly: the fill loop writes two entries per
		// phrase and one more per single-digit phrase, and both passes skip null sets.
		int totalPhraseCount = 0;
		int digitPhraseCount = 0;
		for(Set<String> map: phraseMap) {
			if (map == null) continue;
			totalPhraseCount += map.size();
			for (String value: map) if (value.matches("^\\d")) digitPhraseCount++;
		}
		// Two parameters per phrase: one LIKE on FULLTEXT.CONTENT and one on SUBTITLE. A single
		// digit adds a second LIKE on SUBTITLE.
		if (totalPhraseCount > 0) selectionParams = new String[totalPhraseCount * 2 + digitPhraseCount]; // *2 to cover both FULLTEXT.CONTENT and SUBTITLE
		
		Log.i(TAG, "Going to pull " + itemCount + " genealogies");
		int i = 0;
		long manifestGenealogy;
		// Starts with the low bit set so the first entry can never count as a transition.
		long lastGenealogy = 1;
		int mapIndex;
		String orderBy = Table.NODES + "._id";
		while (i < itemCount) {
			manifestGenealogy = manifest.getGenealogy();
			mapIndex = manifest.getItemMap();
			
			// When the previous entry's low bit was 0 and this one's is 1, orderBy is rebuilt from
			// all lists gathered so far, before this entry is added. Rows in those genealogies
			// sort by _id and others by _id plus 100000, which pushes them later while _id stays
			// below 100000. A later transition replaces the clause.
			if (((lastGenealogy & 1) == 0) && ((manifestGenealogy & 1) == 1)) {
				StringBuilder builder = new StringBuilder();
				builder.append("CASE WHEN ");
				builder.append(Key.GENEALOGY);
				builder.append(" IN (");
				
				boolean first = true;
				StringBuilder indexBuilder = null;
				for (int index = 0; index < mapLength; index++) {
					indexBuilder = mapBuilders[index];
					if (indexBuilder != null) {
						if (!first) builder.append(",");
						first = false;
						builder.append(indexBuilder);
					}
				}
				
				builder.append(") THEN ");
				builder.append(Table.NODES);
				builder.append(".");
				builder.append("_id");
				builder.append(" ELSE ");
				builder.append(Table.NODES);
				builder.append(".");
				builder.append("_id");
				builder.append(" + 100000 END");
				
				orderBy = builder.toString();
				
				Log.i(TAG, orderBy);
			}
			
			// An index's first genealogy creates its list and later ones follow a comma; the flag
			// bit is cleared, so 41 is written as 40.
			StringBuilder mapBuilder = mapBuilders[mapIndex];
			if (mapBuilder == null) {
				mapBuilders[mapIndex] = new StringBuilder();
			} else {
				mapBuilder.append(",");
			}
			mapBuilders[mapIndex].append(manifestGenealogy & MASK_RIGHT_BIT);
			
			// The loop stops after itemCount entries or at the end of the manifest; when eof
			// breaks out, the entry just added still counts.
			manifest.advanceCursor();
			if (manifest.eof()) break;
			
			i++;
			lastGenealogy = manifestGenealogy;
		}
		
		int j = 0;
		int arrayIndex = 0;
		// With several phrase sets, each set's clause is bracketed and joined by OR; a single set
		// is written bare. For one set {foo} and genealogies 12 and 40 the text is GENEALOGY IN
		// (12,40) AND ((FULLTEXT.CONTENT LIKE ? OR SUBTITLE LIKE ?)), with both arguments %foo%.
		for (Set<String> map: phraseMap) {
			if (phraseMap.size() > 1) {
				if (selectionBuilder.length() > 0) selectionBuilder.append(" OR ");
				selectionBuilder.append("(");
			}
			selectionBuilder.append(Key.GENEALOGY);
			selectionBuilder.append(" IN (");
			selectionBuilder.append(mapBuilders[j]);
			selectionBuilder.append(")");
			// Phrases within one set are joined by AND, so a node must contain every phrase in its
			// content or subtitle.
			if ((map != null) && (map.size() > 0)) {
				selectionBuilder.append(" AND (");
				boolean first = true;
				Iterator<String> iterator = map.iterator();
				while(iterator.hasNext()) {
					String value = iterator.next();
					boolean singleDigit = value.matches("^\\d");
					if (first) {
						first = false;
					} else {
						selectionBuilder.append(" AND ");
					}
					
					selectionBuilder.append("(");
					
					selectionBuilder.append(Table.FULLTEXT);
					selectionBuilder.append(".");
					selectionBuilder.append(Key.CONTENT);
					selectionBuilder.append(" LIKE ?");
					
					selectionBuilder.append(" OR ");
					
					selectionBuilder.append(Key.SUBTITLE);
					selectionBuilder.append(" LIKE ?");
					
					if (singleDigit) {
						 selectionBuilder.append(" OR ");
						 selectionBuilder.append(Key.SUBTITLE);
						 selectionBuilder.append(" LIKE ?");
					}
					
					selectionBuilder.append(")");
					// Arguments are written in the same order as their placeholders, with
					// arrayIndex advancing by two or three per phrase.
					selectionParams[arrayIndex] = "%" + value + "%";
					selectionParams[arrayIndex+1] = "%" + value + "%";
					arrayIndex = arrayIndex + 2;
					if (singleDigit) selectionParams[arrayIndex++] = "%" + value + "%";
					Log.i(TAG, value);
				}
				selectionBuilder.append(")");
			}
			if (phraseMap.size() > 1) selectionBuilder.append(")");
			j++;
		}
		selection = selectionBuilder.toString();
		Log.i(TAG, selection);
		
		return query(
				selection,
				selectionParams, 
				Table.NODES + " LEFT OUTER JOIN " + Table.FULLTEXT + 
					" ON " + Table.NODES + "._id = " + 
					Table.FULLTEXT + ".NODE",
				projection,
				orderBy);
	}
	
	/**
	 * Reads the addressed node's GENEALOGY from the cursor's first column and closes the cursor
	 * before returning.
	 */
	public long genealogyForNode(LBXAddress address) {
		Cursor node = getNode(address, new String[]{Key.GENEALOGY});
		long result = node.getLong(0);
		node.close();
		return result;
	}
	
	/**
	 * Looks up SEARCHINDEX rows for the given words and returns each word's GENEALOGIES blob; rows
	 * with a null word or blob are left out, and a null cursor gives null.
	 */
	public HashMap<String, byte[]> genealogiesForWords(Set<String> words) {
        StringBuilder selection = new StringBuilder();
        selection.append(Key.WORD);
        selection.append(" IN (");
        ArrayList<String> wordArgs = new ArrayList<String>();
        Iterator<String> cursor = words.iterator();
        while (cursor.hasNext()) {
            // WORD IN ( is nine characters long, so a comma goes before every placeholder after
            // the first: two words give WORD IN (?, ?).
            if (selection.length() > 9) selection.append(", ");
            selection.append("?");
            wordArgs.add(cursor.next());
        }
        selection.append(")");

        String selectionString = selection.toString();

        Log.i(TAG, "wordSelection " + selectionString);
        
        Cursor resultGenealogies = query(selectionString, wordArgs.toArray(new String[0]), Table.SEARCHINDEX, new String[]{Key.WORD, Key.GENEALOGIES});

        if (resultGenealogies == null) {
            Log.i(TAG, "resultGenealogies is null");
            return null;
        }

        resultGenealogies.moveToFirst();
        HashMap<String, byte[]> map = new HashMap<String, byte[]>(resultGenealogies.getCount());
        do {
            String word = resultGenealogies.getString(0);
            byte[] genealogies = resultGenealogies.getBlob(1);
            if ((word != null) && (genealogies != null)) {
                map.put(word, genealogies);
            }
        } while (resultGenealogies.moveToNext());

        resultGenealogies.close();
		
        return map;
	}
	
	/**
	 * Writes 1 or 0 to IS_BOOKMARKED of the addressed node and returns the update's row count.
	 */
	public int setBookmark(LBXAddress address, boolean isBookmarked) {
		String isBookmarkedString = isBookmarked ? "1" : "0";
		ContentValues cv = new ContentValues();
		cv.put(Key.IS_BOOKMARKED, isBookmarkedString);
		String[] expandedSelection = selectionForAddress(address);
		return update(Table.NODES, cv, expandedSelection[0], new String[]{expandedSelection[1]});
	}
	
	/**
	 * Stores the expansion text for the addressed node; LBXBranchActivity reads it back through
	 * the expansion column as the argument of its descendants query.
	 */
	public int setExpansion(LBXAddress address, String expansion) {
		ContentValues cv = new ContentValues();
		cv.put(Key.EXPANSION, expansion);
		String[] expandedSelection = selectionForAddress(address);
		return update(Table.NODES, cv, expandedSelection[0], new String[]{expandedSelection[1]});
	}
	
    /**
     * Gives the WHERE text and its single argument for an address. The root matches KEYCODE root,
     * and any other address matches its own key column, qualified with NODES so it names the node
     * table's column even when FULLTEXT is joined. A null address gives null.
     */
    private String[] selectionForAddress(LBXAddress address) {
    	if (address == null) return null;
    	String[] result = new String[2];
        if (address.getValue().equals("root")) {
            result[0] = Table.NODES + "." + Key.KEYCODE + " = ?";
            result[1] = "root";
            return result;
        } else {
        	result[0] = Table.NODES + "." + address.getKey() + " = ?";
        	result[1] = address.getValue();
        	return result;
        }
    }	
	
}
