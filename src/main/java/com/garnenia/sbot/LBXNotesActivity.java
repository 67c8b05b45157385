/*
 * Shows and edits the note attached to one index node, identified by mAddress from the base
 * activity. onCreate runs two queries: one fills the title views and keeps title, subtitle and
 * type, and the other loads note_text and calls showNoteText. The edit button swaps the note panel
 * for an editor. There, Done writes the text back with saveEdits, Cancel drops it, and Delete
 * saves an empty note. The section-text button saves pending edits, then either returns to the
 * leaf screen that opened this one or starts that screen.
 */
package com.garnenia.sbot;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An activity to display the notes of a given node within the index hierarchy.
 */
public class LBXNotesActivity extends LBXBaseActivity {

    private static final String TAG = "LBXNotesActivity";

    /**
     * Extra key carrying the node address as text, passed on to the leaf activity.
     */
    public static final String ADDRESS_KEY = "com.garnenia.garnenia.address";
    /**
     * Only the presence of this extra is checked; it marks a launch from the leaf screen.
     */
    public static final String LEAF_KEY = "com.garnenia.garnenia.leaf";

    private String mTitle;
    private String mSubtitle;
    private String mType;
    /**
     * False while the editor panel is open with text that was neither saved nor cancelled;
     * onSectionTextRequested saves when it is false.
     */
    private boolean mIsSaved = true;
    private boolean mIsFromLeaf;

    /**
     * Last loaded or saved note text; null when no note row was found.
     */
    protected String mText;
    protected TextView mNoteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFromLeaf = getIntent().hasExtra(LEAF_KEY);

        // Gather information about this section of the code, and load it into the
        // displays and internal data vars.
        loadQuery(LBXLoader.NODE,
                mAddress.queryBuilder(LBXProvider.Projection.STUB),
                new LBXBaseActivity.LBXQueryListener() {
                    public void onFinish(Cursor cursor) {
                        if (cursor != null && cursor.moveToFirst()) {
                            mAddress.updateFromCursor(cursor);
                            mTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                            mSubtitle = cursor.getString(cursor.getColumnIndexOrThrow("subtitle"));
                            mType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                            setLBXTitle(mTitle + "\nNotes");

                            // Joins title and subtitle; for example title "Rule 5" with subtitle
                            // "Scope" gives "Rule 5 : Scope", and a null or empty subtitle leaves
                            // just "Rule 5".
                            StringBuilder buf = new StringBuilder(mTitle);
                            if (mSubtitle != null && mSubtitle.length() > 0)
                                buf.append(" : ").append(mSubtitle);
                            String titleText = buf.toString();
                            ((TextView) findViewById(R.id.note_title)).setText(titleText);
                            ((TextView) findViewById(R.id.editor_title)).setText(titleText);
                        }
                        else {
                            // Error - no node found
                            finish();
                        }
                    }
                }
        );

        // Starts the note query; showNoteText runs from its callback, so the note area and button
        // labels are set only when it returns.
        readNoteText();
        showTextButton("Section text", new View.OnClickListener() {
            public void onClick(View v) {
                onSectionTextRequested();
            }
        });

