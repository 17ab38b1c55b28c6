/*
 * Adapts android.media.MediaPlayer to the IPlayer interface so that callers drive it through
 * IPlayer calls and IPlayer listeners. Each IPlayer listener is kept in a field, and this object
 * registers itself with MediaPlayer only while that listener is non-null. MediaPlayer callbacks
 * are then forwarded with this adapter, not the MediaPlayer, as the source. Once release() has set
 * the MediaPlayer to null, every control call does nothing and the getters return 0 or false. The
 * PCM, statistics and rate members of IPlayer return fixed zero or null values here.
 */
package cn.sylevan.player.media.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public class NativePlayer implements IPlayer, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {
    public static final String TAG = "NativePlayer";
    /**
     * Custom info code that pause() reports to the info listener, with extra set to 0, once
     * MediaPlayer.pause() returns.
     */
    public static final int PLAYER_PAUSE_COMPLETION = 24;
    /**
     * Created in the constructor and set to null only by release(). Every method checks it, so
     * calls made after release do nothing.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Listener fields are written by the setters and cleared by release(). Each MediaPlayer
     * callback below returns early when its field is null.
     */
    private IPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private IPlayer.OnCompletionListener mOnCompletionListener;
    private IPlayer.OnErrorListener mOnErrorListener;
    private IPlayer.OnInfoListener mOnInfoListener;
    private IPlayer.OnPreparedListener mOnPreparedListener;
    private IPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    /**
     * Only the constructor creates a MediaPlayer, so after release() this instance cannot play
     * again and a new NativePlayer is needed.
     */
    public NativePlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
    }

    /**
     * After release the getters return 0 or false instead of touching a null MediaPlayer. Position
     * and duration are in milliseconds, as MediaPlayer reports them.
     */
    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer == null) {
            return 0;
        } else {
            return mMediaPlayer.getCurrentPosition();
        }
    }

    @Override
    public int getDuration() {
        if (mMediaPlayer == null) {
            return 0;
        } else {
            return mMediaPlayer.getDuration();
        }
    }

    @Override
    public int getVideoHeight() {
        if (mMediaPlayer == null) {
            return 0;
        } else {
            return mMediaPlayer.getVideoHeight();
        }
    }

    @Override
    public int getVideoWidth() {
        if (mMediaPlayer == null) {
            return 0;
        } else {
            return mMediaPlayer.getVideoWidth();
        }
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer == null) {
            return false;
        } else {
            return mMediaPlayer.isPlaying();
        }
    }

    /**
     * The info listener is called directly, not through MediaPlayer, so each pause arrives as
     * onInfo(this, 24, 0) right after MediaPlayer.pause(). Nothing is sent after release.
     */
    @Override
    public void pause() {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.pause();
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(this, PLAYER_PAUSE_COMPLETION, 0);
        }
    }

    /**
     * Blocks until MediaPlayer is prepared and passes its IllegalStateException or IOException to
     * the caller. prepareAsync instead reports readiness through onPrepared.
     */
    @Override
    public void prepare() throws IllegalStateException, IOException {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.prepare();
    }

    @Override
    public void prepareAsync() {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.prepareAsync();
    }

    /**
     * The listeners are cleared before the null check, so a second release() still leaves no
     * callback reachable. The MediaPlayer is released and dropped, which makes every later call a
     * no-op.
     */
    @Override
    public void release() {
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnPreparedListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * isPlayGone is not read. MediaPlayer.reset() returns the player to idle so that a new data
     * source can be set, while the listener fields keep their values.
     */
    @Override
    public void reset(boolean isPlayGone) {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.reset();
    }

    /**
     * Behaves like start(): MediaPlayer.start() resumes from the current position after a pause.
     */
    @Override
    public void restart() {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.start();
    }

    @Override
    public void seekTo(int msec) {
        if (mMediaPlayer == null) {
            return;
        }
        Log.d(TAG, " NativePlayer seekTo : " + msec);
        mMediaPlayer.seekTo(msec);
    }

    /**
     * Passes no context and no headers, so the private overload always takes the raw-path branch.
     */
    @Override
    public void setDataSource(String path, int decodeType)
            throws IllegalArgumentException, IllegalStateException, IOException {
        setDataSource(path, decodeType, null, null);
    }

    /**
     * Unpacks PlayData so that playFlag becomes decodeType. The headers are sent only when a
     * context is given and the device runs API 14 or later.
     */
    @Override
    public void setDataSource(Context context, NativePlayerWrapper.PlayData playData)
            throws IllegalArgumentException, IllegalStateException, IOException {
        setDataSource(playData.path, playData.playFlag, context, playData.headers);
    }

    /**
     * NewApi lint is suppressed for the Uri-with-headers overload. The SDK check below keeps that
     * overload from running on older releases.
     */
    @SuppressLint("NewApi")
    private void setDataSource(String path, int decodeType, Context context, Map<String, String> headers)
            throws IllegalArgumentException, IllegalStateException, IOException {
        Log.e(TAG, "mPlayPath = " + path);
        if (mMediaPlayer == null) {
            return;
        }
        // Below API 14, or without a context, only the raw path is used, and headers are ignored.
        // From API 14 the path is parsed as a Uri and the headers are sent with it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || context == null) {
            mMediaPlayer.setDataSource(path);
        } else {
            mMediaPlayer.setDataSource(context, Uri.parse(path), headers);
        }
    }

    /**
     * The SurfaceHolder goes straight to MediaPlayer, and video frames are drawn onto its surface.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.setDisplay(sh);
    }

    /**
     * Each setter stores the listener even after release but registers with MediaPlayer only while
     * it exists. A null listener unregisters, so MediaPlayer stops calling back into this object
     * for that event.
     */
    @Override
    public void setOnBufferingUpdateListener(IPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
        if (mMediaPlayer == null) {
            return;
        }

        if (listener == null) {
            mMediaPlayer.setOnBufferingUpdateListener(null);
        } else {
            mMediaPlayer.setOnBufferingUpdateListener(this);
        }
    }

    @Override
    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
        if (mMediaPlayer == null) {
            return;
        }

        if (listener == null) {
            mMediaPlayer.setOnCompletionListener(null);
        } else {
            mMediaPlayer.setOnCompletionListener(this);
        }
    }

    @Override
    public void setOnErrorListener(IPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
        if (mMediaPlayer == null) {
            return;
        }

        if (listener == null) {
            mMediaPlayer.setOnErrorListener(null);
        } else {
            mMediaPlayer.setOnErrorListener(this);
        }
    }

    @Override
    public void setOnInfoListener(IPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
        if (mMediaPlayer == null) {
            return;
        }

        if (listener == null) {
            mMediaPlayer.setOnInfoListener(null);
        } else {
            mMediaPlayer.setOnInfoListener(this);
        }
    }

    /**
     * Must be set before prepareAsync(). Otherwise MediaPlayer has no prepared callback
     * registered, and readiness is never forwarded.
     */
    @Override
    public void setOnPreparedListener(IPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
        if (mMediaPlayer == null) {
            return;
        }

        if (listener == null) {
            mMediaPlayer.setOnPreparedListener(null);
        } else {
            mMediaPlayer.setOnPreparedListener(this);
        }
    }

    @Override
    public void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
        if (mMediaPlayer == null) {
            return;
        }

        if (listener == null) {
            mMediaPlayer.setOnSeekCompleteListener(null);
        } else {
            mMediaPlayer.setOnSeekCompleteListener(this);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(
            IPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
        if (mMediaPlayer == null) {
            return;
        }

        if (listener == null) {
            mMediaPlayer.setOnVideoSizeChangedListener(null);
        } else {
            mMediaPlayer.setOnVideoSizeChangedListener(this);
        }
    }

    /**
     * After release this returns silently, so a start() on a released player gives no error.
     */
    @Override
    public void start() {
        if (mMediaPlayer == null) {
            return;
        }
        Log.d(TAG, "start");
        mMediaPlayer.start();
    }

    /**
     * Forwards the buffered percent from MediaPlayer, 0 to 100, with this adapter as the source,
     * so listeners only ever see an IPlayer.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mOnBufferingUpdateListener == null) {
            return;
        }
        Log.i(TAG,
                " --------------- onBufferingUpdate percent = " + percent
                        + " ------------");
        mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mOnCompletionListener == null) {
            return;
        }
        mOnCompletionListener.onCompletion(this);
    }

    /**
     * Returning false without a listener tells MediaPlayer the error was not handled, and
     * MediaPlayer then calls onCompletion. When a listener is set, its return value decides
     * instead.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mOnErrorListener == null) {
            return false;
        }
        Log.i(TAG, " ------------ onError hard decode error what = " + what
                + " arg1 = " + extra + " ------------");
        return mOnErrorListener.onError(this, what, extra);
    }

    /**
     * The pause notice from pause() does not pass through here, because pause() calls the listener
     * itself.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mOnInfoListener == null) {
            return false;
        }
        Log.i(TAG, " ------------ onInfo what = " + what + " arg1 = " + extra
                + " ------------");
        return mOnInfoListener.onInfo(this, what, extra);
    }

    /**
     * Only reached after prepareAsync when setOnPreparedListener registered this object
     * beforehand.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mOnPreparedListener == null) {
            return;
        }
        Log.i(TAG, "onPrepared");
        mOnPreparedListener.onPrepared(this);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mOnSeekCompleteListener == null) {
            return;
        }
        mOnSeekCompleteListener.onSeekComplete(this);
    }

    /**
     * Width and height come from MediaPlayer unchanged, in pixels, and may be 0 before the size is
     * known.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mOnVideoSizeChangedListener == null) {
            return;
        }
        Log.i(TAG, "onVideoSizeChanged");
        mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
    }

    /**
     * Does nothing here. release() is the call that frees the MediaPlayer.
     */
    @Override
    public void close() {

    }

    /**
     * Reports 0 bytes, so an AudioTrackManager fed by this player writes empty chunks, because
     * MediaPlayer outputs its own audio.
     */
    @Override
    public int getAudioData(byte[] data, int arrayLen) {
        return 0;
    }

    @Override
    public void setPlayerService(IPlayerInfo service) {

    }

    @Override
    public void playerDetach() {

    }

    /**
     * MediaPlayer plays its own audio, so these format getters return 0 and are not tied to the
     * stream.
     */
    @Override
    public int getSamplingRate() {
        return 0;
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public int getBytePerSample() {
        return 0;
    }

    /**
     * No statistics are kept here, so callers get null, not text.
     */
    @Override
    public String getPlayerStat() {
        return null;
    }

    @Override
    public int getPlayerVideoRate() {
        return 0;
    }

    @Override
    public int getPlayerAudioRate() {
        return 0;
    }

    /**
     * Events posted to this player are dropped, including the init failure that AudioTrackManager
     * reports through this call.
     */
    @Override
    public void postEventFromNative(int what, int arg1, int arg2) {

    }

}
