/*
 * Drives MVideoView with hardware decoding, where the player underneath is Robolectric's
 * MediaPlayer. Before each test, every path is registered as 2000 ms of media; the test itself
 * plays the host's part by waiting for the shadow to be prepared and supplying the 64x48 video
 * size. The tests then match the event strings from the base class: progress and completion, a
 * failed screenshot, the mapping of error codes, release after a decode error, and buffering
 * events for network, qdiv and p2p paths.
 */
package cn.sylevan.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import cn.sylevan.player.media.core.NativePlayerWrapper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** MediaPlayer is Robolectric's: the host registers the media and tells the video size. */
public class HardwarePlaybackTest extends PlayerTestBase {
	/**
	 * The three paths take different buffering routes. HTTP and QDIV report buffering around
	 * prepare, and P2P also reports it whenever the position stops moving.
	 */
	static final String HTTP = "http://localhost/a.mp4";
	static final String QDIV = "qdiv://localhost/a.mp4";
	static final String P2P = "http://127.0.0.1:8131/a.mp4";

	@Before
	public void hardware() {
		for (String path : new String[] { CLIP, HTTP, QDIV, P2P }) {
			// MediaInfo(2000, 0) is a 2000 ms duration with no preparation delay, which is why the
			// prepared event reads 2 s.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path), null),
					new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
		// Set before any start, so the first play already uses MediaPlayer.
		view.setDecodeMode(true);
	}

	/** Waits for MediaPlayer to prepare, then does the host's part: the video is 64x48. */
	MediaPlayer prepared() {
		// Reaches through private fields to the MediaPlayer that the wrapper built for this start.
		NativePlayerWrapper wrapper = ReflectionHelpers.getField(view, "mPlayer");
		MediaPlayer mp = ReflectionHelpers.getField(wrapper.mNativePlayer, "mMediaPlayer");
		ShadowMediaPlayer shadow = shadowOf(mp);
		// At most 500 tries of 10 ms each. If the shadow never reaches PREPARED the loop still
		// ends, and the caller's await fails instead.
		for (int i = 0; i < 500 && shadow.getState() != ShadowMediaPlayer.State.PREPARED; i++) {
			pause(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The shadow does not know the video size, so the fields are set by hand and the listener
		// the player registered is called, as a real MediaPlayer would do.
		ReflectionHelpers.setField(shadow, "videoWidth", 64);
		ReflectionHelpers.setField(shadow, "videoHeight", 48);
		ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mp, "mOnVideoSizeChangedListener")
				.onVideoSizeChanged(mp, 64, 48);
		return mp;
	}

	/** Starts the test clip and waits until it is prepared. */
	MediaPlayer playClip() {
		// Cleared so that await matches only this run's events.
		events.clear();
		view.start(CLIP, 0);
		MediaPlayer mp = prepared();
		await("prepared 64x48 2");
		return mp;
	}

	@Test
	public void hardwareDecodingPlaysAndTheModeSwitchesBackAndForth() {
		assertTrue(view.isDecodeHardware());
		playClip();
		// After 1.1 s of host clock the position reads 1 s.
		run(1100);
		await("progress 1");
		view.screenshot(new MVideoView.OnScreenshotListener() {
			public void onScreenshotSuccess(int width, int height, ByteBuffer buffer) { events.add("shot"); }
			public void onScreenshotFail(int errorCode) { events.add("shot failed " + errorCode); }
		});
		// With hardware decoding the screenshot fails with ERROR_HARDWARE.
		await("shot failed " + MVideoView.OnScreenshotListener.ERROR_HARDWARE);
		// The rest of the 2 s clip plays out to completion.
		run(1000);
		await("completion");
		view.setDecodeMode(false);
		assertFalse(view.isDecodeHardware());
		events.clear();
		// With software decoding the engine prepares the clip on its own, without the prepared()
		// step.
		view.start(CLIP, 0);
		await("prepared 64x48 2");
		view.setDecodeMode(true);
		playClip();
	}

	@Test
	public void aViewOpenedAfterAClosedOnePlaysWithHardwareDecoding() {
		view.close();
		run(100);
		// A new view in the same parent must get a player that works, even though the last view
		// was closed.
		view = newView((FrameLayout) view.getParent());
		view.setDecodeMode(true);
		playClip();
	}

	@Test
	public void errorsAreMappedAndADecodeErrorReleasesThePlayer() throws Exception {
		MediaPlayer mp = playClip();
		// MediaPlayer codes -1 and -5 are both reported as error 6.
		shadowOf(mp).invokeErrorListener(-1, 0);
		await("error 6");
		events.clear();
		shadowOf(mp).invokeErrorListener(-5, 0);
		await("error 6");
		// The decode error comes on the main thread while the worker is busy with a job.
		NativePlayerWrapper wrapper = ReflectionHelpers.getField(view, "mPlayer");
		// inJob shows the worker is inside the screenshot callback. errorSent keeps it there until
		// the error has been sent, so the error arrives during the job.
		CountDownLatch inJob = new CountDownLatch(1);
		CountDownLatch errorSent = new CountDownLatch(1);
		view.screenshot(new MVideoView.OnScreenshotListener() {
			public void onScreenshotSuccess(int width, int height, ByteBuffer buffer) { }
			public void onScreenshotFail(int errorCode) {
				inJob.countDown();
				try {
					errorSent.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				// Expected true: the player must not be released while a job still uses it.
				events.add("player in job " + (wrapper.mNativePlayer != null));
			}
		});
		assertTrue(inJob.await(5, TimeUnit.SECONDS));
		// Code 1 is reported as error 1 and leads to the player's release.
		shadowOf(mp).invokeErrorListener(1, 0);
		errorSent.countDown();
		await("error 1");
		// Released means a duration of 0 and no player left in the wrapper.
		await(() -> view.getDuration() == 0 && wrapper.mNativePlayer == null, "released");
		assertTrue(events.toString(), events.contains("player in job true"));
		view.setDecodeMode(false);
		view.setDecodeMode(true);
		playClip();
		// A source that MediaPlayer refuses is reported the same way instead of buffering on.
		events.clear();
		// addException makes the shadow throw IOException when this path is set as the source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(HTTP + "?bad"), null), new IOException());
		view.start(HTTP + "?bad", 0);
		await("error 1");
		run(1100);
		// The refused source gives buffer start and error 1 only. Even after 1.1 s there is no
		// buffer end and no prepared event.
		assertEquals(Arrays.asList("buffer start", "error 1"), events);
	}

	@Test
	public void networkAndQdivPathsReportBuffering() {
		MediaPlayer mp = null;
		for (String path : new String[] { HTTP, QDIV }) {
			events.clear();
			view.start(path, 0);
			mp = prepared();
			await("buffer end");
			// For both paths, buffer start comes before prepared and buffer end after it.
			assertEquals(Arrays.asList("buffer start", "prepared 64x48 2", "buffer end"), events);
		}
		events.clear();
		// 701 and 702 are MediaPlayer's buffering start and end info codes, and each is passed on
		// as a buffer event.
		shadowOf(mp).invokeInfoListener(701, 0);
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(mp, "mOnBufferingUpdateListener")
				.onBufferingUpdate(mp, 50);
		shadowOf(mp).invokeInfoListener(702, 0);
		run(100);
		assertEquals(Arrays.asList("buffer start", "buffering 50", "buffer end"), events);
	}

	@Test
	public void p2pPathBuffersThenPlaysAndBuffersWhileThePositionStandsStill() {
		view.start(P2P, 0);
		MediaPlayer mp = prepared();
		await("buffer end");
		assertEquals(Arrays.asList("buffer start", "prepared 64x48 2", "buffer end"), events);
		events.clear();
		// doStop freezes the shadow's position. After 2.1 s with no movement, buffering is
		// reported; doStart lets it move again, and buffer end follows.
		shadowOf(mp).doStop();
		run(2100);
		await("buffer start");
		shadowOf(mp).doStart();
		run(1100);
		await("buffer end");
	}
}
