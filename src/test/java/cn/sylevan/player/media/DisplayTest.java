/*
 * Checks MVideoView's layout in the 320x320 frame from the base class: the windowed size against
 * full screen, black bars for the clip's 64x48 picture, and the surface being removed and
 * recreated when the app goes to the background and comes back.
 */
package cn.sylevan.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.util.DisplayMetrics;
import android.view.SurfaceView;

import org.junit.Test;

public class DisplayTest extends PlayerTestBase {

	SurfaceView surface() {
		return (SurfaceView) view.getChildAt(0);
	}

	@Test
	public void windowedSizeIsTakenAtFirstLayoutAndComesBackAfterFullScreen() {
		// The size from the base class's layout parameters is taken as the minimum at the first
		// layout.
		assertEquals(320, view.getMinWidth());
		assertEquals(320, view.getMinHeight());
		DisplayMetrics display = activity.getResources().getDisplayMetrics();
		view.setFullScreen(true);
		run(100);
		assertEquals(display.widthPixels, view.getWidth());
		assertEquals(display.heightPixels, view.getHeight());
		view.setFullScreen(false);
		run(100);
		assertEquals(320, view.getWidth());
		assertEquals(320, view.getHeight());
		// A new video size becomes the windowed size.
		view.setVideoSize(200, 100);
		run(100);
		assertEquals(200, view.getWidth());
		assertEquals(100, view.getHeight());
	}

	@Test
	public void blackBarsKeepTheVideoAspectAndNoneFillsTheView() {
		assertEquals(320, surface().getHeight());
		view.start(CLIP, 0);
		await("prepared 64x48 2");
		run(100);
		// With the 4:3 clip in a 320x320 frame, 64*320 > 48*320, so height = 320*48/64 = 240,
		// centred (320-240)/2 = 40 from the top.
		assertEquals(320, surface().getWidth());
		assertEquals(240, surface().getHeight());
		assertEquals(40, surface().getTop());
		// false fills the view, so the bars are gone.
		view.setVideoScalingMode(false);
		run(100);
		assertEquals(320, surface().getHeight());
		view.setVideoScalingMode(true);
		// After the configuration change relays out the view, the bars come back.
		view.onConfigurationChanged(activity.getResources().getConfiguration());
		run(100);
		assertEquals(240, surface().getHeight());
	}

	@Test
	public void backgroundTakesTheSurfaceAwayAndReturnResumesUnlessTheUserPaused() {
		view.start(CLIP, 0);
		await("prepared 64x48 2");
		SurfaceView first = surface();
		view.pauseToBackground();
		run(100);
		// Going to the background removes the SurfaceView itself, not only its surface.
		assertEquals(0, view.getChildCount());
		await(() -> !view.isPlaying(), "paused");
		view.resumeFromBackground();
		createSurface(view);
		assertNotSame(first, surface());
		await(view::isPlaying, "playing");
		// A pause by the user before going to the background still holds after coming back.
		view.pause();
		view.pauseToBackground();
		view.resumeFromBackground();
		createSurface(view);
		await(() -> !view.isPlaying(), "paused");
		run(100);
		assertFalse(view.isPlaying());
		view.resetNativeSurface();
	}
}
