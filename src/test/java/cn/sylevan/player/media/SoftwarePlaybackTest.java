package cn.sylevan.player.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class SoftwarePlaybackTest extends PlayerTestBase {

	@Test
	public void playsClipWithProgressAndCompletion() {
		view.start(CLIP, 0);
		await("prepared 64x48 2");
		assertTrue(view.isPlaying());
		// The two runs total 2100 ms, which carries the clock past the clip's 2000 ms duration, so
		// the engine's completion check fires and playback stops.
		run(1100);
		await("progress 1");
		run(1000);
		await("completion");
		assertFalse(view.isPlaying());
	}

	@Test
	public void startsAtTheGivenSecondAndSeeks() {
		view.start(CLIP, 1);
		await("prepared 64x48 2");
		// Starting at second 1 puts the position at 1 before any time has passed.
		assertEquals(1, view.getCurrentPosition());
		assertEquals(2, view.getDuration());
		assertEquals(64, view.getVideoWidth());
		assertEquals(48, view.getVideoHeight());
		// Seeking takes effect at once, and playback goes on from the new point: 1100 ms after
		// seeking to 0 the position reads 1.
		view.seekTo(0);
		assertEquals(0, view.getCurrentPosition());
		run(1100);
		assertEquals(1, view.getCurrentPosition());
	}

	@Test
	public void pauseHoldsThePositionAndResumeGoesOn() {
		view.start(CLIP, 0);
		await("prepared 64x48 2");
		view.pause();
		// While paused the clock still moves, but the position must stay at 0.
		await(() -> !view.isPlaying(), "paused");
		run(1100);
		assertEquals(0, view.getCurrentPosition());
		view.resume();
		await(view::isPlaying, "playing");
		run(1100);
		assertEquals(1, view.getCurrentPosition());
	}

	@Test
	public void pauseBeforePlaybackHoldsItsStartAndResumeReleasesIt() {
		// The pause is issued before any source is set, yet it must still hold back the later
		// start.
		view.pause();
		view.start(CLIP, 0);
		await("prepared 64x48 2");
		await(() -> !view.isPlaying(), "held");
		run(1100);
		assertEquals(0, view.getCurrentPosition());
		view.resume();
		await(view::isPlaying, "playing");
	}

	@Test
	public void screenshotGivesTheFramePixels() {
		ByteBuffer[] shot = new ByteBuffer[1];
		MVideoView.OnScreenshotListener listener = new MVideoView.OnScreenshotListener() {
			public void onScreenshotSuccess(int width, int height, ByteBuffer buffer) {
				events.add("shot " + width + "x" + height);
				shot[0] = buffer;
			}
			public void onScreenshotFail(int errorCode) { events.add("shot failed " + errorCode); }
		};
		view.screenshot(listener);
		// With no source loaded the engine's screenshot returns -1, and the listener receives that
		// code unchanged.
		await("shot failed -1");
		view.start(CLIP, 0);
		await("prepared 64x48 2");
		view.screenshot(listener);
		await("shot 64x48");
		// A full RGBA frame is 64 * 48 * 4 = 12288 bytes.
		assertEquals(64 * 48 * 4, shot[0].remaining());
		// Row 24, column 32 is the middle pixel, at byte 4 * (24 * 64 + 32) = 6272; red and green
		// must be high and blue low.
		int centre = 4 * (24 * 64 + 32); // yellow in the test clip's first frame
		assertTrue((shot[0].get(centre) & 0xff) > 200 && (shot[0].get(centre + 1) & 0xff) > 200
				&& (shot[0].get(centre + 2) & 0xff) < 60);
	}

	@Test
	public void thumbnailReportsTheHeaderAndAFrameOrAnError() {
		MVideoView.OnCreateThumbListener listener = new MVideoView.OnCreateThumbListener() {
			public void onStart() { events.add("start"); }
			public void onStop() { events.add("stop"); }
			public void onSucceed() { events.add("succeed"); }
			public void onError() { events.add("thumb error"); }
			public void onInfo(int durationMs, int width, int height, int bitrate, int sampleRate,
					int channels, double fps, String format, String formatLongName, String videoCodec,
					ByteBuffer pixels) {
				// The bitrate is only checked against a floor because the engine derives it from
				// file length * 8000 / duration, so it depends on the file's exact size.
				events.add(durationMs + " " + width + "x" + height + " " + (bitrate > 40000) + " " + sampleRate
						+ " " + channels + " " + fps + " " + format + " " + formatLongName + " " + videoCodec
						+ " " + pixels.remaining());
			}
		};
		MVideoView.createThumb(CLIP, listener);
		await("stop");
		// For the clip this means 2000 ms, 64x48, 10 fps, the mov format with brand isom, h264,
		// and 12288 bytes of RGBA pixels.
		assertEquals(Arrays.asList("start", "2000 64x48 true 8000 2 10.0 mov isom h264 12288", "succeed", "stop"),
				events);
		events.clear();
		// A missing file makes the engine fail before onInfo, so only the error sits between start
		// and stop.
		MVideoView.createThumb("/no/such.mp4", listener);
		await("stop");
		assertEquals(Arrays.asList("start", "thumb error", "stop"), events);
		MVideoView.releaseThumbCache();
	}

	@Test
	public void unreadableFileReportsNoData() {
		view.start("/no/such.mp4", 0);
		// The engine's no-data error reaches the app as error 5.
		await("error 5");
	}

	@Test
	public void resetStopsAndClosePurelyClosesTheEngine() {
		view.start(CLIP, 0);
		await("prepared 64x48 2");
		view.reset();
		// A reset clears the engine's media, so the duration drops to 0.
		await(() -> view.getDuration() == 0, "reset");
		run(1100);
		assertFalse(view.isPlaying());
		// No progress event may arrive after the reset, even though more than a second of clock
		// passes.
		assertFalse(events.toString(), events.contains("progress 1"));
		view.start(CLIP, 0);
		events.clear();
		await("prepared 64x48 2");
		view.closePurely();
		await(() -> view.getDuration() == 0, "closed");
		assertFalse(view.isPlaying());
	}

	@Test
	public void audioOnlyFilePlaysItsPcmIntoTheAudioTrack() throws Exception {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The listener gathers every byte written to any AudioTrack during the test.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			view.start(TONE, 0);
			// The tone has no video, so the size is 0x0, and its duration rounds to 1 second.
			await("prepared 0x0 1");
			// 16000 bytes is the tone's whole data chunk, taken here as the file's last 16000
			// bytes.
			await(() -> written.size() == 16000, "pcm written");
			run(1100);
			await("completion");
			byte[] wav = Files.readAllBytes(Paths.get(TONE));
			assertArrayEquals(Arrays.copyOfRange(wav, wav.length - 16000, wav.length), written.toByteArray());
			// Played again after the end: the stopped feeder gives way to a new one.
			view.seekTo(0);
			view.resume();
			// A second full pass doubles the written total to 32000 bytes.
			await(() -> written.size() == 32000, "pcm written again");
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void failedAudioTrackReachesTheAppAsAudioError() {
		view.start(new java.io.File("src/test/resources/tone2k.wav").getAbsolutePath(), 0);
		// The failed AudioTrack surfaces as ERROR_AUDIO rather than as a no-data error.
		await("error " + MVideoView.OnErrorListener.ERROR_AUDIO);
	}

	@Test
	public void contentPathPlaysWhatItsDataColumnNames() {
		Robolectric.setupContentProvider(Media.class, "media.test");
		view.start("content://media.test/none", 0);
		// The none path yields an empty cursor, so nothing is played and no event, including an
		// error, arrives within 500 ms.
		run(500);
		assertTrue(events.toString(), events.isEmpty());
		view.start("content://media.test/clip", 0);
		await("prepared 64x48 2");
	}

	/**
	 * Registered under the authority media.test, it answers each query with the requested columns.
	 * Only a path ending in clip gets a row, which holds the CLIP path. That row has one value, so
	 * the caller must ask for exactly one column.
	 */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			if ("clip".equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] { CLIP });
			}
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
