/*
 * Drives the search screen from the browsing screens under Robolectric. search() builds the
 * ACTION_SEARCH intent that a branch's search dialog would send, carrying the branch's address in
 * the app data bundle, starts LBXSearchActivity and waits for the expected row count and a
 * finished title. The tests then check the titles of the results, the bold match in an excerpt,
 * the red highlight on the opened leaf, and queries made of stems, quoted phrases, "or"
 * alternatives and parentheses.
 */
package com.garnenia.sbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends AppTest {

    /** Searches from a branch, as its search dialog hands the query and the address on. */
    static LBXSearchActivity search(LBXBranchActivity branch, String query, int results) {
        Bundle appData = new Bundle();
        // The address travels in its string form under ADDRESS_KEY; it sets the node that the
        // search keeps to, and without it the search is refused, as the last test shows.
        appData.putString(LBXBaseActivity.ADDRESS_KEY, branch.mAddress.toString());
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .putExtra(SearchManager.APP_DATA, appData);
        LBXSearchActivity search = Robolectric.buildActivity(LBXSearchActivity.class, intent).setup().get();
        // Two conditions are waited on: the row count and a title that no longer reads
        // "Searching...".
        waitFor(() -> rows(search).size() == results && !"Searching...".equals(search.getLBXTitle()));
        return search;
    }

    static List<String> titles(LBXSearchActivity search) {
        List<String> titles = new ArrayList<String>();
        // Each row reads "title : detail", and the part before the first " : " is kept.
        for (String row : rows(search)) titles.add(row.split(" : ")[0]);
        return titles;
    }

    @Test
    public void searchFindsStemmedWordsPhrasesAndAlternatives() throws Exception {
        LBXBranchActivity root = BrowseTest.openPackage("civil");
        LBXSearchActivity words = search(root, "the persons", 3);
        // The title repeats the query as typed, while "persons" still finds sections that say
        // "person".
        assertEquals("3 results for \"the persons\"", words.getLBXTitle());
        assertEquals(List.of("Section 101", "Section 102", "Section 301"), titles(words));
        ListView list = words.findViewById(R.id.list);
        // The excerpt of the first result starts mid-word after "...", and its one StyleSpan
        // covers the matched word.
        TextView excerpt = list.getAdapter().getView(0, null, list).findViewById(R.id.token2);
        assertEquals("...son means a natural person or a corporation.", excerpt.getText().toString());
        Spanned bold = (Spanned) excerpt.getText();
        StyleSpan span = bold.getSpans(0, bold.length(), StyleSpan.class)[0];
        assertEquals("person", bold.subSequence(bold.getSpanStart(span), bold.getSpanEnd(span)).toString());

        LBXSearchActivity phrase = search(root, "\"natural person\"", 1);
        assertEquals(List.of("Section 101"), titles(phrase));
        // The quoted phrase shows up in the title inside single quotes.
        waitFor(() -> phrase.getLBXTitle().equals("1 results for \"'natural person'\""));
        LBXSearchActivity either = search(root, "minor or ownership", 2);
        assertEquals("2 results for \"minor or ownership\"", either.getLBXTitle());
        assertEquals(List.of("Section 201", "Section 301"), titles(either));

        // Searching from the first division keeps the results to its two sections.
        LBXBranchActivity division = BrowseTest.open(root, 0, LBXBranchActivity.class);
        waitFor(() -> rows(division).size() == 2);
        assertEquals(List.of("Section 101", "Section 102"), titles(search(division, "person", 2)));
    }

    @Test
    public void aResultOpensItsLeafWithTheMatchesHighlighted() throws Exception {
        LBXBranchActivity root = BrowseTest.openPackage("civil");
        LBXSearchActivity search = search(root, "contracts", 2);
        LBXLeafActivity leaf = BrowseTest.open(search, 0, LBXLeafActivity.class);
        waitFor(() -> leaf.mWebView != null);
        assertEquals("Section 102", leaf.getActionBar().getTitle());
        // The leaf page wraps the matched "contract" in a red span, although the query was
        // "contracts".
        assertTrue(LeafTest.page(leaf).contains("enter into any <span style=\"color:#ff0000;\">contract</span>."));
    }

    @Test
    public void searchKeepsMatchesWhateverTheTermsHold() throws Exception {
        LBXBranchActivity root = BrowseTest.openPackage("civil");
        // "amended person" finds only Section 101, so both words have to match there.
        assertEquals(List.of("Section 101"), titles(search(root, "amended person", 1)));
        // A quoted "section 102" matches the words in Section 201's text, not the section with
        // that title.
        assertEquals(List.of("Section 201"), titles(search(root, "\"section 102\"", 1)));
        // Queries with no match just end with zero rows.
        search(root, "zebra or \"purple cow\"", 0);
        search(root, "(natural person)", 0);
        Intent noAddress = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "person");
        // Without app data there is no address, and onSearchRequested returns false.
        assertFalse(Robolectric.buildActivity(LBXSearchActivity.class, noAddress).setup().get().onSearchRequested());
    }
}
