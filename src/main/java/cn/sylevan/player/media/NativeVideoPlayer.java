/*
 * Wraps the JNI engine as an IPlayer that exists once per process, created lazily by getInstance.
 * Control calls go straight to native methods, and each is paired with a call to the
 * AudioTrackManager: audio starts after the engine starts, pauses after it pauses, is flushed
 * before a seek, and is released after a reset or release. The engine reports through
 * postEventFromNative, which queues a message on the current EventHandler; that handler's looper
 * then calls whichever listener is set at that moment. Screenshots and thumbnails are also done by
 * the engine: screenshots write into a direct buffer, and thumbnails run on a thread of their own.
 */
package cn.sylevan.player.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.Surface;

import cn.sylevan.player.media.core.AudioTrackManager;
import cn.sylevan.player.media.core.IPlayer;
import cn.sylevan.player.media.core.IPlayerInfo;
import cn.sylevan.player.media.core.NativePlayerWrapper;
import cn.sylevan.player.media.utils.DeviceUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The software player: an IPlayer over the JNI engine (libffmpeg-*, libplayer-*). The engine
 * decodes and renders, reports through postEventFromNative, and hands its PCM to the
 * AudioTrackManager that this player owns. One instance outlives the wrappers that use it.
 */
public class NativeVideoPlayer implements IPlayer {

	private static final String TAG = "NativeVideoPlayer";
	// Events from the engine, with Android MediaPlayer's numbers.
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_BUFFERING_UPDATE = 3;
	private static final int MEDIA_SEEK_COMPLETE = 4;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;
	/** Posted by AudioTrackManager when its AudioTrack can't be set up. */
	private static final int MEDIA_AUDIO_ERROR = 13;
	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;

	/**
	 * Assigned only in getInstance, so every caller after the first gets the same player, with its
	 * listeners and its audio manager.
	 */
	private static NativeVideoPlayer sInstance;
	/**
	 * replaceHandler swaps this field. Messages already queued on the old handler are still
	 * delivered by it, and they go to this same player's listeners because EventHandler is an
	 * inner class.
	 */
	private EventHandler mEventHandler;
	/**
	 * Lives as long as the player. reset and release free its track but never replace the manager
	 * itself.
	 */
	private final AudioTrackManager mAudioTrackManager = new AudioTrackManager(this);
	/** Read by the engine. */
	private IPlayerInfo mPlayerService;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private OnPreparedListener mOnPreparedListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

	/**
	 * Private, so a player can only be made through getInstance. Its first handler is bound to the
	 * looper of the thread that first calls getInstance.
	 */
	private NativeVideoPlayer() {
		replaceHandler();
	}

	/**
	 * Synchronized so that two threads calling at once cannot each create a player.
	 */
	public static synchronized NativeVideoPlayer getInstance() {
		if (sInstance == null) {
			sInstance = new NativeVideoPlayer();
		}
		return sInstance;
	}

