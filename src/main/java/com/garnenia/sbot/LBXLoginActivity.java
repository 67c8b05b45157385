/*
 * Collects credentials for one edition, sends them to the server on a background thread, and
 * reports the outcome through numbered dialogs that also set the activity's result. onCreate reads
 * the edition name and code from the launching intent and shows the stored edition details. It
 * refreshes those details through the database once storage permission is settled, then picks the
 * signed-in or sign-in layout. In the sign-in layout, the password Enter key and the button call
 * onAccept, which passes the fields to LBXPadlock.dial and shows the returned dialog id on the
 * main thread. Dialog buttons then return to the form, open the index, or finish with RESULT_RETRY
 * or RESULT_QUIT.
 */
package com.garnenia.sbot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Activity for handling login requests.
 */
public class LBXLoginActivity extends LBXBaseActivity {

    private static final String TAG = "LBXLoginActivity";

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private TextView mCredentialsRequest;
    private Button mButton;
    /**
     * Edition display name, used in the title bar and in the store refusal message.
     */
    private String mEditionName;
    /**
     * Edition code sent to the server and used to select the edition row; showNotSignedIn calls
     * equals on it, so the launching intent must supply it.
     */
    private String mEditionCode;
    /**
     * True when the launching intent carries STORE_KEY at all, whatever its value; store launches
     * keep the caller's default result and get a refusal dialog that finishes with RESULT_RETRY.
     */
    private boolean mIsForStore;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * answer.
     */
    final static public int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mEditionName = intent.getStringExtra(KEY_EDITION_NAME);
        mEditionCode = intent.getStringExtra(KEY_EDITION_CODE);
        mIsForStore = intent.hasExtra(STORE_KEY);
        mUsernameEdit = (EditText)findViewById(R.id.username_edit);
        mPasswordEdit = (EditText)findViewById(R.id.password_edit);
        mCredentialsRequest = (TextView)findViewById(R.id.credentials_request);
        mButton = (Button)findViewById(R.id.ok_button);
        // A missing extra counts as not signed in, so the credential form is shown.
        boolean signedIn = intent.getBooleanExtra(KEY_SIGNED_IN, false);

        setLBXTitle(mEditionName);
        // Set first so that leaving through Back or a Quit button reports RESULT_QUIT; the TIMEOUT
        // and store REFUSED buttons overwrite it later.
        if (!mIsForStore) {
            // Default response
            setResult(RESULT_QUIT, new Intent());
        }

        // Shows whatever edition row is already stored, so the screen is filled before the
        // database update below finishes.
        displayEditionInfo();

        // Request storage permission if it is missing below API 33, where it can still be
        // granted; otherwise update the edition info now
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // The answer arrives in onRequestPermissionsResult, which either updates the
                // edition info or finishes; from API 33 on the request is skipped and the update
                // runs at once.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        else
            updateEditionInfo();

