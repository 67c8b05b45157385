/*
 * Shows the annotations for the current address and downloads them when none are stored locally.
 * onCreate reads the node's title, subtitle and type, then displayCaselaw queries the stored
 * annotations. If there are none, updateCaselaw starts a background thread that fetches the notes
 * as JSON and posts a result runnable to the main-thread handler. On success the notes are written
 * back through the content resolver, and displayCaselaw runs again to show them. mNotes,
 * mNoResults and mDownloadThread are shared between the download thread and the main thread.
 */
package com.garnenia.sbot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBXAnnotationsActivity extends LBXBaseActivity {


    private static final String TAG = "LBXAnnotationsActivity";
    public static final String ADDRESS_KEY     = "com.garnenia.garnenia.address";
    /**
     * Non-null while a download runs; updateCaselaw checks it to avoid starting a second one, and
     * both result runnables clear it.
     */
    private StoppableThread mDownloadThread = null;
    private Handler mHandler;
    /**
     * Written by the download thread, then read and cleared on the main thread in
     * onCaselawUpdated.
     */
    private JSONArray mNotes;
    protected ListView mCaselawList;
    private String mTitle, mSubtitle, mType;
    /**
     * Set when a download returns no notes or fails. The next displayCaselaw then shows the empty
     * message instead of starting yet another download, which would otherwise repeat without end.
     */
    private boolean mNoResults = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so runnables posted from the download thread run on the UI
        // thread.
        mHandler = new Handler();
        mCaselawList = (ListView) findViewById(R.id.caselaw_list);

        mCaselawList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                // Each row must have a "link" column; it is opened with ACTION_VIEW by whatever
                // app handles that URI.
                String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                startActivity(intent);
            }
        });

        showImageButton(R.drawable.ic_menu_refresh, new View.OnClickListener() {
            public void onClick(View v) {
                onRefreshRequested();
            }
        });

        // The leaf's title, subtitle and type are stored with its annotations
        loadQuery(LBXLoader.NODE, mAddress.queryBuilder(LBXProvider.Projection.STUB), new LBXQueryListener() {
            public void onFinish(Cursor cursor) {
                if (cursor != null && cursor.moveToFirst()) {
                    mTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    mSubtitle = cursor.getString(cursor.getColumnIndexOrThrow("subtitle"));
                    mType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                }
            }
        });

        // Stored annotations are shown first; a download only starts when displayCaselaw finds
        // none.
        if (mDownloadThread == null) {
            displayCaselaw();
        }
    }

    @Override
    public void onRefreshRequested() {
        if (mDownloadThread != null) {
            mDownloadThread.sendStop();
            mDownloadThread = null;
        }
        mNoResults = false;
        updateCaselaw();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.annotations_options_menu, menu);
        return true;
    }

    protected void onLeafRequested() {
        Intent intent = new Intent(getApplicationContext(), LBXLeafActivity.class);
        // The address travels as its toString form, the format LBXAddress.fromString reads.
        intent.putExtra(ADDRESS_KEY, mAddress.toString());
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
    }

    protected void onRuleTextRequested() {
        // Opens another instance of this same activity for the same address.
        Intent intent = new Intent(getApplicationContext(), LBXAnnotationsActivity.class);
        intent.putExtra(ADDRESS_KEY, mAddress.toString());
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case LBXDialog.PROGRESS:
                dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage("Loading...");
                return dialog;
            default:
                return null;
        }
    }

    private void updateCaselaw() {
        // The progress dialog is shown before the thread starts and is dismissed by whichever
        // result runnable runs.
        if (mDownloadThread == null) {
            showDialog(LBXDialog.PROGRESS);
            mDownloadThread = newDownloadThread();
            mDownloadThread.start();
        }
    }

    private void displayCaselaw() {
        loadQuery(
                LBXLoader.CASELAW,
                mAddress.queryBuilder(LBXProvider.Projection.CASELAW),
                new LBXQueryListener() {
                    public void onFinish(Cursor cursor) {
                        // mNoResults is checked first, so after an empty or failed download the
                        // empty message is shown and no new download starts.
                        if (mNoResults) {
                            onNoListResults();
                        } else if (cursor == null || !cursor.moveToFirst()) {
                            updateCaselaw();
                        } else {
                            mCaselawList.setAdapter(new LBXAnnotationAdapter(getApplicationContext(), cursor));
                        }
                    }
                    public void onReset() {
                        // Detaches the cursor from the adapter when the loader resets, so the list
                        // no longer reads from it.
                        CursorAdapter adapter = (CursorAdapter) mCaselawList.getAdapter();
                        if (adapter != null) {
                            adapter.swapCursor(null);
                        }
                    }
                });

    }

    private StoppableThread newDownloadThread() {
        return new StoppableThread() {
            public void run() {

                List<NameValuePair> data = new ArrayList<NameValuePair>(2);
                // The packagecode is sent without the client suffix (see
                // LBXAddress.clientIndependentPackagecode).
                data.add(new BasicNameValuePair("packagecode", mAddress.clientIndependentPackagecode()));
                data.add(new BasicNameValuePair("keycode", mAddress.keycode()));


                Log.i(TAG, "Sending " + mAddress.clientIndependentPackagecode() );
                Log.i(TAG, "Sending " + mAddress.keycode());


                // Get Information
                String url = LBXServer.FLIPWIKI_NOTES_URL;

                JSONObject json;
                // The flag is checked both before and after the blocking request, so a stop that
                // arrives during the request discards its result.
                if (shouldContinue) {
                    json = (JSONObject) LBXServer.getJSON(url, data);
                } else {
                    return;
                }
                if (!shouldContinue) {
                    return;
                }


                try {
                    // A null or non-object result makes this line or the cast throw; the general
                    // catch below then takes the error path.
                    mNotes =  json.getJSONArray("notes");
                    if (mNotes.length() == 0)
                    {
                        // An empty array still posts onCaselawUpdated, which stores "[]".
                        // mNoResults then makes the display show the empty message.
                        mNoResults = true;
                    }
                    mHandler.post(onCaselawUpdated);

                } catch (JSONException e) {
                    Log.e(TAG, "Formatting error in downloaded caselaw: aborting");
                    mNoResults = true;
                    mHandler.post(onCaselawError);
                } catch (Exception e) {
                    String message = e.getMessage();
                    Log.e(TAG, message == null ? "Null message" : message);
                    mNoResults = true;
                    mHandler.post(onCaselawError);
                }
            }
        };
    }

    /**
     * Clears the shared state, then shows the alert. It then redisplays, and because mNoResults is
     * set, the empty message appears rather than another download starting.
     */
    private Runnable onCaselawError = new Runnable() {
        public void run() {
            mNotes = null;
            mDownloadThread = null;
            dismissDialog(LBXDialog.PROGRESS);
            AlertDialog.Builder builder = new AlertDialog.Builder(LBXAnnotationsActivity.this);
            builder.setTitle("Error")
                    .setMessage("GarneNia was not able to retrieve annotations.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
            displayCaselaw();
        }
    };

    private Runnable onCaselawUpdated = new Runnable() {
        public void run() {

            ContentValues values = new ContentValues();
            // Title, subtitle and type come from the node query in onCreate; they are still null
            // if that query has not finished.
            values.put("title", mTitle);


            values.put("subtitle", mSubtitle);
            values.put("type", mType);



            values.put("notes", mNotes.toString());
            // Stores the notes as JSON text through the provider. displayCaselaw then queries
            // again and finds rows to show.
            getContentResolver().update(mAddress.toUri(), values, LBXProvider.Selection.CASELAW, null);
            mNotes = null;
            mDownloadThread = null;
            dismissDialog(LBXDialog.PROGRESS);
            displayCaselaw();
        }
    };







    protected void onNoListResults() {
        TextView empty = (TextView) findViewById(R.id.no_annotations);
        // The no_annotations view is made visible only here.
        empty.setVisibility(View.VISIBLE);

        empty.setText(R.string.no_annotations);
    }

    @Override
    protected int getHelpType() {
        return 2;
    }
    @Override
    protected void setView() {
        super.setContentView(R.layout.annotations);
    }


    /**
     * Stops cooperatively: sendStop only sets the flag, which run checks at fixed points; the
     * thread is never interrupted.
     */
    private class StoppableThread extends Thread {
        public boolean shouldContinue = true;

        public void sendStop() {
            shouldContinue = false;
        }
    }
}
