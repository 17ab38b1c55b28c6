/*
 * Base for the player tests. Before each test, a new Activity holds a FrameLayout with a 320x320
 * MVideoView whose listeners append strings to events, and the surface is created by hand. run
 * moves Robolectric's main-looper clock in 50 ms steps with short real sleeps; await waits in real
 * time and idles the looper without moving the clock. After each test the view is closed and 100
 * ms more are run.
 */
package cn.sylevan.player.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** An Activity that holds a 320x320 MVideoView, with the host's part done by hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
	/**
	 * Resolved against the working directory, so the tests must run from the project root.
	 */
	static final String CLIP = new File("src/test/resources/clip.mp4").getAbsolutePath();
	static final String TONE = new File("src/test/resources/tone.wav").getAbsolutePath();
	/**
	 * Synchronized because listeners can add events from threads other than the test thread, while
	 * await reads the list.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	Activity activity;
	MVideoView view;

	@Before
	public void openView() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		view = newView(root);
		activity.setContentView(root);
		// 100 ms lets the first layout and the work queued by the surface callbacks run before the
		// test starts.
		run(100);
	}

	@After
	public void closeView() {
		view.close();
		// Lets the work that close posts to the main looper finish before the next test.
		run(100);
	}

	MVideoView newView(FrameLayout root) {
		MVideoView v = new MVideoView(activity);
		// The fixed 320x320 size is what the display tests measure against.
		root.addView(v, new FrameLayout.LayoutParams(320, 320));
		// For example "prepared 64x48 2": the width, height and duration as the view reports them.
		v.setOnPreparedListener((w, h, d) -> events.add("prepared " + w + "x" + h + " " + d));
		v.setOnPlayProgressListener(p -> events.add("progress " + p));
		v.setOnCompletionListener(() -> events.add("completion"));
		v.setOnErrorListener((code, extra) -> events.add("error " + code));
		v.setOnPlayingBufferCacheListener(new MVideoView.OnPlayingBufferCacheListener() {
			public void onPlayingBufferCache(int percent) { events.add("buffering " + percent); }
			public void onBufferStart() { events.add("buffer start"); }
			public void onBufferEnd() { events.add("buffer end"); }
		});
		createSurface(v);
		return v;
	}

	/** Creates the surface of the view's SurfaceView and gives it a size, as a host does. */
	static void createSurface(MVideoView v) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v.getChildAt(0)).getFakeSurfaceHolder();
		// Iterating over a copy lets a callback register or unregister callbacks without breaking
		// the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The surface gets the same 320x320 size as the view.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 320);
	}

	/** Advances the host's clock by ms in small steps, giving the player's threads time to work. */
	static void run(long ms) {
		// Whole 50 ms steps, rounded up. run(100) is 2 steps, and run(120) is 3 steps, which is
		// 150 ms of clock.
		for (long t = 0; t < ms; t += 50) {
			// The real sleep gives the player's own threads time to act between clock steps.
			pause(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Waits, without moving the clock, until the event has come. */
	void await(String event) {
		await(() -> events.contains(event), event);
	}

	void await(BooleanSupplier condition, String what) {
		// At most 1000 tries of about 10 ms, so around 10 s of real time. idle runs only tasks
		// that are already due.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			pause(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The failure message includes every event seen so far.
		assertTrue(what + " in " + events, condition.getAsBoolean());
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt becomes an AssertionError, so callers need not declare
			// InterruptedException.
			throw new AssertionError(e);
		}
	}
}