        View button = findViewById(R.id.edit_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onEditRequested();
            }
        });

        button = findViewById(R.id.delete_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDeleteRequested();
            }
        });
    }

    /**
     * Plays the same grow and shrink transition as onSectionTextRequested when going back to the
     * leaf screen.
     */
    @Override
    public void onBackPressed() {
        finish();
        if (mIsFromLeaf)
            overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notes_options_menu, menu);
        return true;
    }

    @Override
    protected void onSectionTextRequested() {
        // Keeps editor text that is still open before leaving this screen.
        if (!mIsSaved) {
            saveEdits();
        }
        if (mIsFromLeaf)
            finish(); // avoid stacking this activity
        else {
            Intent intent = new Intent(getApplicationContext(), LBXLeafActivity.class);
            intent.putExtra(ADDRESS_KEY, mAddress.toString());
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        }
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
    }

    /**
     * Copies the saved text into the editor and marks it unsaved until Done or Cancel; the two
     * button listeners are set again on each call, replacing the earlier ones.
     */
    protected void onEditRequested() {
        EditText editText = (EditText) findViewById(R.id.edittext);
        editText.setText(mText);
        mIsSaved = false;

        findViewById(R.id.notes_panel).setVisibility(View.GONE);
        findViewById(R.id.editor_panel).setVisibility(View.VISIBLE);

        View button = findViewById(R.id.done_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Order matters: saveEdits updates mText before showNoteText displays it.
                saveEdits();
                showNoteText();
                setEditorView();
            }
        }) ;

        button = findViewById(R.id.cancel_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only resets the flag; mText keeps the last saved text, and the editor is
                // refilled from it on the next edit.
                mIsSaved = true;
                showNoteText();
                setEditorView();
            }
        }) ;
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Toggles rather than shows the keyboard; setEditorView toggles it again when the editor
        // closes, so the two calls work as a pair.
        imm.toggleSoftInput(0, 0);
    }

    /**
     * Deleting writes an empty note_text rather than removing anything, and showNoteText then
     * shows the placeholder and hides this button.
     */
    protected void onDeleteRequested() {
        ((EditText) findViewById(R.id.edittext)).setText("");
        saveEdits();
        showNoteText();
    }

    /**
     * Closes the editor panel, shows the notes panel again and toggles the keyboard opened by
     * onEditRequested.
     */
    protected void setEditorView() {
        findViewById(R.id.editor_panel).setVisibility(View.GONE);
        findViewById(R.id.notes_panel).setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);
    }

    /**
     * Reads the editor field, not mText, and sends title, subtitle and type as loaded in onCreate
     * alongside the text.
     */
    protected void saveEdits() {
        mText = ((EditText) findViewById(R.id.edittext)).getText().toString();
        // Update the DB with the current text
        ContentValues vals = new ContentValues();
        vals.put("note_text", mText);
        vals.put("title", mTitle);
        vals.put("subtitle", mSubtitle);
        vals.put("type", mType);
        // Writes through the content resolver to the node's URI with the NOTES selection and no
        // selection arguments.
        getContentResolver().update(mAddress.toUri(), vals, LBXProvider.Selection.NOTES, null);
        mIsSaved = true;
    }

    protected void onRuleTextRequested() {
        Intent intent = new Intent(getApplicationContext(), LBXNotesActivity.class);
        intent.putExtra(ADDRESS_KEY, mAddress.toString());
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    private void showNoteText() {
        // Null and empty text are both treated as no note.
        if (mText != null && mText.length() > 0) {
            mNoteText.setText(mText);
            findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.edit_button)).setText("Edit note");
        }
        else {
            mNoteText.setText("No note for this section.");
            findViewById(R.id.delete_button).setVisibility(View.GONE);
            ((Button)findViewById(R.id.edit_button)).setText("Create note");
        }
    }

    private void readNoteText() {
        mNoteText = (TextView) findViewById(R.id.note_text);
        // Load the note text for this address and display it
        loadQuery(LBXLoader.NOTE, mAddress.queryBuilder(LBXProvider.Projection.NOTE_TEXT),
                new LBXBaseActivity.LBXQueryListener() {
                    public void onFinish(Cursor cursor) {
                        // With no row, mText keeps its earlier value, which is null on first load.
                        if (cursor != null && cursor.moveToFirst()) {
                            mText = cursor.getString(cursor.getColumnIndexOrThrow("note_text"));
                        }
                        showNoteText();
                    }
                });
    }

    /**
     * Only the loading spinner is defined; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case LBXDialog.PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");
            return progressDialog;
        default:
            break;
        }
        return null;
    }

    @Override
    protected void setView() {
        setContentView(R.layout.notes);
    }

    @Override
    protected int getHelpType() {
        return 4;
    }
}
