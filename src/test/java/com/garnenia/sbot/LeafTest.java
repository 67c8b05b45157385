/*
 * Checks the leaf screen, which shows one section of a package as a page in a web view, and what
 * it leads to: next and previous leaves, find in page, links, sharing, bookmarks, notes and an
 * expired login. Leaves are opened by an address extra of package, keycode and an empty last
 * field, either directly or by following the intent a menu item or link started. installed sets up
 * two packages and accepts the EULA first so that the packages are listed.
 */
package com.garnenia.sbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class LeafTest extends AppTest {

    /** Opens a leaf by its package and keycode, as a link or a bookmark does. */
    static LBXLeafActivity openLeaf(String code, String keycode) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(LBXBaseActivity.ADDRESS_KEY, code + "|" + keycode + "|");
        intent.setClassName("com.garnenia.sbot", LBXLeafActivity.class.getName());
        LBXLeafActivity leaf = Robolectric.buildActivity(LBXLeafActivity.class, intent).setup().get();
        // Waits until the leaf has set its web view, which the page and search bar checks below
        // read.
        waitFor(() -> leaf.mWebView != null);
        return leaf;
    }

    static String page(LBXLeafActivity leaf) {
        // The page is the HTML the leaf last gave the web view with a base URL, as Robolectric
        // records it.
        return shadowOf((WebView) leaf.mWebView).getLastLoadDataWithBaseURL().data;
    }

    static LBXLeafActivity installed(String keycode) throws Exception {
        installPackages("civil", "traffic");
        // The launcher runs first so the EULA is accepted and the package table is built before a
        // leaf is looked up.
        startIndexAcceptingEula();
        return openLeaf("civil", keycode);
    }

    @Test
    public void leafShowsItsTextAndMovesToTheNextAndPreviousLeaf() throws Exception {
        LBXLeafActivity leaf = installed("s101");
        assertEquals("Section 101", leaf.getActionBar().getTitle());
        String page = page(leaf);
        assertTrue(page.contains("<h2>Section 101 : Words and phrases</h2>"));
        assertTrue(page.contains("A person means a natural person"));
        // The comments follow the body under a bold heading, on a new line.
        assertTrue(page.contains("<p><b>Comments</b></p>\nSection 101 was last amended in 2019."));

        shadowOf(leaf).clickMenuItem(R.id.next);
        LBXLeafActivity next = BrowseTest.follow(leaf, LBXLeafActivity.class);
        waitFor(() -> next.mWebView != null);
        assertEquals("Section 102", next.getActionBar().getTitle());
        shadowOf(next).clickMenuItem(R.id.previous);
        // Previous on a leaf reached by Next finishes it, going back instead of starting a new
        // screen.
        assertTrue(next.isFinishing());

        shadowOf(next).clickMenuItem(R.id.next);
        LBXLeafActivity third = BrowseTest.follow(next, LBXLeafActivity.class);
        waitFor(() -> third.mWebView != null);
        // Next goes on past the last section of Part 1, whose list holds two rows.
        assertEquals("Section 201", third.getActionBar().getTitle());
        LBXLeafActivity fromS201 = openLeaf("civil", "s201");
        shadowOf(fromS201).clickMenuItem(R.id.previous);
        // On a leaf opened directly, Previous starts the earlier leaf as a new screen.
        LBXLeafActivity previous = BrowseTest.follow(fromS201, LBXLeafActivity.class);
        waitFor(() -> previous.mWebView != null);
        assertEquals("Section 102", previous.getActionBar().getTitle());

        LBXLeafActivity first = openLeaf("civil", "s101");
        shadowOf(first).clickMenuItem(R.id.previous);
        LBXLeafActivity last = openLeaf("civil", "s302");
        shadowOf(last).clickMenuItem(R.id.next);
        // Previous on the first section and Next on the last start nothing; waiting for the
        // loaders lets their lookups finish before that is checked.
        waitFor(() -> !first.getSupportLoaderManager().hasRunningLoaders() && !last.getSupportLoaderManager().hasRunningLoaders());
        assertNull(shadowOf(first).peekNextStartedActivity());
        assertNull(shadowOf(last).peekNextStartedActivity());

        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(LBXBaseActivity.ADDRESS_KEY, "civil|s101|");
        // Back, pressed before any wait for the web view, finishes the leaf.
        LBXLeafActivity loading = Robolectric.buildActivity(LBXLeafActivity.class, intent).create().start().resume().get();
        loading.onBackPressed();
        assertTrue(loading.isFinishing());
    }

    @Test
    public void findInPageBarShowsTheQueryAndCloses() throws Exception {
        LBXLeafActivity leaf = installed("s101");
        // Runs a find query directly: the bar opens showing the query, and the x button hides it
        // again.
        leaf.mWebView.mSearchBarTask.runQuery("person");
        assertEquals(View.VISIBLE, leaf.mSearchBar.getVisibility());
        assertEquals("person", leaf.mSearchBarEditText.getText().toString());
        leaf.findViewById(R.id.x_button).performClick();
        assertEquals(View.GONE, leaf.mSearchBar.getVisibility());
    }

    @Test
    public void linksOpenTheirLeafOrAViewer() throws Exception {
        LBXLeafActivity leaf = installed("s201");
        WebView view = leaf.mWebView;
        // A self link names a keycode in the same package and opens that leaf.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "garnenia://self:s102");
        LBXLeafActivity linked = BrowseTest.follow(leaf, LBXLeafActivity.class);
        waitFor(() -> linked.mWebView != null);
        assertEquals("Section 102", linked.getActionBar().getTitle());

        // A link into the other package starts the store item screen for that package's code, not
        // a leaf.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "garnenia://traffic:t101");
        waitFor(() -> shadowOf(leaf).peekNextStartedActivity() != null);
        Intent store = shadowOf(leaf).getNextStartedActivity();
        assertEquals(LBXStoreItemActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("traffic", store.getStringExtra(LBXBaseActivity.KEY_ITEM_CODE));

        // Any other address goes to a viewer.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.vendor.example/x");
        Intent viewer = shadowOf(leaf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://www.vendor.example/x", viewer.getDataString());
    }

    @Test
    public void shareSendsTheLeafAsPlainText() throws Exception {
        LBXLeafActivity leaf = installed("s101");
        shadowOf(leaf).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(leaf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the page as plain text: title and heading on two lines, then body,
        // comments heading and comments, each after a blank line.
        assertEquals("Section 101\nWords and phrases\n\nWords used in the singular number include the plural, and the"
                + " plural the singular. A person means a natural person or a corporation.\n\nComments\n\n"
                + "Section 101 was last amended in 2019.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Builds a new menu and runs both create and prepare, so the item's visibility follows the
     * leaf's current bookmark state.
     */
    static boolean visible(LBXLeafActivity leaf, int item) {
        RoboMenu menu = new RoboMenu(leaf);
        leaf.onCreateOptionsMenu(menu);
        leaf.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    @Test
    public void bookmarksAreListedByPackageAndOpenTheirLeaf() throws Exception {
        LBXLeafActivity leaf = installed("s101");
        assertTrue(visible(leaf, R.id.bookmark));
        shadowOf(leaf).clickMenuItem(R.id.bookmark);
        // Bookmarking swaps the Bookmark item for Unbookmark.
        assertTrue(visible(leaf, R.id.unbookmark));
        assertFalse(visible(leaf, R.id.bookmark));
        // A new screen on the same leaf starts as bookmarked, so the bookmark is stored.
        assertTrue(visible(openLeaf("civil", "s101"), R.id.unbookmark));

        Intent list = new Intent(Intent.ACTION_VIEW);
        LBXBookmarksActivity bookmarks = Robolectric.buildActivity(LBXBookmarksActivity.class, list).setup().get();
        waitFor(() -> rows(bookmarks).size() == 2);
        // The list holds a package header row, then the leaf as number / heading.
        assertEquals(Arrays.asList("Civil Code : Selected titles", "Section 101 / Words and phrases"), rows(bookmarks));
        LBXLeafActivity opened = BrowseTest.open(bookmarks, 1, LBXLeafActivity.class);
        waitFor(() -> opened.mWebView != null);
        assertEquals("Section 101", opened.getActionBar().getTitle());

        shadowOf(opened).clickMenuItem(R.id.unbookmark);
        assertTrue(visible(opened, R.id.bookmark));
        // After unbookmarking, a new list has no rows and shows its instructions text instead.
        LBXBookmarksActivity empty = Robolectric.buildActivity(LBXBookmarksActivity.class, list).setup().get();
        TextView instructions = empty.findViewById(R.id.textview);
        waitFor(() -> instructions.getVisibility() == View.VISIBLE);
        assertEquals(empty.getString(R.string.instructions_bookmarks), instructions.getText().toString());
    }

    static LBXNotesActivity notes(LBXLeafActivity leaf) {
        shadowOf(leaf).clickMenuItem(R.id.notes);
        LBXNotesActivity notes = BrowseTest.follow(leaf, LBXNotesActivity.class);
        // Waits until the note title is filled, which the tests read next.
        waitFor(() -> ((TextView) notes.findViewById(R.id.note_title)).length() > 0);
        return notes;
    }

    /**
     * Edits by the same buttons a user would press: edit, type, done.
     */
    static void write(LBXNotesActivity notes, String text) {
        notes.findViewById(R.id.edit_button).performClick();
        ((EditText) notes.findViewById(R.id.edittext)).setText(text);
        notes.findViewById(R.id.done_button).performClick();
    }

    @Test
    public void notesAreCreatedEditedListedAndDeleted() throws Exception {
        LBXLeafActivity leaf = installed("s101");
        LBXNotesActivity notes = notes(leaf);
        assertEquals("Section 101 : Words and phrases", ((TextView) notes.findViewById(R.id.note_title)).getText().toString());
        // Without a note the edit button reads Create note; with one it reads Edit note.
        assertEquals("Create note", ((Button) notes.findViewById(R.id.edit_button)).getText().toString());
        write(notes, "Check the 2019 amendment.");
        assertEquals("Check the 2019 amendment.", ((TextView) notes.findViewById(R.id.note_text)).getText().toString());

        LBXNotesIndexActivity index = Robolectric.buildActivity(LBXNotesIndexActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        waitFor(() -> rows(index).size() == 2);
        assertEquals(Arrays.asList("Civil Code : Selected titles", "Section 101 / Words and phrases"), rows(index));
        LBXNotesActivity again = BrowseTest.open(index, 1, LBXNotesActivity.class);
        waitFor(() -> ((TextView) again.findViewById(R.id.note_text)).getText().toString().startsWith("Check"));
        assertEquals("Edit note", ((Button) again.findViewById(R.id.edit_button)).getText().toString());
        write(again, "Amended in 2019.");
        // A note screen opened anew from the leaf shows the edited text, so the edit was saved.
        assertEquals("Amended in 2019.", ((TextView) notes(leaf).findViewById(R.id.note_text)).getText().toString());
        again.findViewById(R.id.edit_button).performClick();
        ((EditText) again.findViewById(R.id.edittext)).setText("Not kept.");
        // Cancel drops the typed text; the saved note stays even after the section text item is
        // used.
        again.findViewById(R.id.cancel_button).performClick();
        shadowOf(again).clickMenuItem(R.id.section_text);
        assertEquals("Amended in 2019.", ((TextView) notes(leaf).findViewById(R.id.note_text)).getText().toString());

        // Deleting leaves the screen with its no-note text and the notes index empty, showing its
        // instructions.
        again.findViewById(R.id.delete_button).performClick();
        assertEquals("No note for this section.", ((TextView) again.findViewById(R.id.note_text)).getText().toString());
        LBXNotesIndexActivity empty = Robolectric.buildActivity(LBXNotesIndexActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        TextView instructions = empty.findViewById(R.id.textview);
        waitFor(() -> instructions.getVisibility() == View.VISIBLE);
    }

    @Test
    public void expiredAccessAsksForALoginAndCancellingShowsTheNotice() throws Exception {
        installPackages("civil");
        LBXIndexActivity index = startIndexAcceptingEula();
        // The login below is stored by edition, so the editions are filled first and the call must
        // report success.
        assertTrue(LBXDbManager.getUserDatabase().populateEditions());
        ContentValues login = new ContentValues();
        login.put("username", "reader@example.com");
        // This expiration makes the stored access count as expired, as the notice at the end
        // shows.
        login.put("expiration", "1000");
        app.getContentResolver().update(LBXProvider.ContentURI.LOGIN, login, "edition", new String[] {"garnenia"});

        waitFor(() -> rows(index).size() == 2);
        // Opening the package starts a login for result instead of the branch, carrying the
        // package's edition code.
        BrowseTest.open(index, 1, LBXLoginActivity.class);
        Intent relogin = shadowOf(index).getNextStartedActivityForResult().intent;
        assertEquals("garnenia", relogin.getStringExtra(LBXBaseActivity.KEY_EDITION_CODE));
        // Cancelling that login makes the index show the expiry notice.
        shadowOf(index).receiveResult(relogin, android.app.Activity.RESULT_CANCELED, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your access to this item has expired.", shadowOf(dialog).getMessage().toString());
    }
}
