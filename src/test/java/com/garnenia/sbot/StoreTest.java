/*
 * Exercises accounts, sign-in and the store against the server. publicLogin() opens the accounts
 * screen and reaches the public edition's login, signIn() answers the account question, types the
 * credentials and returns the answer dialog's message, and storeRoot(), category() and item() walk
 * Index, Libraries, store root, category and item, each waiting for its rows or its button.
 * Downloads start LBXDownloadService, which runDownload() creates and starts by hand; the tests
 * then read the dialogs and the files in external storage. The latest dialog, read through
 * message(), is how most helpers learn what happened.
 */
package com.garnenia.sbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class StoreTest extends AppTest {
    /**
     * Together with System.nanoTime, this counter keeps each generated username distinct between
     * calls in one run.
     */
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    static String message() {
        // Only an AlertDialog's message counts; any other latest dialog, or none, reads as the
        // empty string, which the waits treat as no answer yet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : "";
    }

    /**
     * Opens Accounts and the public edition's login: straight on while no edition is signed in,
     * else from its row, with "Change login".
     */
    static LBXLoginActivity publicLogin() {
        // An ACTION_EDIT intent opens the accounts list.
        LBXEditionsActivity editions = Robolectric.buildActivity(LBXEditionsActivity.class,
                new Intent(Intent.ACTION_EDIT)).setup().get();
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Every queued start-for-result intent is drained and the one aimed at the login
            // screen kept; the wait ends when that login was started or the list shows rows
            // instead.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(editions).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent().getClassName().equals(LBXLoginActivity.class.getName())) started[0] = next.intent;
            }
            return started[0] != null || !rows(editions).isEmpty();
        });
        if (started[0] == null) {
            // With rows shown, clicking row 1 starts the public edition's login.
            shadowOf((ListView) editions.findViewById(R.id.list)).performItemClick(1);
            started[0] = shadowOf(editions).getNextStartedActivityForResult().intent;
        }
        Intent intent = started[0];
        LBXLoginActivity login = Robolectric.buildActivity(LBXLoginActivity.class, intent).setup().get();
        // A login started for a signed-in edition first shows "You are signed in.", and OK moves
        // it on to the account question.
        if (intent.getBooleanExtra(LBXBaseActivity.KEY_SIGNED_IN, false)) {
            assertEquals("You are signed in.", ((TextView) login.findViewById(R.id.credentials_request)).getText().toString());
            login.findViewById(R.id.ok_button).performClick();
        }
        waitFor(() -> message().equals("Do you have a GarneNia account?"));
        return login;
    }

    /** Presses the answer dialog's button, which asks again. */
    static void retry() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the retry button, the account question must be showing again before the next
        // signIn.
        waitFor(() -> message().equals("Do you have a GarneNia account?"));
    }

    /** Answers "Do you have an account?", enters the credentials and waits for the answer's dialog. */
    static String signIn(LBXLoginActivity login, boolean create, String username, String password) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
                create ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that holds at once, used as a pause between answering the question and
        // filling in the fields.
        waitFor(() -> true);
        ((EditText) login.findViewById(R.id.username_edit)).setText(username);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        // Clearing the dialogs first keeps message() from returning the account question or an
        // earlier answer, and the wait also skips "Verifying...".
        ShadowDialog.reset();
        login.findViewById(R.id.ok_button).performClick();
        waitFor(() -> !message().isEmpty() && !message().equals("Verifying..."));
        return message();
    }

    static String newUsername() {
        // Generated usernames look like "reader3.<nanoTime>@example.com", so they pass the email
        // check.
        return "reader" + ACCOUNTS.incrementAndGet() + "." + System.nanoTime() + "@example.com";
    }

    /** Creates an account in the public edition through the app, then signs in with it. */
    static String signedIn() {
        String username = newUsername();
        // Creating the account through signIn is what leaves the public edition signed in for the
        // caller.
        assertEquals("Your account has been created.", signIn(publicLogin(), true, username, "secret"));
        return username;
    }

    @Test
    public void signInCreatesAnAccountThenSignsInWithIt() {
        LBXLoginActivity login = publicLogin();
        // The login screen shows the edition's logo and a description starting "The public
        // library".
        waitFor(() -> login.findViewById(R.id.logo_view).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) login.findViewById(R.id.item_detail)).getText().toString().startsWith("The public library"));
        // The user database's edition is switched before the account is created, and the switch
        // must report success.
        assertTrue(LBXDbManager.getUserDatabase().updateEdition("garnenia"));
        String username = newUsername();
        assertEquals("Your account has been created.", signIn(login, true, username, "secret"));
        assertEquals("Your credentials were accepted. Thank you.", signIn(publicLogin(), false, username, "secret"));
    }

    @Test
    public void everySignInAnswerShowsItsDialog() throws Exception {
        String username = newUsername();
        LBXLoginActivity login = publicLogin();
        // An invalid email address is rejected, and retry brings the question back on the same
        // login screen.
        assertTrue(signIn(login, true, "not-an-address", "secret").startsWith("Please enter a valid email address"));
        retry();
        // Signing in with a username that was never created fails with a not-found message.
        assertTrue(signIn(login, false, username, "secret").startsWith("Your login failed because the username was not found"));
        retry();
        // After two failed answers the same screen can still create the account.
        assertEquals("Your account has been created.", signIn(login, true, username, "secret"));

        login = publicLogin();
        // Creating an account under a taken username fails, and a wrong password is refused.
        assertTrue(signIn(login, true, username, "other").startsWith("Your account could not be created"));
        retry();
        assertEquals("Your credentials were not recognized by GarneNia.", signIn(login, false, username, "wrong"));
        LBXLoginActivity offline = publicLogin();
        // With the server down the answer is the connection failure, not a credentials message.
        withServerDown(() -> assertEquals("A connection to the server could not be established.",
                signIn(offline, false, username, "secret")));
    }

    @Test
    public void accountsListSignedInEditionsFirst() {
        signedIn();
        LBXEditionsActivity editions = Robolectric.buildActivity(LBXEditionsActivity.class,
                new Intent(Intent.ACTION_EDIT)).setup().get();
        // Two rows per edition, status then name and detail, with the signed-in edition listed
        // first.
        waitFor(() -> rows(editions).size() == 4);
        assertEquals(Arrays.asList("Signed in", "GarneNia / Library activated.", "Not signed in",
                "Law Library / Members only."), rows(editions));
        // Row 3 opens the members-only edition's login, titled with that edition's name.
        LBXLoginActivity login = BrowseTest.open(editions, 3, LBXLoginActivity.class);
        assertEquals("Law Library", login.getActionBar().getTitle());
        // The returned value is the rejection dialog's title, not its message.
        assertEquals("No access", signInMembersOnly(login));

        ContentValues member = new ContentValues();
        member.put("username", "member@example.com");
        // The expiration is in seconds, one hour ahead: a clock at 1,700,000,000,000 ms gives
        // "1700003600".
        member.put("expiration", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        // A login row for lawlib is written straight through the provider, with no sign-in.
        app.getContentResolver().update(LBXProvider.ContentURI.LOGIN, member, "edition", new String[] {"lawlib"});
        LBXEditionsActivity allActive = Robolectric.buildActivity(LBXEditionsActivity.class,
                new Intent(Intent.ACTION_EDIT)).setup().get();
        // Once both editions are active the list has three rows, and the third shows the law
        // library as activated.
        waitFor(() -> rows(allActive).size() == 3);
        assertEquals("Law Library / Library activated.", rows(allActive).get(2));
    }

    /**
     * Fills in fixed member credentials with no account question first and waits for the rejection
     * dialog.
     */
    private static String signInMembersOnly(LBXLoginActivity login) {
        ((EditText) login.findViewById(R.id.username_edit)).setText("member@example.com");
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret");
        login.findViewById(R.id.ok_button).performClick();
        waitFor(() -> message().startsWith("Your credentials were not recognized by Law Library"));
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    /** Index -> Store: the single signed-in library goes straight to its store root. */
    static LBXStoreRootActivity storeRoot() {
        // Signing in first leaves one library signed in, so Libraries goes straight on to its
        // store root.
        signedIn();
        LBXIndexActivity index = startIndexAcceptingEula();
        // The add menu item on the index opens the Libraries screen.
        shadowOf(index).clickMenuItem(R.id.add);
        LBXLibrariesActivity libraries = BrowseTest.follow(index, LBXLibrariesActivity.class);
        LBXStoreRootActivity root = BrowseTest.follow(libraries, LBXStoreRootActivity.class);
        waitFor(() -> rows(root).size() == 2);
        return root;
    }

    static LBXStoreCategoryActivity category(LBXStoreRootActivity root, int row) {
        LBXStoreCategoryActivity category = BrowseTest.open(root, row, LBXStoreCategoryActivity.class);
        waitFor(() -> !rows(category).isEmpty());
        return category;
    }

    static LBXStoreItemActivity item(LBXStoreCategoryActivity category, int row) {
        LBXStoreItemActivity item = BrowseTest.open(category, row, LBXStoreItemActivity.class);
        // The item screen counts as loaded once its download button is visible.
        waitFor(() -> item.findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
        return item;
    }

    /** Runs the download service that a screen started, as the system would. */
    static void runDownload(android.app.Activity screen) {
        // Robolectric does not run started services, so the intent queued on the screen is checked
        // and the service is built and started with start id 1.
        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(LBXDownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LBXDownloadService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void storeDownloadsAnItemAndTheIndexListsIt() {
        LBXStoreRootActivity root = storeRoot();
        // The root lists each category with its item count.
        assertEquals(Arrays.asList("State Codes / 2 items", "Bundles / 1 item"), rows(root));
        LBXStoreCategoryActivity category = category(root, 0);
        assertEquals(Arrays.asList("Civil Code / Selected titles", "Traffic Code / Rules of the road"), rows(category));
        LBXStoreItemActivity item = item(category, 0);
        assertEquals("Civil Code (Selected titles)", ((TextView) item.findViewById(R.id.item_title)).getText().toString());

        item.findViewById(R.id.download_button).performClick();
        runDownload(item);
        waitFor(() -> message().equals("Download complete."));
        // The progress dialog "Updating index..." must have appeared at some point before the
        // completion message.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && "Updating index...".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // Dismissing the completion dialog leads back to the index, which now lists the downloaded
        // item under its category.
        LBXIndexActivity index = BrowseTest.follow(item, LBXIndexActivity.class);
        waitFor(() -> rows(index).size() == 2);
        assertEquals(Arrays.asList("State Codes", "Civil Code / Selected titles"), rows(index));
    }

    @Test
    public void downloadAllInstallsTheCategory() {
        LBXStoreCategoryActivity category = category(storeRoot(), 0);
        // The same category screen is rebuilt for an unknown category, "Maps".
        Intent unknown = new Intent(category.getIntent()).putExtra("com.garnenia.keys.category", "Maps");
        ActivityController<LBXStoreCategoryActivity> missing =
                Robolectric.buildActivity(LBXStoreCategoryActivity.class, unknown).setup();
        shadowOf(missing.get()).clickMenuItem(R.id.download_all);
        // Download all for it shows the no-connection message and starts no service.
        waitFor(() -> message().equals(missing.get().getString(R.string.message_no_connection)));
        assertNull(shadowOf(missing.get()).getNextStartedService());
        // The failed screen is paused before the real category is used.
        missing.pause();

        shadowOf(category).clickMenuItem(R.id.download_all);
        runDownload(category);
        waitFor(() -> message().equals("Download complete."));
        // Download all installs every item of the category, so both files exist.
        assertTrue(LBXExternalStorage.fileForPath("civil_20240101.sqlite").exists());
        assertTrue(LBXExternalStorage.fileForPath("traffic_20240301.title").exists());
    }

    @Test
    public void aBulkItemIsAnsweredUnpaid() {
        // Row 1 of the root is Bundles; downloading its item shows the no-connection message, and
        // no file is written.
        LBXStoreItemActivity item = item(category(storeRoot(), 1), 0);
        item.findViewById(R.id.download_button).performClick();
        waitFor(() -> message().equals(item.getString(R.string.message_no_connection)));
        assertFalse(LBXExternalStorage.fileForPath("codes.bulk_20240101.sqlite").exists());
    }

    @Test
    public void aFailedDownloadIsRetried() throws Exception {
        LBXStoreItemActivity item = item(category(storeRoot(), 0), 1);
        item.findViewById(R.id.download_button).performClick();
        // With external storage unmounted the service reports that storage is missing; it is
        // mounted again for the next attempt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        runDownload(item);
        waitFor(() -> message().contains("could not find your device's external storage"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        item.findViewById(R.id.download_button).performClick();
        // With the server down the service ends in the installation error.
        withServerDown(() -> {
            runDownload(item);
            waitFor(() -> message().equals("There was an error installing the application data."));
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // No click this time: the error dialog's button started the download again, and this run
        // completes.
        runDownload(item);
        waitFor(() -> message().equals("Download complete."));
        assertTrue(LBXExternalStorage.fileForPath("traffic_20240301.sqlite").exists());
    }
}
