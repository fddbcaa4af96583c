/*
 * Listens to the microphone and, whenever the peak recorded amplitude passes a threshold, asks the
 * custom view to play the note under the user's finger. onResume builds and prepares a
 * MediaRecorder, then starts a background thread that starts recording and polls the amplitude
 * until onPause sets the stop flag and releases the recorder. A static reference to the running
 * activity lets the view switch the low/high marker and trigger a slide-in animation. UI work that
 * starts on the polling thread is posted to a main-thread handler. If setup or start fails, a
 * toast is shown and the activity finishes.
 */
package com.telrinor;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

public class EasyFlute extends Activity {

	private static final String TAG = "EasyFlute";
	
	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers do nothing while it is null.
	 */
	private static EasyFlute instance;
	
	/**
	 * Mode flag read by MyView: when true, notes play at rate 0.5 (half speed) instead of 1.
	 */
	public static boolean sIsLower = true;

	private MediaRecorder mRecorder;
	private Handler mHandler;

	/**
	 * Written on the main thread in onPause/onResume and read by the polling thread to end its
	 * loop.
	 */
	private boolean mIsStop = false;
	
	private MyView mMyView;

	/**
	 * Threshold for getMaxAmplitude, which reports the peak since the previous call. A poll
	 * returning 30000 triggers a note; one returning 20000 does not.
	 */
	private static int BT_LINE = 25000;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Created in onCreate, so posted runnables run on the main thread; the recorder thread
		// relies on this for toasts and animations.
		mHandler = new Handler();
		
		instance = this;
		
		_bindView();

	}	
	
	private void _bindView()
	{
		mMyView = findViewById(R.id.myview);
		// Only the marker for the current mode is made visible here; setIsLower toggles both
		// later.
		if(sIsLower)
			findViewById(R.id.mark_low).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.mark_high).setVisibility(View.VISIBLE);
		
		_initAdView();
	}
	
	private void _initAdView()
	{
		try
		{
			GoogleAdView ad = findViewById(R.id.ad);
			// Ad setup sits in a try so any failure is only logged and the rest of the screen
			// still works.
			AdSenseSpec adSenseSpec = new AdSenseSpec("YOUR_ADSENSE_CLIENT_ID")
			 .setCompanyName("Example Company")
			 .setAppName("Magic Flute")
			 .setKeywords("mobile+applications+entertainment+marketing+music+flute")
			 .setChannel("YOUR_ADSENSE_CHANNEL_ID")
			 .setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
			 .setAdTestEnabled(false);
			 ad.showAds(adSenseSpec);	
		}
		catch(Exception exp)
		{
			Log.e("Applause","SERIOUS ERROR!!! EXCEPTION IN SHOWING AD!!!");
			exp.printStackTrace();
		}
	}
	
	/**
	 * Acts only when the mode actually changes and an activity exists; with no activity the new
	 * mode is not even stored. MyView calls it from touch handling.
	 */
	public static void setIsLower(final boolean isLower){
		if(sIsLower!=isLower&&instance!=null){
			sIsLower = isLower;
			if(isLower){
				instance.findViewById(R.id.mark_low).setVisibility(View.VISIBLE);
				instance.findViewById(R.id.mark_high).setVisibility(View.INVISIBLE);
			}else{
				instance.findViewById(R.id.mark_high).setVisibility(View.VISIBLE);
				instance.findViewById(R.id.mark_low).setVisibility(View.INVISIBLE);
			}			
		}
	}
	
	public static void playAnimation(){
		if(instance!=null){
			// Posted because the caller can be the recorder polling thread, which must not touch
			// views.
			instance.mHandler.post(new Runnable(){

				@Override
				public void run() {
					View view;
					if(EasyFlute.sIsLower){
						view = instance.findViewById(R.id.anim_low);
					}else{
						view = instance.findViewById(R.id.anim_high);
					}
					view.startAnimation(AnimationUtils.loadAnimation(instance, R.anim.push_left_in));
					
				}
				
			});
			
			
		}
		
	}

	/**
	 * Delegates to the view, which picks the note from the current touch. Exceptions are caught so
	 * the polling loop keeps running.
	 */
	private  void playSound(int soundVolume) {
		try
		{
			mMyView.playSound();
		}
		catch(Exception exp)
		{
			Log.e(TAG,"ERROR!");
			exp.printStackTrace();
		}
	}	

	@Override
	protected void onPause() {
		super.onPause();
		// Set first so the polling thread leaves its loop.
		mIsStop = true;
		try {

			mRecorder.stop();
			try {
				// Reset failures are swallowed so release still runs.
				mRecorder.reset();
			} catch (Exception exp) {
			}

			mRecorder.release();
			Log.i(TAG, "recorder released!!");
		} catch (Exception exp) {
			Log.i(TAG, "ERROR in onStop!!!" + exp.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsStop = false;
		Log.i(TAG, "onResumeCalled");
		// Kept local until prepare succeeds, so the catch below can release a half-configured
		// recorder.
		MediaRecorder recorder = null;
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile("/sdcard/magicflute.3gpp");
			recorder.prepare();

			mRecorder = recorder;

			// start() and the polling loop run off the main thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						mRecorder.start();
					} catch (Exception exp) {
						// Start failed: the cleanup and finish are posted to the main thread, and
						// this thread returns without polling.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast
										.makeText(
												EasyFlute.this,
												"You must have SD card inserted to use this application",
												Toast.LENGTH_LONG).show();
								
								try
								{
									mRecorder.reset();
								}
								catch(Exception exp)
								{									
								}
								
								try
								{
									mRecorder.release();
								}
								catch(Exception exp)
								{									
								}								
								
								EasyFlute.this.finish();
							}

						});
						return;
					}

					int soundVolume;
					// Sleeps 100 ms after a trigger and 50 ms otherwise. For example, a peak of
					// 30000 plays a note, then pauses 100 ms.
					while (!mIsStop) {						
						try {
							soundVolume = mRecorder.getMaxAmplitude();
							if (soundVolume > BT_LINE) {
								playSound(soundVolume);
								Thread.sleep(100);
							}else{
								Thread.sleep(50);
							}
						} catch (Exception exp) {
							// Any polling error resets and releases the recorder and ends the
							// thread without telling the user.
							try
							{
								mRecorder.reset();							
							}
							catch(Exception exp1)
							{								
							}
							
							try
							{
								mRecorder.release();
							}
							catch(Exception exp2)
							{								
							}
							
							return;
						}
					}
				}
			}).start();

		} catch (Exception exp) {
			// Null only if the MediaRecorder constructor itself threw.
			if (recorder != null)
				recorder.release();
			Toast.makeText(
					EasyFlute.this,
					"You must have SD card inserted to use this application",
					Toast.LENGTH_LONG).show();			
			EasyFlute.this.finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the static helpers from reaching a destroyed activity.
		instance = null;
	}

}
