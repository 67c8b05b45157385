/*
 * Walks the package tree from the launcher down to a leaf, and checks the branch menu items that
 * change depth or go up. Each step clicks a list row or menu item, waits for the started intent,
 * and builds the screen it names, so every screen is a new activity on the intent the app sent.
 * openPackage gives the root branch of a newly installed package.
 */
package com.garnenia.sbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BrowseTest extends AppTest {

    /** Clicks a row and starts the screen that the click asks for. */
    static <T extends Activity> T open(Activity from, int row, Class<T> type) {
        ListView list = from.findViewById(R.id.list);
        shadowOf(list).performItemClick(row);
        return follow(from, type);
    }

    /**
     * Fails unless the next started screen is of the given type; the source is paused before the
     * new screen is built, as when one screen covers another.
     */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static LBXBranchActivity openPackage(String code) throws Exception {
        installPackages(code);
        LBXIndexActivity index = startIndexAcceptingEula();
        // The index shows an owner header at row 0 and the package at row 1, which is the row
        // clicked.
        waitFor(() -> rows(index).size() == 2);
        LBXBranchActivity root = open(index, 1, LBXBranchActivity.class);
        waitFor(() -> !rows(root).isEmpty());
        return root;
    }

    @Test
    public void browsesFromTheIndexThroughBranchesToALeaf() throws Exception {
        LBXBranchActivity root = openPackage("civil");
        assertEquals("Civil Code", root.getActionBar().getTitle());
        assertEquals(Arrays.asList("Division 1 / Persons", "Division 2 / Property"), rows(root));

        LBXBranchActivity division = open(root, 0, LBXBranchActivity.class);
        waitFor(() -> rows(division).size() == 2);
        LBXBranchActivity part = open(division, 0, LBXBranchActivity.class);
        waitFor(() -> rows(part).size() == 2);
        assertEquals("Part 1", part.getActionBar().getTitle());
        LBXLeafActivity leaf = open(part, 1, LBXLeafActivity.class);
        waitFor(() -> "Section 102".equals(leaf.getActionBar().getTitle()));
    }

    @Test
    public void expandAndCollapseChangeTheDepthAndKeepIt() throws Exception {
        LBXBranchActivity root = openPackage("civil");
        shadowOf(root).clickMenuItem(R.id.expand);
        waitFor(() -> rows(root).size() == 6);
        // Expanded, each division heads its own rows and shows as one text joined by a colon,
        // while its children keep number and caption as two texts.
        assertEquals(Arrays.asList("Division 1 : Persons", "Part 1 / General Provisions", "Part 2 / Capacity",
                "Division 2 : Property", "Section 301 / Ownership", "Section 302 / Liability of owners"), rows(root));

        // A new screen on the same intent opens at the expanded depth, so the depth is stored and
        // not kept only in the screen; collapsing is kept the same way.
        LBXBranchActivity again = Robolectric.buildActivity(LBXBranchActivity.class, root.getIntent()).setup().get();
        waitFor(() -> rows(again).size() == 6);
        shadowOf(again).clickMenuItem(R.id.collapse);
        waitFor(() -> rows(again).size() == 2);
        LBXBranchActivity collapsed = Robolectric.buildActivity(LBXBranchActivity.class, root.getIntent()).setup().get();
        waitFor(() -> rows(collapsed).size() == 2);
    }

    @Test
    public void upGoesToTheParentOrOffersTheAncestors() throws Exception {
        LBXBranchActivity root = openPackage("civil");
        LBXBranchActivity division = open(root, 0, LBXBranchActivity.class);
        waitFor(() -> rows(division).size() == 2);
        LBXBranchActivity part = open(division, 0, LBXBranchActivity.class);
        waitFor(() -> rows(part).size() == 2);

        // Up from a division, one level below the root, starts the root and finishes the division.
        shadowOf(division).clickMenuItem(R.id.up);
        LBXBranchActivity parent = follow(division, LBXBranchActivity.class);
        waitFor(() -> "Civil Code".equals(parent.getActionBar().getTitle()));
        assertTrue(division.isFinishing());

        // From a part two levels down, Up offers a list of three ancestors instead, the last being
        // the division and the first leading to the index.
        shadowOf(part).clickMenuItem(R.id.up);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("Division 1", dialog.getListView().getAdapter().getItem(2));
        shadowOf(dialog.getListView()).performItemClick(0);
        assertEquals(LBXIndexActivity.class.getName(), shadowOf(part).getNextStartedActivity().getComponent().getClassName());

        // The home button on the root goes to the index.
        shadowOf(root).clickMenuItem(android.R.id.home);
        assertEquals(LBXIndexActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }
}
