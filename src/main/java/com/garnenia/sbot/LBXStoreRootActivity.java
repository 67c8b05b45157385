/*
 * Shows the store categories for one edition. onCreate reads the edition name and code from the
 * launching intent, shows a progress dialog, and looks up the stored username for that edition
 * through loadQuery. Only after that query finishes does a worker thread post the edition code and
 * username to the inventory URL and parse the JSON array into rows for LBXArrayAdapter. It then
 * hands control back to the UI thread through a Handler. Success fills the list through
 * showCategories, a failed request or unparsed body shows a dialog that closes the activity, and
 * tapping a row opens LBXStoreCategoryActivity.
 */
package com.garnenia.sbot;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBXStoreRootActivity extends LBXBaseActivity
{
	/**
	 * Shown from onCreate until the worker thread reports back; both result runnables dismiss it
	 * only if it is still showing.
	 */
	private ProgressDialog mPd;
	/**
	 * Rows built by the worker thread, each {TYPE_EXPANDED_NO, title, count label}; the click
	 * listener indexes this list directly by list position.
	 */
	private List<String[]> mCategoryList;
	private String mEditionCode;
	/**
	 * Username found for this edition by the query, or null if none; sent with the inventory
	 * request and passed on to the category screen.
	 */
	protected String mUsername;
	private final static String TAG = "LBXStoreRootActivity";
	
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Intent intent = getIntent();
		String editionName = intent.getStringExtra( KEY_EDITION_NAME );
		setLBXTitle( editionName );
		mEditionCode = intent.getStringExtra( KEY_EDITION_CODE );
		
		View.OnClickListener onClick;
		
		onClick = new View.OnClickListener()
		{   
			public void onClick( View v )
			{
				onAccountsRequested();
			}
		};
		showTextButton( "Accounts", onClick );	
		
		mPd = new ProgressDialog( this );
		mPd.setMessage( "Fetching data..." );
		mPd.show();		

		// Runs on the UI thread through the Handler once mCategoryList has been filled.
		final Runnable onSuccess = new Runnable()
		{
			public void run()
			{
				if( mPd.isShowing() )mPd.dismiss();
				showCategories();
			}
		};
		
		// Posted for a null response, a non-200 status or a body that parses to null; the dialog
		// cannot be cancelled, and its OK button finishes the activity.
		final Runnable onTimeout = new Runnable()
		{
			public void run()
			{
				if( mPd.isShowing()) mPd.dismiss();
				
				AlertDialog.Builder builder = new AlertDialog.Builder( LBXStoreRootActivity.this );
				builder.setTitle( "No connection" )
						.setMessage( R.string.message_no_connection )
					.setCancelable( false )
				    .setPositiveButton( "OK", new DialogInterface.OnClickListener()
				    {
				    	public void onClick( DialogInterface dialog, int id )
				    	{
				    		LBXStoreRootActivity.this.finish();
				    	}
				    } );
           
				AlertDialog alert = builder.create();

				alert.show();
			}
		};		
		
		// Created on the UI thread in onCreate, so runnables the worker posts to it run where
		// dialogs and views may be touched.
		final Handler handler = new Handler(); 
		final Thread getCategories = new Thread( new Runnable()
		{
			public void run()
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>( 2 );
				params.add( new BasicNameValuePair( "edition", mEditionCode ) );

				HttpResponse response = LBXServer.post(
					LBXServer.INVENTORY_URL,
					params, mUsername, null );
		
				// A missing response is handled the same way as a timeout.
				if( response==null )
				{
					handler.post( onTimeout );
					return;
				}
				
				Log.i( TAG, "Got response " + response.getStatusLine().getStatusCode() );
				
				if( response.getStatusLine().getStatusCode()==200 )
				{
					JSONArray jsonArray = (JSONArray)LBXServer.JSONFromResponse( response );
					if( jsonArray==null )
					{
						handler.post( onTimeout );
						return;						
					}
					
					mCategoryList = new ArrayList<String[]>();
					
					// An entry lacking title or itemCount throws JSONException and is logged and
					// skipped, so the list can be shorter than the array.
					for( int index=0; index<jsonArray.length(); index++ )
					{
						try
						{
							JSONObject jsonObject = jsonArray.getJSONObject( index );
							String title = jsonObject.getString( "title" );
							String itemCount = jsonObject.getString( "itemCount" );
							// "1" becomes "1 item"; any other count, including "0", gets "items",
							// e.g. "12 items".
							if( itemCount.equals( "1" ) )itemCount += " item";
							else itemCount += " items";
							String category[] = {
									LBXArrayAdapter.TYPE_EXPANDED_NO,
									title, itemCount };
							mCategoryList.add( category );
						}
						catch( JSONException jsonException )
						{
							Log.i( TAG, "JSON error parsing response" );
						}
					}

					handler.post( onSuccess );					
				}
				else handler.post( onTimeout );
			}
		});		
		
		// Cleared before the query so a username is sent only when this edition's lookup finds
		// one.
		mUsername = null;
		loadQuery( LBXLoader.USERNAME,
			new LBXQueryBuilder(	null,
				LBXProvider.Projection.USERNAME,
				LBXProvider.Selection.EDITION,
				mEditionCode ),
			new LBXQueryListener()
		{
			public void onFinish( Cursor cursor )
			{
				String username;
				if( cursor==null || !cursor.moveToFirst() )
					username = null;
				else
				{
					username = cursor.getString( cursor.getColumnIndexOrThrow( "username" ) );
					mUsername = username;
				}
				// Started here, not earlier, so the request carries the username looked up for
				// this edition; it runs even when nothing was found.
				getCategories.start();
			}
		});
	}	

	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.accounts_options_menu, menu );
		// Returning true lets the inflated menu be displayed.
		return true;
	}
	
	protected void showCategories()
	{
		ListView listView = findViewById( R.id.list );
		LBXArrayAdapter adapter = new LBXArrayAdapter( LBXStoreRootActivity.this, mCategoryList );
		listView.setAdapter( adapter );
		
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				// Index 1 of the row is the category title, sent as KEY_CATEGORY along with the
				// edition code and username.
				String[] category = mCategoryList.get( position );

				Intent intent = new Intent( getApplicationContext(), LBXStoreCategoryActivity.class );
				intent.setAction( "android.intent.action.VIEW" );
				intent.putExtra( KEY_EDITION_CODE, mEditionCode );
				intent.putExtra( KEY_CATEGORY, category[1] );
				intent.putExtra( KEY_USERNAME, mUsername );
				startActivity( intent );					
			}
		});
	}
}
