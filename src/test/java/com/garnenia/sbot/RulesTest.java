/*
 * Checks the data rules under the app's screens, mostly against the installed "civil" package: how
 * an address survives its string and content Uri forms, how a query builder without an address
 * targets the index, how a search manifest combines stems and phrases and keeps to one subtree,
 * how the package database walks the node tree, and which installed version of a package is read.
 * The helpers are shared by the tests: civil() installs the package and opens its newest database,
 * stems() builds a manifest, and found() prepares a manifest against that database in a fixed
 * order before reading the matching titles.
 */
package com.garnenia.sbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

/** The rules that the jobs rest on: addresses, queries, the search manifest and the package database. */
public class RulesTest extends AppTest {

    @Test
    public void addressesSurviveTheirStringAndUriForms() {
        // The keycode goes in as "Title/5" and comes out as "title/5", so it is lower-cased
        // somewhere between fromKeycode, toUri and fromUri; the string form is package|keycode|id,
        // with an empty id here.
        LBXAddress link = LBXAddress.fromUri(LBXAddress.fromKeycode("civil", "Title/5").toUri());
        assertEquals("keycode", link.getKey());
        assertEquals("title/5", link.getValue());
        assertEquals("civil|title/5|", link.toString());

        // When a keycode and an id are both present, the id becomes the key, while the keycode
        // stays readable through keycode().
        LBXAddress both = LBXAddress.fromUri(LBXAddress.fromString("civil|s101|4").toUri());
        assertEquals("_id", both.getKey());
        assertEquals("4", both.getValue());
        assertEquals("s101", both.keycode());

        // An empty keycode field still parses, keyed by _id, and the Uri round trip gives back the
        // same string.
        LBXAddress node = LBXAddress.fromString("civil||7");
        assertEquals("_id", node.getKey());
        assertEquals("civil||7", LBXAddress.fromUri(node.toUri()).toString());

        // A Uri holding only the package segment, or a segment that decodes to three
        // pipe-separated parts ("a|b|c" from the %7C escapes), yields null rather than an address.
        assertNull(LBXAddress.fromUri(Uri.parse("content://com.garnenia.sbot.LBXProvider/civil")));
        assertNull(LBXAddress.fromUri(Uri.parse("content://com.garnenia.sbot.LBXProvider/civil/a%7Cb%7Cc")));
    }

