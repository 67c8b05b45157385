/*
 * SeekBar measured and drawn on its side to act as a vertical scroll indicator: the size callbacks
 * swap width and height, and onDraw rotates the canvas a quarter turn. Touches become progress
 * from the finger's Y position and go to the listener kept by setOnSeekBarChangeListener, which
 * takes the place of SeekBar's own listener. Each show makes the bar visible and restarts a 700 ms
 * timer that fades it out and hides it.
 */
package com.garnenia.sbot;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

public class LBXVerticalScrollBar extends SeekBar
{
	public static final String TAG = "VerticalSeekBar";
	private Handler mHandler = new Handler();
	private OnSeekBarChangeListener mListener;

	public LBXVerticalScrollBar( Context context )
	{
		super( context );
	}

	public LBXVerticalScrollBar( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public LBXVerticalScrollBar( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		// Width and height reach SeekBar swapped, so its layout is computed for the bar before
		// rotation.
		super.onSizeChanged( h, w, oldh, oldw );
	}

	@Override
	protected synchronized void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// Measures as if horizontal with the specs swapped, then reports the result swapped back
		// so the view takes vertical space.
		super.onMeasure( heightMeasureSpec, widthMeasureSpec );
		setMeasuredDimension( getMeasuredHeight(), getMeasuredWidth() );
	}

	@Override
	protected void onDraw( Canvas c )
	{
		// Turning 90 degrees clockwise and then shifting by the width brings the horizontal
		// drawing inside the view's bounds.
		c.rotate( 90 );
		c.translate( 0, -getWidth() );
		super.onDraw( c );
	}

	@Override
	public void setProgress( int progress )
	{
		super.setProgress( progress );
		// Reruns the swapped size handling with the current dimensions after each progress change.
		onSizeChanged( getWidth(), getHeight(), 0, 0 );
	}

	@Override
	public void setOnSeekBarChangeListener( OnSeekBarChangeListener listener )
	{
		// Kept here instead of passed to SeekBar, so only onTouchEvent calls it, with fromUser
		// true.
		mListener = listener;
	}

	public void show()
	{
		setVisibility( VISIBLE );
		// Dropping the pending fade first keeps the bar visible until 700 ms after the last call.
		mHandler.removeCallbacks( mFadeout );
		mHandler.postDelayed( mFadeout, 700 );
	}

	private Runnable mFadeout = new Runnable()
	{
		public void run()
		{
			Animation animation = AnimationUtils.loadAnimation(
				LBXApplication.getContext(), R.anim.fadeout);
					
			animation.setAnimationListener( new Animation.AnimationListener()
			{
				public void onAnimationStart( Animation animation ) {};
				public void onAnimationRepeat( Animation animation ) {};
				public void onAnimationEnd( Animation animation )
				{
					// Hidden only once the fade ends; INVISIBLE keeps its layout space.
					setVisibility( INVISIBLE );
				}
			});
				
			startAnimation( animation );
		}
	};

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		int progress;
	
		if( !isEnabled() )return false;

		switch( event.getAction() )
		{
			// No break: a press also falls through and sets progress from the touch point.
			case MotionEvent.ACTION_DOWN:
			{
				Log.i( TAG, "action down" );
				show();
			}
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			{
				progress = 0;

				// Progress scales Y over 98% of the height, so the bottom 2% snaps to max; with
				// max 100 and height 500, Y 245 gives 100*245/490 = 50, Y 495 gives 100.
				if( event.getY()<=0 )progress = 0;
				else
				{
					int height = getHeight();
					double scale = 0.98;
					if( event.getY() > height*scale )progress = getMax();
					else progress = (int)((getMax() * event.getY())/(height * scale));
				}
				setProgress( progress );
				mListener.onProgressChanged( this, progress, true );									
	
			}
			case MotionEvent.ACTION_CANCEL:
			default:
				break;
		}
		// Every event on an enabled bar is consumed.
		return true;
	}
}
