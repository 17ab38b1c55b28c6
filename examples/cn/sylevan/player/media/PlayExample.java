package cn.sylevan.player.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Plays a file as an app does, with Robolectric as the Android host:
 * mvn -B test -Dtest=PlayExample [-Dexample.path=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {

	@Test
	public void play() throws InterruptedException {
		// The host's part: an Activity that holds the view, and the view's surface.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final MVideoView view = new MVideoView(activity);
		activity.setContentView(view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240);

		// The app's part.
		final boolean[] done = new boolean[1];
		view.setOnPreparedListener((width, height, duration) -> {
			System.out.println("prepared: " + width + "x" + height + ", " + duration + " s");
			view.screenshot(new MVideoView.OnScreenshotListener() {
				public void onScreenshotSuccess(int width, int height, ByteBuffer buffer) {
					System.out.println("screenshot: " + width + "x" + height + ", " + buffer.remaining() + " bytes");
				}

				public void onScreenshotFail(int errorCode) {
					System.out.println("screenshot failed: " + errorCode);
				}
			});
		});
		view.setOnPlayProgressListener(progress -> System.out.println("progress: " + progress + " s"));
		view.setOnCompletionListener(() -> {
			System.out.println("completion");
			done[0] = true;
		});
		view.setOnErrorListener((errorCode, extra) -> {
			System.out.println("error: " + errorCode);
			done[0] = true;
			return true;
		});
		view.start(System.getProperty("example.path", "src/test/resources/clip.mp4"), 0);

		// The host's clock runs 50 ms a step until playback ends, ten minutes at most.
		for (int i = 0; i < 12000 && !done[0]; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		view.close();
	}
}
