/*
 * A control and query contract, with times in milliseconds, plus the pieces a native engine needs:
 * getAudioData and the sampling rate, channel count and bytes per sample describe the PCM, and
 * postEventFromNative is how its events come in. Each listener interface receives the player back,
 * so one listener can serve either implementation.
 */
package cn.sylevan.player.media.core;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The player contract that NativePlayerWrapper drives: NativeVideoPlayer (software decoding) or
 * NativePlayer (hardware decoding over MediaPlayer). Times are in milliseconds.
 */
public interface IPlayer {
    /**
     * Notified by MVideoView once the surface has a size after a video size change.
     */
    public static final Object LOCK = new Object();

    public int getCurrentPosition();

    public int getDuration();

    public int getVideoHeight();

    public int getVideoWidth();

    public boolean isPlaying();

    public void pause();

    public void prepare() throws IllegalStateException, IOException;

    public void prepareAsync();

    public void release();

    /**
     * NativeVideoPlayer passes isPlayGone on to the engine unchanged.
     */
    public void reset(boolean isPlayGone);

    public void restart();

    public void seekTo(int msec);

    /**
     * NativeVideoPlayer hands decodeType to the engine as its play flag.
     */
    public void setDataSource(String path, int decodeType)
            throws IllegalArgumentException, IllegalStateException, IOException;

    /**
     * NativeVideoPlayer reads the path, the play flag and optional request headers from playData.
     */
    public void setDataSource(Context context, NativePlayerWrapper.PlayData playData)
            throws IllegalArgumentException, IllegalStateException, IOException;

    public void setDisplay(SurfaceHolder sh);

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public void setOnCompletionListener(OnCompletionListener listener);

    public void setOnErrorListener(OnErrorListener listener);

    public void setOnInfoListener(OnInfoListener listener);

    public void setOnPreparedListener(OnPreparedListener listener);

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    public void start();

    public void close();

    public int getAudioData(byte[] data, int arrayLen);

    public void setPlayerService(IPlayerInfo service);

    public void playerDetach();

    /**
     * NativeVideoPlayer treats a rate of zero or below as a source with no sound and starts no
     * audio for it.
     */
    public int getSamplingRate();

    public int getChannelCount();

    public int getBytePerSample();

    public String getPlayerStat();

    public int getPlayerVideoRate();

    public int getPlayerAudioRate();

    /**
     * what takes MediaPlayer's event numbers; NativeVideoPlayer also takes 13 for an audio error.
     * arg1 and arg2 are passed on to the listener for that event.
     */
    public void postEventFromNative(int what, int arg1, int arg2);

    public interface OnBufferingUpdateListener {
        /**
         * percent is arg1 of the buffering event as posted.
         */
        public void onBufferingUpdate(IPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        public void onCompletion(IPlayer mp);
    }

    public interface OnErrorListener {
        /**
         * what and extra come as posted. NativeVideoPlayer ignores the returned boolean.
         */
        public boolean onError(IPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        public boolean onInfo(IPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        public void onPrepared(IPlayer mp);
    }

    public interface OnSeekCompleteListener {
        public void onSeekComplete(IPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        public void onVideoSizeChanged(IPlayer mp, int width, int height);
    }
}