    @Test
    public void queryBuilderWithoutAddressAsksTheIndexAndReplacesItsArguments() throws Exception {
        // Installs a package and opens the index so that the provider query below has rows to
        // return.
        installPackages("civil");
        startIndexAcceptingEula();
        // With a null address the builder targets the _index package, and the trailing "self" and
        // "a" become its selection arguments.
        LBXQueryBuilder builder = new LBXQueryBuilder(null, LBXProvider.Projection.PACKAGE_FOR_INDEX, "self", "a");
        assertEquals("_index", builder.getAddress().packagecode());
        // setArgument replaces the earlier arguments instead of appending to them, so only "b" and
        // "c" remain.
        builder.setArgument(new String[] {"b", "c"});
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(builder.getSelectionArgs()));
        Cursor packages = app.getContentResolver().query(builder.getUri(), builder.getProjection(), null, null, null);
        assertEquals(2, packages.getCount());
        // A builder made from a null address alone gives null selection arguments, not an empty
        // array.
        assertNull(new LBXQueryBuilder(null).getSelectionArgs());
    }

    static LBXCodeDatabase civil() throws Exception {
        installPackages("civil");
        startIndexAcceptingEula();
        return LBXDbManager.getManager().newestDatabaseForPackage("civil");
    }

    /** The ids of the nodes that a manifest finds under a node, in the order they are listed. */
    static List<String> found(LBXCodeDatabase db, LBXSearchManifest manifest, String keycode) {
        // The steps run in this order: the manifest is finalized, restricted to the genealogy of
        // the node with the given keycode, then has its genealogies resolved against db before any
        // nodes are read.
        manifest.finalize();
        manifest.setNodeGenealogy(db.genealogyForNode(LBXAddress.fromKeycode("civil", keycode)));
        manifest.pullGenealogies(db);
        List<String> titles = new ArrayList<String>();
        // At most 10 nodes are asked for; a null cursor means no match and gives an empty list.
        Cursor nodes = db.getNodesForManifest(manifest, 10, LBXProvider.Projection.SEARCH_RESULT);
        if (nodes == null) return titles;
        // The first row is read without moveToFirst, so the cursor from getNodesForManifest is
        // used as it comes back, already on its first row.
        do {
            titles.add(nodes.getString(nodes.getColumnIndexOrThrow("title")));
        } while (nodes.moveToNext());
        return titles;
    }

    static LBXSearchManifest stems(String... stems) {
        // The manifest is sized to the number of stems, one addStem call per slot.
        LBXSearchManifest manifest = new LBXSearchManifest(stems.length);
        for (String stem : stems) manifest.addStem(stem);
        return manifest;
    }

    @Test
    public void searchManifestIntersectsUnitesAndKeepsToTheNode() throws Exception {
        LBXCodeDatabase db = civil();
        // Without setOrSearch both stems must match, which leaves only Section 102; after
        // setOrSearch either one is enough, giving four sections.
        assertEquals(Arrays.asList("Section 102"), found(db, stems("person", "contract"), "root"));
        LBXSearchManifest either = stems("person", "contract");
        either.setOrSearch();
        assertEquals(Arrays.asList("Section 101", "Section 102", "Section 201", "Section 301"), found(db, either, "root"));
        // Starting at node pt2 keeps the results inside it, so only Section 201 is found for
        // "contract".
        assertEquals(Arrays.asList("Section 201"), found(db, stems("contract"), "pt2"));
        // A stem that matches nothing empties a search that needs every stem.
        assertEquals(Arrays.asList(), found(db, stems("person", "nothing"), "root"));

        LBXSearchManifest phrase = new LBXSearchManifest(1);
        // addPhrase takes the literal phrase together with its stems; only Section 101 holds the
        // phrase itself.
        phrase.addPhrase("natural person", new java.util.HashSet<String>(Arrays.asList("natur", "person")));
        assertEquals(Arrays.asList("Section 101"), found(db, phrase, "root"));
    }

    @Test
    public void matchesInTheTextAreListedBeforeMatchesInCommentsOnly() throws Exception {
        // Section 302 is listed ahead of Section 101 despite the order of the sections, because of
        // where each match lies, as the test name says.
        assertEquals(Arrays.asList("Section 302", "Section 101"), found(civil(), stems("amend"), "root"));
    }

    @Test
    public void tokenRegexMatchesTheWordsFormsAndCapitals() {
        LBXSearchManifest manifest = new LBXSearchManifest(2);
        manifest.addStemForRegex("parti");
        // The case-varying words are joined by \W+, so any run of non-word characters between them
        // matches, such as the two spaces below.
        manifest.addPhraseForRegex(LBXRegexHelper.variableCappedString("natural") + "\\W+"
                + LBXRegexHelper.variableCappedString("person"));
        Pattern pattern = Pattern.compile(manifest.tokenRegex());
        assertTrue(pattern.matcher("the Parties agree").find());
        assertTrue(pattern.matcher("a PARTY").find());
        assertTrue(pattern.matcher("a Natural  person").find());
        // The stem does not match when it sits inside a longer word.
        assertTrue(!pattern.matcher("counterparty").find());
    }

    static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<String>();
        // Unlike found(), this helper moves to the first row itself; a null or empty cursor gives
        // an empty list.
        if (cursor == null || !cursor.moveToFirst()) return titles;
        do {
            titles.add(cursor.getString(cursor.getColumnIndexOrThrow("title")) + ":"
                    + cursor.getInt(cursor.getColumnIndexOrThrow("is_expanded")));
        } while (cursor.moveToNext());
        return titles;
    }

    @Test
    public void packageDatabaseWalksDescendantsAncestorsAndLeaves() throws Exception {
        LBXCodeDatabase db = civil();
        LBXAddress root = LBXAddress.fromNode("civil", "root");
        // Depth 0 lists only the direct children, each with is_expanded 0.
        assertEquals(Arrays.asList("Division 1:0", "Division 2:0"),
                titles(db.getDescendantsForNode(root, LBXProvider.Projection.STUB, 0)));
        // Depth 2 lists the whole tree in order, with nodes that have children flagged 1 and
        // sections flagged 0.
        assertEquals(Arrays.asList("Division 1:1", "Part 1:1", "Section 101:0", "Section 102:0", "Part 2:1",
                "Section 201:0", "Division 2:1", "Section 301:0", "Section 302:0"),
                titles(db.getDescendantsForNode(root, LBXProvider.Projection.STUB, 2)));
        // Depth -1 also gives all nine descendants for this tree.
        assertEquals(9, titles(db.getDescendantsForNode(root, LBXProvider.Projection.STUB, -1)).size());

        LBXAddress s101 = LBXAddress.fromKeycode("civil", "s101");
        // Ancestors come from the top of the tree down and leave out the node itself.
        assertEquals(Arrays.asList("Civil Code:0", "Division 1:0", "Part 1:0"),
                titles(db.getAncestorsForNode(s101, LBXProvider.Projection.STUB)));
        // The root has no ancestors and gets null rather than an empty cursor.
        assertNull(db.getAncestorsForNode(root, LBXProvider.Projection.STUB));

        // The ID projection returns only the id of the next leaf, which is then looked up as a
        // node to read its title.
        Cursor next = db.getNextLeafForNode(LBXAddress.fromKeycode("civil", "s201"), LBXProvider.Projection.ID);
        Cursor leaf = db.getNode(LBXAddress.fromNode("civil", next.getString(0)), LBXProvider.Projection.LEAF);
        assertEquals("Section 301", leaf.getString(leaf.getColumnIndexOrThrow("title")));
        // The first section has no previous leaf: the row comes back with a null id in column 0.
        assertTrue(db.getPreviousLeafForNode(s101, LBXProvider.Projection.ID).isNull(0));
        String[] titled = {"_id", "title"};
        LBXAddress s201 = LBXAddress.fromKeycode("civil", "s201");
        Cursor before = db.getPreviousLeafForNode(s201, titled);
        assertEquals("Section 102", before.getString(1));
        // Stepping back twice from Section 201 passes Section 102 and then reaches Section 101.
        assertEquals("Section 101", db.getPreviousLeafForNode(LBXAddress.fromNode("civil", before.getString(0)), titled).getString(1));
        assertEquals("Section 301", db.getNextLeafForNode(s201, titled).getString(1));
        // Stepping forward from Section 102 reaches Section 201, across the boundary between the
        // two parts.
        assertEquals("Section 201", db.getNextLeafForNode(LBXAddress.fromNode("civil", before.getString(0)), titled).getString(1));
    }

    @Test
    public void theNewestVersionOfAPackageIsRead() throws Exception {
        // Two versions of the same package are installed, differing only in the date part of their
        // file names.
        installPackages(LBXExternalStorage.EXTERNAL_APP_DIRECTORY, "20230101", "civil");
        installPackages(LBXExternalStorage.EXTERNAL_APP_DIRECTORY, "20240101", "civil");
        LBXCodeDatabase db = LBXDbManager.getManager().newestDatabaseForPackage("civil");
        assertEquals("civil_20240101.sqlite", db.getFile().getName());
        // packageFromFilename strips the "_" and date suffix; a name without that suffix yields
        // null.
        assertEquals("civil", LBXFileHelper.packageFromFilename("civil_20240101.sqlite"));
        assertNull(LBXFileHelper.packageFromFilename("civil"));
    }
}