        if (signedIn) {
            showSignedIn();
        }
        else {
            showNotSignedIn();
        }
    }

    /**
     * Hides the credential fields and turns the button into a switch to the sign-in form; nothing
     * is sent to the server from this state.
     */
    private void showSignedIn() {
        mCredentialsRequest.setVisibility(View.VISIBLE);
        mCredentialsRequest.setText("You are signed in.");
        mUsernameEdit.setVisibility(View.GONE);
        mPasswordEdit.setVisibility(View.GONE);
        mButton.setText("Change login");
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNotSignedIn();
            }
        });
    }

    /**
     * Clears both fields each time it runs, including from the Retry buttons of the failure
     * dialogs, so a retry starts from blank input.
     */
    private void showNotSignedIn () {
        mCredentialsRequest.setVisibility(View.GONE);
        mUsernameEdit.setVisibility(View.VISIBLE);
        mPasswordEdit.setVisibility(View.VISIBLE);
        mUsernameEdit.setText("");
        mPasswordEdit.setText("");
        mButton.setText("Authorize");
        // Enter on the username field only moves focus; the submit listeners go on the password
        // field through setExistingAccount or setCreateNewAccount.
        mUsernameEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Perform action on key press
                    mPasswordEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // For this one edition code the user first chooses between signing in and creating an
        // account, and each dialog button wires the form for that mode; every other edition goes
        // straight to sign-in.
        if (mEditionCode.equals("garnenia")) {
            // Ask user if they have an account
            showDialog(LBXDialog.IS_CREATING_ACCOUNT); // Do you have an account?
            return;
        }
        setExistingAccount();
    }

    /**
     * Wires both submit paths to a login attempt; setOnKeyListener and setOnClickListener replace
     * any earlier listener, so switching modes does not leave both attached.
     */
    private void setExistingAccount() {
        mPasswordEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Perform action on key press
                    onAccept(false);
                    return true;
                }
                return false;
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAccept(false);
            }
        });
    }

    /**
     * Same wiring as setExistingAccount but with newAccount true, which makes LBXPadlock.dial post
     * to the account-creation URL and read a 403 as an invalid username.
     */
    private void setCreateNewAccount () {
        mPasswordEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Perform action on key press
                    onAccept(true);
                    return true;
                }
                return false;
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAccept(true);
            }
        });
    }

    /**
     * Builds the dialog for each LBXDialog id used by onAccept and showNotSignedIn, and returns
     * null for any other id. When a dialog is shown through Activity.showDialog, the framework
     * builds each id once and reuses it, so code run while building happens only on that first
     * call.
     */
    @Override
    protected Dialog onCreateDialog(final int which) {
        AlertDialog.Builder builder;
        AlertDialog alert;
        switch (which) {
            // Spinner with no buttons; it stays until the callback posted by onAccept dismisses
            // it.
            case LBXDialog.PROGRESS:
                Log.i(TAG, "progress dialog called");
                // This is the progress dialog shown while the account info is POSTed.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Verifying...");
                return progressDialog;
            case LBXDialog.ACCEPTED:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Success")
                        .setMessage("Your credentials were accepted. Thank you.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The only way out of this non-cancelable dialog; it continues to
                                // the index screen.
                                onIndexRequested();
                            }
                        });
                alert = builder.create();
                return alert;
            // Offered only by showNotSignedIn for the edition code it checks; neither button
            // submits anything, they only choose which submit listeners the form gets.
            case LBXDialog.IS_CREATING_ACCOUNT:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Accounts")
                        .setMessage("Do you have a GarneNia account?")
                        .setCancelable(false)
                        .setPositiveButton("Yes, sign in", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setExistingAccount();
                            }
                        })
                        .setNegativeButton("No, create new account", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setCreateNewAccount();
                            }
                        });
                alert = builder.create();
                return alert;
            case LBXDialog.REFUSED:
                builder = new AlertDialog.Builder(this);
                // Store launches report RESULT_RETRY and close, leaving the next step to the
                // activity that started this one.
                if (mIsForStore) {
                    builder.setTitle("No access")
                            .setMessage("Your credentials were not recognized by "
                                + mEditionName + ".")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    setResult(RESULT_RETRY, new Intent());
                                    finish();
                                }
                            });
                }
                else {
                    // This runs while the dialog is being built, not when a button is pressed, so
                    // the result stays RESULT_QUIT whether the user quits or retries and later
                    // leaves.
                    setResult(RESULT_QUIT, new Intent());
                    builder.setTitle("No access")
                            .setMessage("The server refused your credentials. You must be"
                                    + " a member of " + getString(R.string.organization)
                                    + " to use this app.")
                            .setCancelable(false)
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showNotSignedIn();
                                }
                            })
                            .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                }
                alert = builder.create();
                return alert;
            // Reached when dial gets no response at all; both buttons close this screen, and the
            // caller tells retry from quit by RESULT_RETRY versus RESULT_QUIT.
            case LBXDialog.TIMEOUT:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("No connection")
                .setMessage("A connection to the server could not be established.")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        setResult(RESULT_RETRY, intent);
                        finish();
                    }
                })
                .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        setResult(RESULT_QUIT, intent);
                        finish();
                    }
                });
                alert = builder.create();
                return alert;
            // Shown for a 201 reply; like ACCEPTED it continues to the index.
            case LBXDialog.ACCOUNT_CREATED:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Success")
                        .setMessage("Your account has been created.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onIndexRequested();
                            }
                        });
                alert = builder.create();
                return alert;
            // This and the two dialogs below return to a cleared form through showNotSignedIn,
            // which for the checked edition code asks the account question again.
            case LBXDialog.USER_NOT_FOUND:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("No access")
                        .setMessage("Your login failed because the username was not found in our system.")
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showNotSignedIn();
                            }
                        });
                alert = builder.create();
                return alert;
            case LBXDialog.USER_EXISTS:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Account not created")
                        .setMessage("Your account could not be created because the username is already in use.")
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showNotSignedIn();
                            }
                        });
                alert = builder.create();
                return alert;
            // Shown when an account-creation request gets a 403 reply.
            case LBXDialog.INVALID_USERNAME:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Account not created")
                        .setMessage("Please enter a valid email address as your username. (This is just to create a unique account; GarneNia will never share it.)")
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            showNotSignedIn();
                            }
                        });
                alert = builder.create();
                return alert;
            default:
                break;
        }

        // Null tells the framework that no dialog exists for this id.
        return null;
    }

    /**
     * Submits the current fields in the given mode. The blocking dial call runs on a new thread,
     * and its result is posted through a Handler created here on the main thread. That callback
     * dismisses the spinner and shows the matching dialog. Because the posted runnable runs only
     * after this method returns, the spinner is shown before it is dismissed, even when dial
     * returns at once.
     */
    protected void onAccept(final boolean newAccount) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard so it does not sit over the progress and result dialogs.
        imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
        // Read into finals now because the worker thread captures them; edits made after this
        // point are not sent.
        final String username = mUsernameEdit.getText().toString();
        final String password = mPasswordEdit.getText().toString();
        final String edition = mEditionCode;
        final Runnable onResp = new Runnable() {
            public void run() {
                dismissLBXDialog(LBXDialog.PROGRESS);
                showLBXDialog(LBXDialog.TIMEOUT);
            }
        };

        final Handler handler = new Handler();
        final Thread thread = new Thread() {
            public void run() {
                final int dialogResult =
                    LBXPadlock.dial(LBXLoginActivity.this, username, password, edition, newAccount);
                handler.post(new Runnable() {
                    public void run () {
                        dismissLBXDialog(LBXDialog.PROGRESS);
                        // dialogResult is an LBXDialog id; for example a 400 reply gives
                        // USER_NOT_FOUND, whose Retry button returns to the form.
                        showLBXDialog(dialogResult);
                    }
                });
            }
        };
        if (thread.isAlive() == false) {
            thread.start();
        }
        showLBXDialog(LBXDialog.PROGRESS);

     }

    @Override
    protected void setView() {
        setContentView(R.layout.login);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only the storage request code is handled; other codes fall through with no effect.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    updateEditionInfo();

                } else {
                    // Denial, including a cancelled request with empty arrays, closes the screen
                    // with the result set in onCreate: RESULT_QUIT unless launched for the store.
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Called from onCreate or the permission callback, both on the main thread, so the Handler
     * created below posts onFinish back there; displayEditionInfo then queries the row again after
     * updateEdition has returned.
     */
    private void updateEditionInfo() {
        final Runnable onFinish = new Runnable() {
            public void run() {
                displayEditionInfo();
            }
        };
        // Update the edition in the database on a background thread, then refresh the display
        final Handler handler = new Handler();
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                LBXDbManager.getUserDatabase().updateEdition(mEditionCode);
                handler.post(onFinish);
            }
        });
        thread.start();
    }

    /**
     * Queries the extended edition row for mEditionCode and fills the detail text and logo from
     * its first row only.
     */
    private void displayEditionInfo() {
        loadQuery(LBXLoader.EDITION,
                new LBXQueryBuilder(null, LBXProvider.Projection.EDITION_EXTENDED, LBXProvider.Selection.EDITION, mEditionCode),
                new LBXBaseActivity.LBXQueryListener() {
                    public void onFinish(Cursor cursor) {
                        String description = null;
                        Bitmap bitmap = null;
                        // A null or empty cursor leaves description and bitmap null, which keeps
                        // the current detail text and hides the logo.
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                description =
                                        cursor.getString(
                                                cursor.getColumnIndexOrThrow("description"));
                                byte[] imageBlob =
                                        cursor.getBlob(
                                                cursor.getColumnIndexOrThrow("image"));

                                // decodeByteArray returns null for bytes it cannot decode, so an
                                // unreadable image also hides the logo rather than throwing.
                                if (imageBlob != null)
                                    bitmap = BitmapFactory.decodeByteArray(imageBlob,0, imageBlob.length);
                            }
                        }
                        if (description != null) {
                            TextView detail = (TextView) findViewById(R.id.item_detail);
                            detail.setText(description);
                        }
                        ImageView imageview = (ImageView) findViewById(R.id.logo_view);
                        if (bitmap == null)
                            imageview.setVisibility(View.GONE);
                        else {
                            imageview.setImageBitmap(bitmap);
                            imageview.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
    }
}
