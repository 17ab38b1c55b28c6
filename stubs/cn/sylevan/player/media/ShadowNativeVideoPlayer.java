/*
 * Keeps one source's state under the instance lock. _setDataSource clears that state and records
 * the path. prepareAsync reads the header on its own thread and drops the result if another path
 * was set meanwhile. _start arms a main-looper check, which posts event 2 once the
 * SystemClock-based position reaches the duration.
 */
package cn.sylevan.player.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.wav.WavHeader;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Stand-in for the JNI engine behind NativeVideoPlayer (libffmpeg-*, libplayer-*), which can't be
 * had on these hosts: a Robolectric shadow of its native methods, registered in
 * robolectric.properties. It reads the file it is given with jcodec: MP4/MOV through MP4Demuxer
 * and FrameGrab, WAV through its header, whose PCM it hands out. It renders nothing, decodes no
 * AAC and opens no network stream. The position follows SystemClock while playing.
 */
@Implements(NativeVideoPlayer.class)
public class ShadowNativeVideoPlayer {

	/** The engine's error for a source it can't read: no data. */
	static final int ERROR_NO_DATA = -12;

	@RealObject
	private NativeVideoPlayer mPlayer;
	private Handler mClock = new Handler(Looper.getMainLooper());
	private final Runnable mCompletion = this::checkCompletion;
	private String mPath;
	private Media mMedia;
	private boolean mPlaying;
	private long mPosition;
	private long mStartedAt;
	private int mPcmOffset;

	/** What the engine knows of a source once it has read its header. */
	static class Media {
		int durationMs, width, height, bitrate, sampleRate, channels, bytesPerSample;
		double fps;
		String format, formatLongName, videoCodec;
		byte[] pcm;
	}

