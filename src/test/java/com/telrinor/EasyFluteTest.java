/*
 * Runs the EasyFlute activity under Robolectric with native drawing and two shadows: a microphone
 * whose amplitude or failure point each test sets, and a sound pool that can delay play. Each test
 * builds the activity with start(), then touches the view, samples drawn pixels, counts sound-pool
 * playbacks and view animations, and polls background work with await. The shadow fields and
 * EasyFlute.sIsLower are static and so outlive an activity; quiet resets them before every test.
 * Every test must call start, because the After method pauses the controller it sets.
 */
package com.telrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EasyFluteTest.Microphone.class, EasyFluteTest.SlowPool.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EasyFluteTest {

	/** The microphone: a test sets the level that the recorder reads, or makes it fail. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Returned by getMaxAmplitude; volatile so a write from the test thread is seen by
		 * whichever thread polls the amplitude.
		 */
		static volatile int level;
		/**
		 * "prepare" or "start" makes that call throw; null lets both reach the shadow.
		 */
		static volatile String failAt;

		@Implementation
		protected int getMaxAmplitude() {
			return level;
		}

		@Implementation
		@Override
		protected void prepare() {
			// Throws before super, so the shadow's recorder state never advances past the failing
			// step.
			if ("prepare".equals(failAt)) throw new IllegalStateException();
			super.prepare();
		}

		@Implementation
		@Override
		protected void start() {
			if ("start".equals(failAt)) throw new IllegalStateException();
			super.start();
		}
	}

	/** The sound pool, slowed when a test sets a delay, so that a finger can lift while a note starts. */
	@Implements(SoundPool.class)
	public static class SlowPool extends ShadowSoundPool {
		static volatile int delay;
		static volatile boolean starting;

		@Implementation
		@Override
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate,
				int playerIId) {
			// Set before the sleep, so a test that waits on it knows play has begun but not
			// returned.
			starting = true;
			try {
				// An interrupt only cuts the delay short; the play still goes through.
				Thread.sleep(delay);
			} catch (InterruptedException exp) {
			}
			return super._play(soundId, left, right, priority, loop, rate, playerIId);
		}
	}

	// Toast text the activity is expected to show when recorder prepare or start fails.
	private static final String NO_SD = "You must have SD card inserted to use this application";

	private ActivityController<EasyFlute> controller;
	private EasyFlute activity;
	private MyView view;

	@Before
	public void quiet() {
		Microphone.level = 0;
		Microphone.failAt = null;
		SlowPool.delay = 0;
		// The octave is static and carries over between activities, so every test starts in the
		// low one.
		EasyFlute.sIsLower = true;
	}

	@After
	public void pause() {
		controller.pause();
	}

	private void start() {
		// setup takes the activity through create, start and resume, which also starts recording.
		controller = Robolectric.buildActivity(EasyFlute.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.myview);
	}

	private void touch(int action, int x, int y) {
		// Down time and event time are both 0 and no meta state is set; the view sees the raw x,
		// y.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private int pixel(int x, int y) {
		// Redraws the whole view into a new bitmap each call, so the pixel reflects the latest
		// touch; NATIVE graphics mode makes the drawing real.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	// Passes when alpha is above 128 and each channel is within 11 of the target, e.g. target
	// 0xFF425B22 accepts red from 55 to 77; the failure message is the pixel in hex.
	private static void assertRing(int color, int pixel) {
		assertTrue(Integer.toHexString(pixel), Color.alpha(pixel) > 128
				&& Math.abs(Color.red(pixel) - Color.red(color)) < 12
				&& Math.abs(Color.green(pixel) - Color.green(color)) < 12
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 12);
	}

	private List<ShadowSoundPool.Playback> played(int raw) {
		// Reads the view's private mSoundPool by reflection, so renaming that field breaks these
		// tests.
		SoundPool pool = ReflectionHelpers.getField(view, "mSoundPool");
		return shadowOf(pool).getResourcePlaybacks(raw);
	}

	private int animations(int id) {
		// Runs pending main-looper tasks first, so animations posted by the blow have started
		// before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((View) activity.findViewById(id)).getAnimations().size();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times at 10 ms, about 3 s, then asserts once more so a timeout fails on
		// the condition itself.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startShowsMainWithLowMarkAndAd() {
		start();
		assertNotNull(view);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mark_low).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.mark_high).getVisibility());
		String banner = ((TextView) activity.findViewById(R.id.ad)).getText().toString();
		assertTrue(banner, banner.contains("Magic Flute"));
	}

	@Test
	public void fingerOnHoleDrawsRingInItsColour() {
		start();
		touch(MotionEvent.ACTION_DOWN, 272, 54);
		assertRing(0xFF425B22, pixel(276 - 80, 54));
		touch(MotionEvent.ACTION_MOVE, 150, 210);
		// Alpha 0 means the first ring was cleared when the finger moved to another hole.
		assertEquals(0, Color.alpha(pixel(276 - 80, 54)));
		assertRing(0xFF194043, pixel(157 - 80, 205));
		touch(MotionEvent.ACTION_MOVE, 200, 150);
		assertEquals(0, Color.alpha(pixel(157 - 80, 205)));
	}

	@Test
	public void touchAreasSwitchOctaveForLaterActivitiesToo() {
		start();
		// This area switches to the high octave; the new activity below must still show it.
		touch(MotionEvent.ACTION_DOWN, 50, 300);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mark_high).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.mark_low).getVisibility());
		controller.pause();
		start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mark_high).getVisibility());
		// A touch in this other area switches back to low.
		touch(MotionEvent.ACTION_DOWN, 280, 160);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mark_low).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.mark_high).getVisibility());
	}

	@Test
	public void blowPlaysHoleNoteOncePerOctaveRate() throws InterruptedException {
		start();
		touch(MotionEvent.ACTION_DOWN, 40, 120);
		Microphone.level = 25000;
		Thread.sleep(200);
		// 25000 must not play and 25001 must, so the blow threshold is strictly above 25000.
		assertTrue(played(R.raw.c43).isEmpty());
		Microphone.level = 25001;
		await(() -> !played(R.raw.c43).isEmpty());
		// Blowing on for another 300 ms must not play again: one playback per blow.
		Thread.sleep(300);
		Microphone.level = 0;
		assertEquals(1, played(R.raw.c43).size());
		// The low octave plays at rate 0.5 and the high one at 1.
		assertEquals(0.5f, played(R.raw.c43).get(0).rate, 0);
		assertTrue(animations(R.id.anim_low) > 0);
		assertEquals(0, animations(R.id.anim_high));

		// Advances the main looper 700 ms so its delayed tasks run before the high-octave blow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		// Moving through the octave area and back to the hole starts a new note without lifting.
		touch(MotionEvent.ACTION_MOVE, 50, 300);
		touch(MotionEvent.ACTION_MOVE, 40, 120);
		Microphone.level = 30000;
		await(() -> played(R.raw.c43).size() == 2);
		Microphone.level = 0;
		assertEquals(1f, played(R.raw.c43).get(1).rate, 0);
		assertTrue(animations(R.id.anim_high) > 0);
	}

	@Test
	public void liftClearsRingAndLetsNextBlowPlayAtOnce() throws InterruptedException {
		start();
		touch(MotionEvent.ACTION_DOWN, 175, 390);
		Microphone.level = 30000;
		await(() -> played(R.raw.c46).size() == 1);
		touch(MotionEvent.ACTION_UP, 175, 390);
		assertEquals(0, Color.alpha(pixel(177 - 80, 376)));
		// The blow never stopped, yet a new touch plays again at once: lifting reset the note.
		touch(MotionEvent.ACTION_DOWN, 175, 390);
		await(() -> played(R.raw.c46).size() == 2);
		// A lift while the note is still starting stops it too.
		SlowPool.delay = 300;
		// Cleared so the await below sees only the slowed play started by the next touch.
		SlowPool.starting = false;
		touch(MotionEvent.ACTION_UP, 175, 390);
		touch(MotionEvent.ACTION_DOWN, 175, 390);
		await(() -> SlowPool.starting);
		touch(MotionEvent.ACTION_UP, 175, 390);
		SlowPool.delay = 0;
		touch(MotionEvent.ACTION_DOWN, 175, 390);
		// Four playbacks mean the touch after a mid-start lift still plays.
		await(() -> played(R.raw.c46).size() == 4);
		Microphone.level = 0;
	}

	@Test
	public void recorderRecordsMicrophoneWhileResumed() throws InterruptedException {
		start();
		MediaRecorder recorder = ReflectionHelpers.getField(activity, "mRecorder");
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadow.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadow.getAudioEncoder());
		// Expected output path on external storage.
		assertEquals("/sdcard/magicflute.3gpp", shadow.getOutputPath());
		// Recording is reached after setup returns, so the state is polled rather than read once.
		await(() -> shadow.getState() == ShadowMediaRecorder.STATE_RECORDING);
		controller.pause();
		// Pausing releases the recorder, not only stops it.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
	}

	@Test
	public void recorderFailureToastsAndFinishes() throws InterruptedException {
		for (String failAt : new String[] {"prepare", "start"}) {
			Microphone.failAt = failAt;
			// Cleared so the latest toast can only come from this run's activity.
			ShadowToast.reset();
			start();
			await(() -> {
				// Idles inside the poll, since the toast and finish may be posted to the main
				// looper from elsewhere.
				shadowOf(Looper.getMainLooper()).idle();
				return activity.isFinishing();
			});
			assertEquals(NO_SD, ShadowToast.getTextOfLatestToast());
			// Each failing activity is paused before the next one is built.
			controller.pause();
		}
	}
}
