/*
 * Draws a blurred coloured circle over whichever of seven touch areas the finger is on. It plays
 * that area's sample when the activity's blow detector calls playSound. Touch coordinates map to
 * an area index through fixed pixel rectangles, and two further regions switch the activity
 * between low and high mode. Samples are loaded into a SoundPool at construction. A map from
 * sample id to stream id keeps a note from restarting while it sounds, and a delayed handler
 * message clears each entry after 700 ms. Touch handling, playSound and the clearing message all
 * synchronize on the view, because playSound runs on the recorder thread.
 */
package com.telrinor;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public class MyView extends View {
	
	private static final String TAG = "MyView";
	
	private static final MaskFilter PAINT_MASK_BLUR = new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL);
	
	private final Paint mPaint = new Paint();
	private final Path mPath = new Path();
	
	/**
	 * Circle centres; XLIST, YLIST, COLORLIST and RAW_LIST are parallel, indexed by area number
	 * 0–6.
	 */
	private static final int[] XLIST = new int[] {276,144,47,157,278,177,41};
	private static final int[] YLIST = new int[] {54,42,120,205,287,376,372};
	private static final int[] COLORLIST = new int[] {0xFF425B22,0xFF256744,0xFF2C3376,0xFF194043,0xFF652631,0xFF811373,0xFF5C1883};	
	private static final int RAW_LIST[] = new int[] {R.raw.c41,R.raw.c42,R.raw.c43,R.raw.c44,R.raw.c45,R.raw.c46,R.raw.c47};
	
	/**
	 * Currently touched area, or -1 for none.
	 */
	private int mIndex = -1;
	
	private final HashMap<MediaPlayer,Integer> map = new HashMap<MediaPlayer, Integer>();
	
	/**
	 * msg.what is a sample id; removing its entry lets that note play again.
	 */
	private final Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			synchronized (MyView.this) {
				mMapIdStreamId.remove(msg.what);
			}
		}
		
	};
	
	/**
	 * Allows up to seven simultaneous streams.
	 */
	private final SoundPool mSoundPool = new SoundPool(7,AudioManager.STREAM_MUSIC,100);
	private final int[] mIdList = new int[RAW_LIST.length];
	/**
	 * Sample id to stream id of the note currently treated as sounding.
	 */
	private final HashMap<Integer, Integer> mMapIdStreamId = new HashMap<Integer, Integer>();

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);	
		
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(30);
		mPaint.setMaskFilter(PAINT_MASK_BLUR);
		
		final int size = RAW_LIST.length;
		for(int i=0;i<size;i++)			
		{
			mIdList[i] = mSoundPool.load(getContext(), RAW_LIST[i], 1);
		}
	}	
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();		
		// DOWN and MOVE update the highlight; any other action (such as UP) clears it and stops
		// the note. Sliding off every area clears only the highlight, so the sound is not stopped.
		if(action==MotionEvent.ACTION_MOVE||action==MotionEvent.ACTION_DOWN)
		{
			final int x0 = (int) event.getX();
			final int y0 = (int) event.getY();
			
			final int index = _getIndex(x0, y0);
			if(index!=-1)
			{
				// Redraws only when the area changes, not on every move event.
				if(mIndex!=index)
				{
					drawView(index);
					mIndex = index;
				}
			}
			else
			{
				if(mIndex!=-1)
				{
					clearView();
					mIndex = -1;	
				}				
			}
		}	
		else
		{
			if(mIndex!=-1)
			{
				clearView();
				stopSound(mIndex);
				mIndex = -1;
			}
		}
		return true;
	}

	private void drawView(int index)
	{
		mPath.reset();
		mPaint.setColor(COLORLIST[index]);
		final float x = XLIST[index];
		final float y = YLIST[index];
		mPath.addCircle(x, y, 80, Path.Direction.CCW);
		invalidate();
	}	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
	}	
	
	private void clearView()
	{
		mPath.reset();
		invalidate();
	}
	
	/**
	 * Tests rectangles in order, and the first match wins. (270,50) gives 0. (250,150) matches no
	 * note but hits the low-mode region, so it switches modes and returns -1.
	 */
	private int _getIndex(int x, int y)
	{
		int index = -1;
		if(x<308&&x>236&&y>18&&y<90)
		index = 0;
		else if(x<177&&x>105&&y<78)
		index = 1;
		else if(x<79&&y<156&&y>84)
		index = 2;
		else if(x<188&&x>112&&y<246&&y>174)
		index = 3;	
		else if(x<309&&x>237&&y<333&&y>261)
		index = 4;	
		else if(x<213&&x>141&&y<426&&y>354)
		index = 5;
		else if(x<75&&y<426&&y>354)
		index = 6;	
		else if(x>230&&y>118&&y<208)
		{
			EasyFlute.setIsLower(true);
		}
		else if(x<108&&y>234&&y<434)
		{
			EasyFlute.setIsLower(false);			
		}	
		return index;
	}
	
	/**
	 * Called from the recorder thread, hence synchronized with touch handling.
	 */
	public synchronized void playSound() {
		if(mIndex!=-1)
		{
			EasyFlute.playAnimation();
			//means the finger is within the button	
			final int id = mIdList[mIndex];
			// A note already in the map, meaning played within the last 700 ms, is not
			// retriggered.
			if(!mMapIdStreamId.containsKey(id))
			{
				// Full left and right volume, priority 1, no loop.
				final int streamId = mSoundPool.play(id, 1, 1, 1, 0, EasyFlute.sIsLower?0.5f:1);
				mMapIdStreamId.put(id, streamId);	
				// Drops any earlier pending clear for this id so only one is queued.
				mHandler.removeMessages(id);
				mHandler.sendEmptyMessageDelayed(id, 700);
			}
		}
	}
	
	// Releases the pool's native audio once the view leaves its window, as the activity ends.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mSoundPool.release();
	}
	
	private void stopSound(int index) {		
		// If the 700 ms clear has already removed the entry, nothing is stopped.
		final int id = mIdList[index];
		
		if(mMapIdStreamId.containsKey(id))
		{
			final int streamId = mMapIdStreamId.get(id);
			try
			{
				mSoundPool.stop(streamId);
				mMapIdStreamId.remove(id);				
			}
			catch(Exception exp)
			{
				Log.e(TAG,"ERROR in stopSound!!");
				exp.printStackTrace();
			}
			
		}
	}
}
