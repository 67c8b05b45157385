/*
 * Cursor-backed list adapter that draws each row in one of two layouts chosen by the integer
 * is_expanded column: 1 gives one combined title and subtitle line, 0 gives separate title and
 * subtitle views. getView inflates and binds rows itself, caching view holders in each view's tag.
 * Column indexes are read from the cursor on the first getView or getItemViewType call and reused
 * after that. getItemViewType reads the same column, so a recycled view handed to getView matches
 * the row's layout.
 */
package com.garnenia.sbot;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

public class LBXStubAdapter extends CursorAdapter
{
	/**
	 * Common base for the two holder types kept in row tags.
	 */
	static class ViewHolder {};

	static class ViewHolderUnexpanded extends ViewHolder {
		TextView titleView;
		TextView subtitleView;
	}

	static class ViewHolderExpanded extends ViewHolder {
		TextView titleSubtitleView;
	}

	private LayoutInflater mInflater;

	protected final String TAG = "LBXStubAdapter";
	
	/**
	 * Column positions, -1 until setIndexes reads them from the current cursor.
	 */
	private int titleIndex;
	private int subtitleIndex;
	private int expandedIndex;

	/*
	 * View types, taken from the is_expanded column of each row
	 */
	private final static int TYPE_EXPANDED_NO = 0;
	private final static int TYPE_EXPANDED_YES = 1;
	private final static int TYPES_COUNT = TYPE_EXPANDED_YES +1;

	public LBXStubAdapter( Context context, Cursor c )
	{
		super( context, c, 0 );

		// Cache the LayoutInflator for quick use
		mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		initializeIndexes();
	}

	private void initializeIndexes()
	{
		titleIndex = -1;
		subtitleIndex = -1;
		expandedIndex = -1;
	}

	/**
	 * Reads all three columns together, keyed on titleIndex still being -1; throws if the cursor
	 * lacks title, subtitle or is_expanded.
	 */
	private void setIndexes()
	{
		if( titleIndex==-1 )
		{
			Cursor cursor = getCursor();
			titleIndex = cursor.getColumnIndexOrThrow( "title" );
			subtitleIndex = cursor.getColumnIndexOrThrow( "subtitle" );
			expandedIndex = cursor.getColumnIndexOrThrow( "is_expanded" );			
		}
	}

	/**
	 * Two layouts, so the list keeps separate recycle pools and passes getView only a convertView
	 * of the row's own type.
	 */
	public int getViewTypeCount()
	{
		return TYPES_COUNT;
	}

	/**
	 * Returns null because rows are created in getView instead.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	/*
	 * Unused: getView builds and binds the rows itself, but CursorAdapter
	 * requires this method to be implemented.
	 */
	public void bindView( View view, Context context, Cursor cursor )
	{		
	}

	public View getView( int position, View convertView, ViewGroup parent )
	{
		View v;
		setIndexes();
		Cursor cursor = getCursor();
		// Moves the shared cursor to the requested row before its columns are read.
		cursor.moveToPosition( position );
		
		int type = cursor.getInt( expandedIndex );
		String title = cursor.getString( titleIndex );
		String subtitle = cursor.getString( subtitleIndex );

		switch( type )
		{
			case TYPE_EXPANDED_YES:
			{
				ViewHolderExpanded holder = null;
				if( convertView == null )
				{
					v = mInflater.inflate( R.layout.branchitem_expanded, parent, false );
					holder = new ViewHolderExpanded();

					holder.titleSubtitleView = (TextView)v.findViewById( R.id.title_subtitle );
					v.setTag( holder );				
				}
				else
				{
					holder = (ViewHolderExpanded)convertView.getTag();
					v = convertView;						
				}
				// Subtitles starting with "As of" are dropped: title "Rates" with such a subtitle
				// shows "Rates", while subtitle "Overview" shows "Rates : Overview".
				if( subtitle==null || subtitle.startsWith( "As of" ) )
					holder.titleSubtitleView.setText( title );
				else
					holder.titleSubtitleView.setText( title + " : " + subtitle );
				break;
			}
			case TYPE_EXPANDED_NO:
			{
				ViewHolderUnexpanded holder = null;
				if( convertView == null )
				{
					v = mInflater.inflate( R.layout.branchitem, parent, false );
					holder = new ViewHolderUnexpanded();

					holder.titleView = (TextView)v.findViewById( R.id.title );
					holder.subtitleView = (TextView)v.findViewById( R.id.subtitle );
					v.setTag( holder );				
				}
				else
				{
					holder = (ViewHolderUnexpanded)convertView.getTag();
					v = convertView;						
				}
		
				// Null columns become empty text so a recycled view never keeps the previous row's
				// text.
				if( title!=null )holder.titleView.setText( title );
				else holder.titleView.setText( "" );
				if( subtitle!=null )holder.subtitleView.setText( subtitle );
				else holder.subtitleView.setText( "" );
				break;
			}
			// Any other is_expanded value returns the recycled view unchanged.
			default:
			{
				v = convertView;
				break;			
			}
		}	
		return v;
	}
	
	public int getItemViewType( int position )
	{
		int type;
		setIndexes();
		Cursor cursor = getCursor();
		// Saves and restores the position so asking for a row's type does not move the cursor
		// under a caller.
		int current = cursor.getPosition();
		cursor.moveToPosition( position );
		type = cursor.getInt( expandedIndex );		
		cursor.moveToPosition( current );
		return type;
	}		
}
