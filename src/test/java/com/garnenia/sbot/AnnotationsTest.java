/*
 * Drives a leaf's annotations screen through the app. Annotations come from the server the first
 * time, are shown again from storage while the server is down, can be refreshed behind a progress
 * dialog, and open their link when clicked. The helpers open the screen from a leaf's menu and
 * read its rows, and the tests use LeafTest to install the packages and open the leaf.
 */
package com.garnenia.sbot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AnnotationsTest extends AppTest {

    static LBXAnnotationsActivity annotations(LBXLeafActivity leaf) {
        shadowOf(leaf).clickMenuItem(R.id.annotations);
        return BrowseTest.follow(leaf, LBXAnnotationsActivity.class);
    }

    /**
     * The screen lists into its own caselaw_list view, so AppTest.rows, which reads R.id.list,
     * cannot be used here; before an adapter is set this gives an empty list.
     */
    static List<String> rows(LBXAnnotationsActivity screen) {
        ListView list = screen.findViewById(R.id.caselaw_list);
        List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    @Test
    public void annotationsAreFetchedOnceStoredListedAndOpenTheirLink() throws Exception {
        LBXLeafActivity leaf = LeafTest.installed("s101");
        LBXAnnotationsActivity screen = annotations(leaf);
        waitFor(() -> rows(screen).size() == 2);
        assertEquals(Arrays.asList(
                "J. Rivera: Plural includes singular / Courts read a person to include a company unless the context says otherwise.",
                "A. Chen: Definition of person / See the note on corporations in Section 301."), rows(screen));

        // A second screen still gets both rows with no server, so the first fetch was kept.
        withServerDown(() -> {
            LBXAnnotationsActivity stored = annotations(leaf);
            waitFor(() -> rows(stored).size() == 2);
        });
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading...", shadowOf((ProgressDialog) loading).getMessage().toString());
        waitFor(() -> !loading.isShowing());
        waitFor(() -> rows(screen).size() == 2);
        // Row 1 is the second annotation, and its click starts a viewer on that annotation's own
        // address.
        shadowOf((ListView) screen.findViewById(R.id.caselaw_list)).performItemClick(1);
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://www.vendor.example/annotations/civil/s101/2", link.getDataString());

        // Bookmarking the leaf still works from here; the bookmarks list holds a package header
        // row and then the leaf row.
        shadowOf(leaf).clickMenuItem(R.id.bookmark);
        LBXBookmarksActivity bookmarks = Robolectric.buildActivity(LBXBookmarksActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup().get();
        waitFor(() -> AppTest.rows(bookmarks).size() == 2);
        assertEquals("Section 101 / Words and phrases", AppTest.rows(bookmarks).get(1));

        LBXAnnotationsActivity minors = annotations(LeafTest.openLeaf("civil", "s201"));
        waitFor(() -> rows(minors).size() == 2);
        ListView list = minors.findViewById(R.id.caselaw_list);
        // Row 0's view is passed as the recycled view for row 1, which has no body; text reads
        // every child, so row 0's body text must be emptied for the row to match.
        View recycled = list.getAdapter().getView(0, null, list);
        assertEquals("B. Okafor: Pending appeal", text(list.getAdapter().getView(1, recycled, list)));
    }

    @Test
    public void aLeafWithoutAnnotationsSaysSo() throws Exception {
        LBXAnnotationsActivity screen = annotations(LeafTest.installed("s102"));
        TextView none = screen.findViewById(R.id.no_annotations);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.no_annotations), none.getText().toString());
    }
}