	static Media open(String path) throws Exception {
		File file = new File(path);
		Media m = new Media();
		if (path.toLowerCase().endsWith(".wav")) {
			WavHeader header = WavHeader.read(file);
			m.sampleRate = header.fmt.sampleRate;
			m.channels = header.fmt.numChannels;
			m.bytesPerSample = header.fmt.bitsPerSample / 8;
			m.pcm = new byte[(int) header.dataSize];
			try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
				in.seek(header.dataOffset);
				in.readFully(m.pcm);
			}
			m.durationMs = (int) (header.dataSize * 1000 / header.fmt.byteRate);
			m.format = "wav";
			m.formatLongName = header.format;
		} else {
			try (SeekableByteChannel ch = NIOUtils.readableChannel(file)) {
				MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
				m.durationMs = (int) (demuxer.getMovie().getDuration() * 1000 / demuxer.getMovie().getTimescale());
				for (DemuxerTrack track : demuxer.getVideoTracks()) {
					DemuxerTrackMeta meta = track.getMeta();
					m.width = meta.getVideoCodecMeta().getSize().getWidth();
					m.height = meta.getVideoCodecMeta().getSize().getHeight();
					m.fps = meta.getTotalFrames() / meta.getTotalDuration();
					m.videoCodec = meta.getCodec().toString().toLowerCase();
				}
				for (DemuxerTrack track : demuxer.getAudioTracks()) {
					m.sampleRate = track.getMeta().getAudioCodecMeta().getSampleRate();
					m.channels = track.getMeta().getAudioCodecMeta().getChannelCount();
					m.bytesPerSample = 2;
				}
				ch.setPosition(0);
				m.formatLongName = MP4Util.parseFullMovieChannel(ch).getFtyp().getMajorBrand();
				m.format = "mov";
			}
		}
		m.bitrate = m.durationMs > 0 ? (int) (file.length() * 8000 / m.durationMs) : 0;
		return m;
	}

	/** The frame at positionMs as RGBA; false where there is no video. */
	static boolean grab(String path, Media m, long positionMs, ByteBuffer rgba) throws Exception {
		if (m.width == 0 || rgba.capacity() < m.width * m.height * 4) {
			return false;
		}
		int frame = (int) Math.min(positionMs * m.fps / 1000, Math.round(m.durationMs * m.fps / 1000) - 1);
		Picture yuv = FrameGrab.getFrameFromFile(new File(path), Math.max(frame, 0));
		Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
		byte[] px = rgb.getPlaneData(0);
		rgba.clear();
		for (int y = 0; y < m.height; y++) {
			for (int x = 0; x < m.width; x++) {
				int i = (y * rgb.getWidth() + x) * 3;
				rgba.put((byte) (px[i] + 128)).put((byte) (px[i + 1] + 128)).put((byte) (px[i + 2] + 128)).put((byte) 255);
			}
		}
		rgba.flip();
		return true;
	}

	@Implementation
	protected static String getVersion() {
		return "stand-in";
	}

	@Implementation
	protected synchronized void _setDataSource(String path, int playFlag, String[] keys, String[] values) {
		_reset(true);
		mClock = new Handler(Looper.getMainLooper());
		mPath = path;
	}

	@Implementation
	protected synchronized void prepareAsync() {
		final String path = mPath;
		new Thread(() -> {
			try {
				Media media = open(path);
				synchronized (this) {
					if (path != mPath) { // another source was set meanwhile
						return;
					}
					mMedia = media;
				}
				if (media.width > 0) {
					mPlayer.postEventFromNative(5, media.width, media.height);
				}
				mPlayer.postEventFromNative(1, 0, 0);
			} catch (Exception e) {
				mPlayer.postEventFromNative(100, ERROR_NO_DATA, 0);
			}
		}, "engine-prepare").start();
	}

	@Implementation
	protected synchronized void _start() {
		if (mMedia != null && !mPlaying) {
			mPlaying = true;
			mStartedAt = SystemClock.uptimeMillis();
			mClock.postDelayed(mCompletion, mMedia.durationMs - mPosition);
		}
	}

	@Implementation
	protected void _restart() {
		_start();
	}

	@Implementation
	protected synchronized void _pause() {
		mPosition = getCurrentPosition();
		mPlaying = false;
		mClock.removeCallbacks(mCompletion);
	}

	@Implementation
	protected synchronized void _seekTo(int msec) {
		if (mMedia == null) {
			return;
		}
		boolean playing = mPlaying;
		_pause();
		mPosition = Math.max(0, Math.min(msec, mMedia.durationMs));
		if (mMedia.pcm != null) {
			int frame = mMedia.channels * mMedia.bytesPerSample;
			mPcmOffset = (int) ((long) mPosition * mMedia.sampleRate / 1000) * frame;
		}
		if (playing) {
			_start();
		}
		mPlayer.postEventFromNative(4, 0, 0);
	}

	private synchronized void checkCompletion() {
		if (!mPlaying) {
			return;
		}
		int left = mMedia.durationMs - getCurrentPosition();
		if (left > 0) {
			mClock.postDelayed(mCompletion, left);
			return;
		}
		_pause();
		mPlayer.postEventFromNative(2, 0, 0);
	}

	@Implementation
	protected synchronized void _reset(boolean isPlayGone) {
		mClock.removeCallbacks(mCompletion);
		mPlaying = false;
		mPosition = 0;
		mPcmOffset = 0;
		mMedia = null;
		mPath = null;
	}

	@Implementation
	protected void _release() {
		_reset(true);
	}

	@Implementation
	protected synchronized void close() {
		_reset(true);
		mPlayer.postEventFromNative(200, 2, 0);
	}

	@Implementation
	protected synchronized boolean isPlaying() {
		return mPlaying;
	}

	@Implementation
	protected synchronized int getCurrentPosition() {
		if (mMedia == null) {
			return 0;
		}
		long position = mPosition + (mPlaying ? SystemClock.uptimeMillis() - mStartedAt : 0);
		return (int) Math.min(position, mMedia.durationMs);
	}

	@Implementation
	protected synchronized int getDuration() {
		return mMedia == null ? 0 : mMedia.durationMs;
	}

	@Implementation
	protected synchronized int getVideoWidth() {
		return mMedia == null ? 0 : mMedia.width;
	}

	@Implementation
	protected synchronized int getVideoHeight() {
		return mMedia == null ? 0 : mMedia.height;
	}

	@Implementation
	protected synchronized int getSamplingRate() {
		return mMedia == null ? 0 : mMedia.sampleRate;
	}

	@Implementation
	protected synchronized int getBytePerSample() {
		return mMedia == null ? 0 : mMedia.bytesPerSample;
	}

	/** The next PCM in order; -1, after a short wait, when there is none. */
	@Implementation
	protected int getAudioData(byte[] data, int arrayLen) {
		synchronized (this) {
			if (mPlaying && mMedia.pcm != null && mPcmOffset < mMedia.pcm.length) {
				int len = Math.min(arrayLen, mMedia.pcm.length - mPcmOffset);
				System.arraycopy(mMedia.pcm, mPcmOffset, data, 0, len);
				mPcmOffset += len;
				return len;
			}
		}
		try {
			Thread.sleep(10); // real time: SystemClock.sleep would move the host's clock
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return -1;
	}

	@Implementation
	protected int _screenshot(ByteBuffer rgba, int width, int height) {
		String path;
		Media media;
		int position;
		synchronized (this) {
			path = mPath;
			media = mMedia;
			position = getCurrentPosition();
		}
		try {
			return media != null && grab(path, media, position, rgba) ? 0 : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected int _createThumb(String path, MVideoView.OnCreateThumbListener listener) {
		try {
			Media m = open(path);
			ByteBuffer pixels = null;
			if (m.width > 0) {
				pixels = ByteBuffer.allocateDirect(m.width * m.height * 4);
				grab(path, m, 0, pixels);
			}
			listener.onInfo(m.durationMs, m.width, m.height, m.bitrate, m.sampleRate, m.channels,
					m.fps, m.format, m.formatLongName, m.videoCodec, pixels);
			return 0;
		} catch (Exception e) {
			return ERROR_NO_DATA;
		}
	}
}
