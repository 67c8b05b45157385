/*
 * Checks the launcher: the EULA on first start, the package list grouped under owners, the help
 * and web link menu items, and resetting the content. Each test puts packages on disk before
 * starting the index, since accepting the EULA builds the package table from the files then
 * present.
 */
package com.garnenia.sbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IndexTest extends AppTest {

    @Test
    public void firstStartAsksForTheEulaThenListsThePackagesUnderTheirOwners() throws Exception {
        // Civil goes into the misspelled folder, read by reflection because the field is private,
        // and still shows in the list below, so the launcher finds packages there too.
        Field misspelled = LBXExternalStorage.class.getDeclaredField("MISSPELLED_APP_DIRECTORY");
        misspelled.setAccessible(true);
        installPackages((File) misspelled.get(null), "20240101", "civil");
        installPackages("traffic");
        File title = LBXExternalStorage.fileForPath("traffic_20240101.title");
        String json = LBXFileHelper.readFile(title);
        // Cuts the title file at its last brace and ends it with a trailing comma, so {"a":1}
        // becomes {"a":1,\n}; the traffic package must still be listed.
        LBXFileHelper.writeClobbering(title, json.substring(0, json.lastIndexOf('}')).trim() + ",\n}");
        LBXIndexActivity index = startIndexAcceptingEula();
        waitFor(() -> rows(index).size() == 4);
        // Each owner's header row comes before its packages, and each package row reads name /
        // description.
        assertEquals(Arrays.asList("Local Ordinances", "Traffic Code / Rules of the road",
                "State Codes", "Civil Code / Selected titles"), rows(index));
        assertEquals("GarneNia", index.getActionBar().getTitle());

        // A second start goes straight to the list: the accepted EULA is remembered, so no screen
        // is started.
        LBXIndexActivity again = Robolectric.buildActivity(LBXIndexActivity.class).setup().get();
        waitFor(() -> rows(again).size() == 4);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void refusingTheEulaClosesTheApp() {
        LBXIndexActivity index = Robolectric.buildActivity(LBXIndexActivity.class).setup().get();
        waitFor(() -> shadowOf(index).peekNextStartedActivityForResult() != null);
        Intent eula = shadowOf(index).getNextStartedActivityForResult().intent;
        assertEquals(LBXEulaActivity.class.getName(), eula.getComponent().getClassName());

        LBXEulaActivity screen = Robolectric.buildActivity(LBXEulaActivity.class, eula).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.eula_text)).getText().toString().startsWith("END USER"));
        screen.findViewById(R.id.refuse_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // Handing the refusal back to the index closes it.
        shadowOf(index).receiveResult(eula, Activity.RESULT_CANCELED, null);
        assertTrue(index.isFinishing());
    }

    @Test
    public void helpShowsTheTextForTheScreensHelpType() {
        LBXIndexActivity index = startIndexAcceptingEula();
        shadowOf(index).clickMenuItem(R.id.help);
        Intent intent = shadowOf(index).getNextStartedActivity();
        // The index asks for help type 0; changing the extra to 3 gives the search text from the
        // same string array.
        assertEquals(0, intent.getIntExtra(LBXBaseActivity.HELP_KEY, -1));
        LBXHelpActivity help = Robolectric.buildActivity(LBXHelpActivity.class, intent).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.help_text)).getText().toString().startsWith("The Index lists"));

        intent.putExtra(LBXBaseActivity.HELP_KEY, 3);
        help = Robolectric.buildActivity(LBXHelpActivity.class, intent).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.help_text)).getText().toString().startsWith("Search finds"));
    }

    @Test
    public void webLinkOpensTheWebSiteInAViewer() {
        LBXIndexActivity index = startIndexAcceptingEula();
        shadowOf(index).clickMenuItem(R.id.weblink);
        Intent intent = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(index.getString(R.string.weblink_url), intent.getDataString());
    }

    @Test
    public void resetContentDeletesThePackagesAndEmptiesTheIndex() throws Exception {
        installPackages("civil");
        LBXIndexActivity index = startIndexAcceptingEula();
        waitFor(() -> rows(index).size() == 2);
        shadowOf(index).clickMenuItem(R.id.reset_content);
        // Reset deletes the package files and rebuilds, leaving no rows, not even an owner header.
        waitFor(() -> rows(index).isEmpty());
        assertFalse(LBXExternalStorage.fileForPath("civil_20240101.sqlite").exists());
    }
}
