/*
 * WebView that tracks its vertical scroll position as a fraction of the scrollable content, so the
 * position survives zoom changes, can be saved and restored, and is mirrored on an attached
 * LBXVerticalScrollBar. onScrollChanged records the fraction while the scale is unchanged; the
 * picture listener recomputes the overflow on each new picture and scrolls back to that fraction
 * when the scale differs. findAll and clearHighlights call WebView's setFindIsUp through
 * reflection when it exists. Otherwise, when mShouldJavaScriptHighlight is set, they inject
 * JavaScript that wraps or unwraps matches in LBXHighlight spans and run the attached search bar
 * task.
 */
package com.garnenia.sbot;

import android.content.Context;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class LBXWebView extends WebView
{
	/**
	 * View height from the first picture and then kept, so later changes in view height do not
	 * change the range used by scrollToPercentageIgnoringKeyboard.
	 */
	private int mHeightIgnoringKeyboard = 0;
	private Context mCtx;
	/**
	 * Scrollable height in unscaled content units, recomputed on each new picture; both scroll
	 * conversions multiply it by the current scale.
	 */
	private int mContentOverflowHeight;
	/**
	 * Stays null when WebView has no public setFindIsUp(boolean); then highlighting falls back to
	 * JavaScript.
	 */
	private Method mSetFindIsUp = null;
	/**
	 * Scale at which the scroll fraction was last recorded; 0 until the first picture.
	 */
	private float mOldScale = 0;	
	public boolean mShouldJavaScriptHighlight;
	private String mQuery = "";
	/**
	 * Last query highlighted through JavaScript, so findAll skips an unchanged query.
	 */
	private String mLastHighlightedQuery = "";
	private boolean mFirstLoad;
	
	/**
	 * Replaces each LBXHighlight span whose first child is a text node with a plain text node
	 * holding that text, undoing the highlight script.
	 */
	private static final String JAVASCRIPT_CLEAR =
		"javascript:(function() { var a = document.getElementsByClassName( 'LBXHighlight' ), i = a.length, j;"+
		"while( i-- ) {j = a[i].firstChild;if( j ) {"+
		"if( j.nodeType===3) {  a[i].parentNode.replaceChild( document.createTextNode( j.nodeValue ), a[i] );}"+
		"}}})()";	

	/**
	 * Split around the escaped query; the joined script rewrites the body HTML with a
	 * case-insensitive global RegExp, wraps each match in an LBXHighlight span, re-emits the
	 * prefix group as $1, and its lookahead keeps matches out of tag markup.
	 */
	private static final String JAVASCRIPT_HIGHLIGHT_1 =
		"javascript:(function() { var tempInnerHTML = document.getElementsByTagName('body')[0].innerHTML;"+
		"var r = new RegExp( '((?:^|\\\\s)[^&]{0,5}|[^&]{5})(";
	private static final String JAVASCRIPT_HIGHLIGHT_2 =
		")(?=[^<>]*(?:<|$))', 'gi' );document.getElementsByTagName('body')[0].innerHTML = "+
		"tempInnerHTML.replace(r, \"$1<span class='LBXHighlight' style='background-color:#c0e0ff;'>$2</span>\");})()";
	private static final Pattern ESCAPE_PATTERN = Pattern.compile( "([\\?\\.\\*\\[\\]\\(\\)\\+\\-\\^\\$])" ); 
	/**
	 * Four backslashes then the group: Matcher turns them into two, and the JavaScript string
	 * literal reduces those to one for the RegExp, so "." appears as "\\." in the script.
	 */
	private static final String ESCAPE_REPLACEMENT = "\\\\\\\\$1";
	private static final String AMP_UNESC = "&";
	private static final String LT_UNESC = "<";
	private static final String GT_UNESC = ">";
	private static final String AMP_ESC = "&amp;";
	private static final String LT_ESC = "&lt;";
	private static final String GT_ESC = "&gt;";

	
	private ZoomButtonsController mZoomControl;

	public static final String TAG = "LBXWebView";

	public LBXWebView( Context context )
	{
		super( context );
		setupView( context );
	}

	public LBXWebView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		setupView( context );
	}

	public LBXWebView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		setupView( context );
	}

	private void setupView( Context ctx )
	{
		// Lets the first picture show the seek bar when content overflows.
		mFirstLoad = true;
		
		setVerticalScrollBarEnabled( false );
		setHorizontalScrollBarEnabled( true );
		setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );	
		setScrollbarFadingEnabled( true ); 
		setVerticalScrollbarOverlay( true );
		getSettings().setBuiltInZoomControls( true );
		getSettings().setJavaScriptEnabled( true );
		setLongClickable( true );
		getSettings().setDisplayZoomControls( false );
		
		mCtx = ctx;
		mShouldJavaScriptHighlight = false;
		try
		{
			mSetFindIsUp = WebView.class.getMethod( "setFindIsUp", boolean.class );
		}    
		catch( Throwable e )
		{
		}

		setPictureListener( new WebView.PictureListener()
		{
			public void onNewPicture( WebView webView, Picture picture )
			{
				// Overflow is content height minus view height, both unscaled, e.g. 3000 - 1600 / 2
				// = 2200 at scale 2. Content that fits stores the view height instead.
				int contentOverflowHeight = getDensityAdjustedContentHeight();
				if( contentOverflowHeight * getScale() > getHeight() )
				{
					mContentOverflowHeight = contentOverflowHeight - (int)( getHeight() / getScale() );
					if( mFirstLoad )showSeekBar();
				}
				else mContentOverflowHeight = getHeight();
				
				if( mHeightIgnoringKeyboard==0 )mHeightIgnoringKeyboard = getHeight();
			
				float currentScale = getScale();
				// After a zoom, or on the first picture while mOldScale is 0, scrolls back to the
				// fraction recorded at the old scale, then stores the new scale so onScrollChanged
				// resumes recording.
				if( mOldScale==0 || (mOldScale!=currentScale) )
				{
					scrollToPercentage( mLastPercentageAtOldScale );
					mOldScale = getScale();
				}
				if( mFirstLoad==true )
				{
					mFirstLoad = false;
				}
			}
		});
	}

	private void showSeekBar()
	{
		if( mSeekBar!=null )mSeekBar.show();

	}
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Always consumes the event after WebView handles it, and hides the zoom buttons if a
		// controller is set.
		super.onTouchEvent( event );
		if( mZoomControl!=null )mZoomControl.setVisible( false );
		return true;
	}

	private int getDensityAdjustedContentHeight()
	{
		int contentHeight = getContentHeight();
		return contentHeight;
	}

	public int getDisplayWidth()
	{
		WindowManager wm = (WindowManager)mCtx.getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth();
		return w;
	}

	public float getScrollPercentage()
	{
		return mLastPercentageAtOldScale;
	}

	/**
	 * Applied by the next picture whose scale differs from mOldScale, such as the first one.
	 */
	public void setScrollPercentage( float percentage )
	{
		mLastPercentageAtOldScale = percentage;
	}	

	public float getStoredScale()
	{
		return mOldScale;
	}

	public void setStoredScale( float scale )
	{
		// Converts the scale to the percent WebView expects, e.g. 1.5 gives 150.
		setInitialScale( (int)( scale * 100 ) );
	}

	private LBXVerticalScrollBar mSeekBar = null;	

	public void setSeekBar( LBXVerticalScrollBar s )
	{
		mSeekBar = s;
	}
	
	public void setSearchQuery( String s )
	{
		mQuery = s;
	}
	
	LBXLeafActivity.LBXSearchBarTask mSearchBarTask = null;
	
	public void setSearchBarTask( LBXLeafActivity.LBXSearchBarTask s )
	{
		mSearchBarTask = s;
	}
		
	public synchronized void scrollToPercentage( float percentage )
	{	
		float scaledContentOverflowHeight = mContentOverflowHeight *
			getScale();				
		// E.g. overflow 2200 at scale 2 with fraction 0.25 gives y = 1100.
		int y = (int)( scaledContentOverflowHeight * percentage );
		scrollTo( getScrollX(), y );
	}	

	public synchronized void scrollToPercentageIgnoringKeyboard( float percentage )
	{
		float maxY;
		
		int heightAdjustedForDensity = getDensityAdjustedContentHeight();
		
		// Same arithmetic as scrollToPercentage, but measured against the height kept from the
		// first picture instead of the current overflow.
		if( heightAdjustedForDensity * getScale() > mHeightIgnoringKeyboard )
		{
			maxY = getDensityAdjustedContentHeight() - mHeightIgnoringKeyboard / getScale();
		}
		else maxY = mHeightIgnoringKeyboard;
		float scaledMaxY = maxY * getScale();
		int y = (int)( scaledMaxY * percentage );
		scrollTo( getScrollX(), y );
	}
	
	public int findAll( String query )
	{
		int count = 0;
		mQuery = query;
		count = super.findAll( mQuery );
		
		if( mSetFindIsUp!=null )
		{
			try
			{
				mSetFindIsUp.invoke( LBXWebView.this, true );
			}
			catch( Throwable e )
			{
			}			
		}
		else if( mShouldJavaScriptHighlight )
		{
			if( mQuery.length()==0 )
			{
				javaScriptClearHighlights();
				mLastHighlightedQuery = "";
				return count;
			}
					
			// Reruns only when the query differs from the last one highlighted; old spans are
			// cleared first so new ones are not nested inside them.
			if( !mLastHighlightedQuery.equals( mQuery ) == true )
			{
				javaScriptClearHighlights();
				runCustomSearchBar( mQuery );
				javaScriptHighlight( query );
				mLastHighlightedQuery = mQuery;
			}
		}		
		return count;
	}

	public void clearHighlights()
	{
		if( mSetFindIsUp!=null )
		{
			try
			{
				mSetFindIsUp.invoke( LBXWebView.this, false );
			}
			catch( Throwable e )
			{
			}			
		}		
		else if( mShouldJavaScriptHighlight )
		{
			javaScriptClearHighlights();
		}
		// Reset so the next findAll with the same text highlights again.
		mQuery = "";
		mLastHighlightedQuery = "";
	}	
	
	private float mLastPercentageAtOldScale = 0;
	
	protected synchronized void onScrollChanged( int x, int y, int oldx, int oldy )
	{
		float currentScale = getScale();
		
		float contentOverflowHeight = mContentOverflowHeight * currentScale;
		// Inverse of scrollToPercentage: y 1100 with overflow 2200 at scale 2 gives 0.25.
		float percentage = y / contentOverflowHeight;
		// Recorded only while the scale is unchanged, so scrolling during a zoom does not
		// overwrite the fraction the picture listener restores.
		if( currentScale==mOldScale )
		{
			mLastPercentageAtOldScale = percentage;
		}
		if( mSeekBar!=null )
		{
			showSeekBar();
			// E.g. max 100 and fraction 0.25 sets progress 25.
			mSeekBar.setProgress( (int)(mSeekBar.getMax() * percentage ) );
		}
	}

	private void runCustomSearchBar( String query )
	{
		if( mSearchBarTask!=null )mSearchBarTask.runQuery( query );
	}
		
	private void javaScriptClearHighlights()
	{
		loadUrl( JAVASCRIPT_CLEAR );
	}

	private void javaScriptHighlight( String query )
	{
		// Backslashes and quotes are escaped so the query stays inside the JavaScript string literal
		String escapedQuery =
			query.replace( "\\", "\\\\\\\\" ).replace( "'", "\\'" ).
				replaceAll( AMP_UNESC, AMP_ESC ).
				replaceAll( LT_UNESC, LT_ESC ).
				replaceAll( GT_UNESC, GT_ESC );
		// Runs after entity escaping, so the backslashes it adds only precede regex metacharacters
		// typed in the query.
		String replacedQuery = ESCAPE_PATTERN.matcher( escapedQuery ).
			replaceAll( ESCAPE_REPLACEMENT );
		loadUrl( JAVASCRIPT_HIGHLIGHT_1 + replacedQuery + JAVASCRIPT_HIGHLIGHT_2 );
	}	
}