	/** Loads the engine's libraries for this CPU; true only when both load. */
	public static boolean loadLibrary(Context context) {
		String ffmpeg = DeviceUtils.getFFmpegLibName(context);
		String player = DeviceUtils.getPlayerEngineLibName(context);
		// DeviceUtils gives null when it has no library name for this CPU. Both names must be
		// known before anything is loaded.
		if (ffmpeg == null || player == null) {
			return false;
		}
		try {
			System.loadLibrary(ffmpeg);
			// Libraries cannot be unloaded, so if ffmpeg loads and the player library then fails,
			// ffmpeg stays loaded and the result is still false.
			System.loadLibrary(player);
			return true;
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "loadLibrary " + ffmpeg + ", " + player, e);
			return false;
		}
	}

	public static native String getVersion();

	/** Events are handled on the calling thread's looper, or the main looper where it has none. */
	public void replaceHandler() {
		// myLooper is null on a plain worker thread. Such a caller gets the main looper, and its
		// listeners run there.
		Looper looper = Looper.myLooper();
		mEventHandler = new EventHandler(looper != null ? looper : Looper.getMainLooper());
	}

	@Override
	public void postEventFromNative(int what, int arg1, int arg2) {
		// The engine may call this from any thread. Posting a message moves the listener call onto
		// the handler's looper, keeping the engine's order of events.
		mEventHandler.obtainMessage(what, arg1, arg2).sendToTarget();
	}

	@Override
	public void setDataSource(String path, int decodeType)
			throws IllegalArgumentException, IllegalStateException, IOException {
		// No headers: the engine receives null for both arrays.
		_setDataSource(path, decodeType, null, null);
	}

	@Override
	public void setDataSource(Context context, NativePlayerWrapper.PlayData playData)
			throws IllegalArgumentException, IllegalStateException, IOException {
		Map<String, String> headers = playData.headers;
		String[] keys = null;
		String[] values = null;
		// The map is split into two parallel arrays in its own iteration order. For example, {A=1,
		// B=2} becomes keys [A, B] and values [1, 2]. A null map passes nulls, and an empty map
		// passes two empty arrays.
		if (headers != null) {
			keys = headers.keySet().toArray(new String[0]);
			values = new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				values[i] = headers.get(keys[i]);
			}
		}
		_setDataSource(playData.path, playData.playFlag, keys, values);
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		// A null holder gives the engine a null surface, which detaches the display.
		_setVideoSurface(sh != null ? sh.getSurface() : null);
	}

	@Override
	public void start() {
		_start();
		// The sampling rate is asked of the engine only after it has started or restarted.
		playAudio();
	}

	@Override
	public void restart() {
		_restart();
		playAudio();
	}

	/** A source without sound has no sampling rate and gets no AudioTrack. */
	private void playAudio() {
		// A rate of zero or below leaves the audio manager untouched.
		if (getSamplingRate() > 0) {
			mAudioTrackManager.play();
		}
	}

	@Override
	public void pause() {
		_pause();
		mAudioTrackManager.pause();
	}

	@Override
	public void seekTo(int msec) {
		// Audio queued from the old position is flushed before the engine is asked to seek.
		mAudioTrackManager.flush();
		_seekTo(msec);
	}

	@Override
	public void reset(boolean isPlayGone) {
		_reset(isPlayGone);
		// Audio is released after the engine in both reset and release.
		mAudioTrackManager.release();
	}

	@Override
	public void release() {
		_release();
		mAudioTrackManager.release();
	}

	@Override
	public void setPlayerService(IPlayerInfo service) {
		mPlayerService = service;
	}

	/** Copies the current frame as RGBA pixels; a negative result is the engine's error. */
	public int screenshot(MVideoView.OnScreenshotListener listener) {
		if (listener == null) {
			// With a null listener the call returns at once and never reaches the engine.
			return MVideoView.OnScreenshotListener.ERROR_RETURN_PARAM;
		}
		int width = getVideoWidth();
		int height = getVideoHeight();
		// 4 bytes per RGBA pixel, so a 64x48 frame takes 12288 bytes. The buffer is direct so that
		// native code can write to it by address; a width or height of 0 gives an empty buffer.
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		int result = _screenshot(buffer, width, height);
		// The listener hears only of success. On a negative result, only the return value reports
		// the failure.
		if (result >= 0) {
			listener.onScreenshotSuccess(width, height, buffer);
		}
		return result;
	}

	/** The engine reads the file's header and one frame and calls listener.onInfo. */
	public void createThumb(final String path, final MVideoView.OnCreateThumbListener listener) {
		// onStart runs on the caller's thread. onSucceed or onError, and then onStop, run on the
		// createThumb thread, which is also where the engine calls onInfo.
		listener.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (_createThumb(path, listener) < 0) {
					listener.onError();
				} else {
					listener.onSucceed();
				}
				listener.onStop();
			}
		}, "createThumb").start();
	}

	public native void releasePreviewFields();

	@Override
	public native void prepare() throws IllegalStateException, IOException;

	@Override
	public native void prepareAsync();

	@Override
	public native void close();

	@Override
	public native void playerDetach();

	@Override
	public native int getCurrentPosition();

	@Override
	public native int getDuration();

	@Override
	public native int getVideoWidth();

	@Override
	public native int getVideoHeight();

	@Override
	public native boolean isPlaying();

	@Override
	public native int getAudioData(byte[] data, int arrayLen);

	@Override
	public native int getSamplingRate();

	@Override
	public native int getChannelCount();

	@Override
	public native int getBytePerSample();

	@Override
	public native String getPlayerStat();

	@Override
	public native int getPlayerVideoRate();

	@Override
	public native int getPlayerAudioRate();

	private native void _setDataSource(String path, int playFlag, String[] keys, String[] values)
			throws IllegalArgumentException, IllegalStateException, IOException;

	private native void _setVideoSurface(Surface surface);

	private native void _start();

	private native void _restart();

	private native void _pause();

	private native void _seekTo(int msec);

	private native void _reset(boolean isPlayGone);

	private native void _release();

	private native int _screenshot(ByteBuffer rgba, int width, int height);

	private native int _createThumb(String path, MVideoView.OnCreateThumbListener listener);

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	/**
	 * Reads the listener fields when it handles a message, not when the message is posted. A
	 * listener set in between still receives the event, and a missing listener just drops it.
	 */
	private class EventHandler extends Handler {

		EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			NativeVideoPlayer mp = NativeVideoPlayer.this;
			switch (msg.what) {
			case MEDIA_PREPARED:
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
				break;
			case MEDIA_PLAYBACK_COMPLETE:
				// Audio is stopped before the completion listener runs.
				mAudioTrackManager.stop();
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(mp);
				}
				break;
			case MEDIA_BUFFERING_UPDATE:
				if (mOnBufferingUpdateListener != null) {
					mOnBufferingUpdateListener.onBufferingUpdate(mp, msg.arg1);
				}
				break;
			case MEDIA_SEEK_COMPLETE:
				if (mOnSeekCompleteListener != null) {
					mOnSeekCompleteListener.onSeekComplete(mp);
				}
				break;
			case MEDIA_SET_VIDEO_SIZE:
				if (mOnVideoSizeChangedListener != null) {
					mOnVideoSizeChangedListener.onVideoSizeChanged(mp, msg.arg1, msg.arg2);
				}
				break;
			case MEDIA_ERROR:
			case MEDIA_AUDIO_ERROR:
				// AudioTrackManager posts -1, which the wrapper reports as an audio error.
				if (mOnErrorListener != null) {
					// Both codes reach the same listener with arg1 and arg2 unchanged, and its
					// return value is ignored.
					mOnErrorListener.onError(mp, msg.arg1, msg.arg2);
				}
				break;
			case MEDIA_INFO:
				if (mOnInfoListener != null) {
					mOnInfoListener.onInfo(mp, msg.arg1, msg.arg2);
				}
				break;
			default:
				// An unknown code is only logged and reaches no listener.
				Log.w(TAG, "unknown event " + msg.what);
			}
		}
	}
}
