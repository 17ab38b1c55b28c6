/*
 * Hosts a video player inside a container view. It owns a SurfaceView for rendering and a
 * NativePlayerWrapper for decoding, and gives the wrapper the current SurfaceHolder whenever the
 * surface is created, laid out again or rebuilt. The wrapper's callbacks come back through
 * mPlayerMediator and are forwarded to the listeners the caller sets. Public calls take and report
 * time in seconds while the wrapper works in milliseconds, so values are multiplied or divided by
 * 1000 at that boundary. Pause and resume calls made before playback has started only set a flag
 * with setCanStartPlay. Going to the background detaches the surface and reattaching it brings it
 * back; on API 18 and later the SurfaceView itself is also replaced.
 */
package cn.sylevan.player.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.sylevan.player.media.core.IPlayer;
import cn.sylevan.player.media.core.IPlayerMediator;
import cn.sylevan.player.media.core.NativePlayerWrapper;
import cn.sylevan.player.media.widget.PlayerContainerView;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Map;

public class MVideoView extends PlayerContainerView {
	
	private static final String TAG = "MVideoView";
	/**
	 * Video size from the last onPlayPrepared callback; both stay 0 until then and are passed to
	 * setRatioModel by resetRatio.
	 */
	protected int mVideoWidth, mVideoHeight;
	/**
	 * Holder handed to the player; it is reassigned by surfaceCreated, resetRatio and initSurface.
	 */
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; here it is only read for logging.
	 */
	private boolean mSurfaceCreated = false;
	private SurfaceView mSurfaceView;
	private NativePlayerWrapper mPlayer;
	/**
	 * View size captured at the first changed layout and used as the non-fullscreen size; 0 means
	 * it has not been captured yet.
	 */
	private int mMinWith = 0, mMinHeigth = 0;
	/**
	 * True selects ratio model 0 (black borders) and false selects model 1 in resetRatio.
	 */
	private boolean mIsVideoHaveBlackMode = true;

	private OnCompletionListener mCompletionListener;
	private OnPreparedListener mPreparedListener;
	private OnPlayingBufferCacheListener mBufferCacheListener;
	private OnErrorListener mErrorListener;
	private OnPlayProgressListener mPlayProgressListener;
	/**
	 * Records a pause the user made while playing, so resumeFromBackground does not restart
	 * playback the user stopped.
	 */
	private boolean mIsPause=false;

	public MVideoView(Context context) {
		this(context, null);
	}

	public MVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Software decoding is chosen at construction; setDecodeMode can switch it later.
		initData(false); 
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Only the first changed layout, while mMinWith is still 0, fixes the base size, so later
		// layouts such as fullscreen ones do not overwrite it.
		if (changed) {
			if (mMinWith == 0) {
				mMinWith = getWidth();
				mMinHeigth = getHeight();
				setContainerViewSize(getWidth(), getHeight());// 初始化的屏幕尺寸
			}
		}
		Log.d(TAG, "onLayout changed:" + changed + ",wh:" + getWidth()
				+ "," + getHeight() + ",mMinWith:" + mMinWith);
	}

	public static boolean isSupportCPU(Context context) {
		// Reports whether the native library could be loaded on this device.
		return NativeVideoPlayer.loadLibrary(context);
	}

	public void setFullScreen(boolean isFullScreen) {
		if (isFullScreen) {
			// 全屏
			setContainerViewSize(0, 0);
		} else {
			// 非全屏
			setContainerViewSize(mMinWith, mMinHeigth);
		}
	}

	public int getMinWidth() {
		return mMinWith;
	}

	public int getMinHeight() {
		return mMinHeigth;
	}

	/** 获取当前播放时间，秒数 */
	public int getCurrentPosition() {
		// The wrapper reports milliseconds and integer division drops the fraction, so 12999 ms
		// gives 12; returns 0 while no native player exists.
		if (mPlayer.mNativePlayer != null) {
			return mPlayer.mNativePlayer.getCurrentPosition()/1000;
		}
		return 0;
	}

	/** 获取播放总时间 */
	public int getDuration() {
		if (mPlayer.mNativePlayer != null) {
			return mPlayer.mNativePlayer.getDuration()/1000;
		}
		return 0;
	}

	/** 获取视频的高度 */
	public int getVideoHeight() {
		if (mPlayer.mNativePlayer != null) {
			return mPlayer.mNativePlayer.getVideoHeight();
		}
		return 0;
	}

	/** 获取视频的宽度 */
	public int getVideoWidth() {
		if (mPlayer.mNativePlayer != null) {
			return mPlayer.mNativePlayer.getVideoWidth();
		}
		return 0;
	}

	/** 判断视频是否播放 */
	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	/** 暂停播放 */
	public void pause() {
		Log.d(TAG, "pause: "+ mPlayer.isStartPlay());
		// Before playback has started there is nothing to pause, so only the start flag is cleared
		// with setCanStartPlay(false).
		if(mPlayer.isStartPlay()){
			mPlayer.pause(); 
			mIsPause =true;
		}else{
			mPlayer.setCanStartPlay(false);
		}
	}

	/** 恢复播放 */
	public void resume() {
		Log.d(TAG, "resume: "+ mPlayer.isStartPlay());
		if(mPlayer.isStartPlay()){
			mPlayer.resumePlay(); 
			mIsPause =false;
		}else{
			mPlayer.setCanStartPlay(true);
		}
	}

	/** 设置屏幕尺寸 */
	public void setVideoSize(int width, int height) {
		setContainerViewSize(width, height);
	}

	/** 设置视频视频播放位置:秒数 */
	public void seekTo(int time) {
		// Seconds are converted to milliseconds, so 90 becomes 90000; the call is ignored when no
		// native player exists.
		if (mPlayer.mNativePlayer != null)
			mPlayer.mNativePlayer.seekTo(time * 1000);
	}

	/** 设置视频解码方式 */
	public void setDecodeMode(boolean isHardware) {
		// Does nothing when the requested mode is already active. Otherwise playback is reset and
		// the player is rebuilt, with the holder detached before initPlayer and reattached
		// afterwards so the new player gets the current surface.
		if (isHardware == isDecodeHardware()) {
			return;
		}
		reset(); 
		mPlayer.setSurfaceHolder(null);
		mPlayer.initPlayer(isHardware);
		mPlayer.setSurfaceHolder(mSurfaceHolder);
	}

	/** 关闭 */
	public void close() {
		// The surface callback is removed before the view and player are torn down, so no surface
		// events reach the player while it closes.
		mSurfaceHolder.removeCallback(mSurfaceCallback);
		removeSurfaceView();
		mPlayer.close(true);
	}

	/** 重置播放器 */
	public void reset() {
		Log.d(TAG, "reset");
		if (mPlayer != null) {
			mPlayer.reset();
		}
	}

	/** 返回是否为硬件解码 */
	public boolean isDecodeHardware() {
		return mPlayer.isDecodeHardware();
	}

	/** 设置黑边模式，true为有黑边，false为无黑边 */
	public void setVideoScalingMode(boolean haveBlack) {
		// The flag is stored before resetRatio so the new ratio model takes effect at once.
		mIsVideoHaveBlackMode = haveBlack;
		resetRatio();
	}

	/** 回调播放。 path：本地文件和rtsp流。seekTime：指定位置播放，秒数 */
	public void start(String path, int seekTime) {
		start(path, seekTime, null);
	}

	public void start(String path, int seekTime, Map<String, String> headers) {
		start(path, seekTime, headers, false);
	}

	public void start(String path, int seekTime, Map<String, String> headers,
			boolean isLive) {
		Log.d(TAG, "start play path: " + path + " mSurfaceCreated: "
				+ mSurfaceCreated);
		path = resolvePlayPath(path);
		if (path == null) {
			Log.e(TAG, "start 无此文件");
			return;
		}

		Log.d(TAG, "isSurfaceCreated:" + mSurfaceCreated + ",isStartPlay:"
				+ mPlayer.isStartPlay());
		NativePlayerWrapper.PlayData playData = new NativePlayerWrapper.PlayData();
		playData.path = path;
		// playFlag 1 marks a live stream and 0 a normal one.
		playData.playFlag = isLive ? 1 : 0;
		playData.headers = headers;

		// 切换一次可见性以刷新Surface
		mSurfaceView.setVisibility(View.INVISIBLE); 
		mSurfaceView.setVisibility(View.VISIBLE); 
		// Any previous playback is reset before the start position and the new data are set.
		mPlayer.reset();

		// Seconds become milliseconds, so 5 gives 5000; zero or negative values start from 0.
		if (seekTime > 0)
			seekTime *= 1000; 
		else
			seekTime = 0;
		mPlayer.setStartPosition(seekTime);
		mPlayer.startPlay(playData); 
	}

	public void pauseToBackground() {
		Log.d(TAG, "pauseToBackground isStartPlay: "+ mPlayer.isStartPlay());
		// While playing, playback is paused and the surface detached; on API 18 and later the
		// SurfaceView is removed too, and resumeFromBackground rebuilds it.
		if (mPlayer.isStartPlay()) {
			mPlayer.pause(); 
			mPlayer.removeSurfaceHolder();

			if (isJellyBeanMr2()) {
				removeSurface();
			}
		} else {
			mPlayer.setCanStartPlay(false);
		}
	}

	public void resumeFromBackground() {
		Log.d(TAG, "resumeFromBackground isStartPlay: "+ mPlayer.isStartPlay());
		// On API 18 and later the surface is recreated first to match pauseToBackground, then
		// attached; playback resumes only if mIsPause shows the user had not paused.
		if (mPlayer.isStartPlay()) {
			if (isJellyBeanMr2()) {
				reInitSurface();
			}
			mPlayer.setSurfaceHolder(mSurfaceHolder);
			if (!mIsPause) { 
				mPlayer.resumePlay(); 
			}
			
		} else {
			mPlayer.setCanStartPlay(true);
		}
	}

	/** 获取版本 */
	public static String getVersion(Context context) {
		// Returns the fixed SDK prefix followed by the native version, or "error" when the library
		// cannot be loaded.
		StringBuilder sb= new StringBuilder("SDK V1.4 , Player V");
		if (NativeVideoPlayer.loadLibrary(context)) {
			sb.append(NativeVideoPlayer.getVersion());
		} else {
			sb.append("error");
		}
		return sb.toString();
	}

	/** 获取预览图 */
	public static void createThumb(String path, OnCreateThumbListener listener) {
		NativeVideoPlayer.getInstance().createThumb(path, listener);
	}

	/** 释放预览图相关缓存，如相关变量 */
	public static void releaseThumbCache() {
		NativeVideoPlayer.getInstance().releasePreviewFields();
	}

	/** 初始化环境 */
	public static void initStaticEnv(Context context) {
		// Loads the native library and obtains the shared NativeVideoPlayer instance; the result
		// of loadLibrary is ignored here.
		NativeVideoPlayer.loadLibrary(context);
		NativeVideoPlayer.getInstance();
	}

	/** 截图 */
	public void screenshot(OnScreenshotListener listener) {
		mPlayer.startScreenshot(listener);
	}

	// 播放结束回调
	public interface OnCompletionListener {
		/** 播放完成 */
		public void onCompletion();
	}

	// 准备回调
	public interface OnPreparedListener {
		/** 准备播放完 */
		public void onPrepared(int videoWidth, int videoHeight, int duration);
	}

	// 播放缓存进度回调
	public interface OnPlayingBufferCacheListener {
		/** 播放中缓存 */
		public void onPlayingBufferCache(int percent);
		/**
		 * Called when buffering starts and when it ends, relayed from the mediator's matching
		 * callbacks.
		 */
		public void onBufferStart();
		public void onBufferEnd();
	}

	// 播放位置和进度回调
	public interface OnPlayProgressListener {
		// progress,为视频播放器的进度，单位：秒
		public void onPlayProgress(int progress);
	}

	//error 回调
	public interface OnErrorListener{
		// errorCode，错误码
		public static final int ERROR_FINISH = 0;//  视频播放完成
		public static final int ERROR_HARDWARE = 1; // 硬件错误
		public static final int ERROR_AUDIO = 6;// 音频错误
		public static final int ERROR_STREAM = 6;// 流错误
		public static final int ERROR_NO_DATA = 5;// 无视频数据

		/**
		 * Receives the error code and the extra value from onPlayError, which is passed unchanged
		 * as pts.
		 */
		public boolean onError(int errorCode, int pts); 
	}
	
	public void setOnCompletionListener(
			OnCompletionListener onCompletionListener) {
		this.mCompletionListener = onCompletionListener;
	}

	public void setOnErrorListener(OnErrorListener errorListener) {
		this.mErrorListener = errorListener;
	}

	public void setOnPlayingBufferCacheListener(
			OnPlayingBufferCacheListener onPlayingBufferCacheListener) {
		this.mBufferCacheListener = onPlayingBufferCacheListener;
	}

	public void setOnPreparedListener(OnPreparedListener preparedListener) {
		this.mPreparedListener = preparedListener;
	}

	/** 设置播放进度监听 */
	public void setOnPlayProgressListener(
			OnPlayProgressListener playProgressListener) {
		this.mPlayProgressListener = playProgressListener;
	}

	// IPlayer回调
	IPlayerMediator mPlayerMediator = new IPlayerMediator() {

		@Override
		public void onPlayError(int error, int extra) {
			if (mErrorListener != null) {
				mErrorListener.onError(error, extra);
			}
		}

		@Override
		public void onPlayProgress(int progress) {
			if (null != mPlayProgressListener) {
				// Converts milliseconds to whole seconds, so 61500 gives 61.
				mPlayProgressListener.onPlayProgress(progress / 1000);
			}
		}

		@Override
		public void onPlayPrepared(int videoWidth, int videoHeight, int duration) {
			Log.d(TAG, "onPlayPrepared   width: " + videoWidth + " height: "
					+ videoHeight + "");
			// Sizes are stored before resetRatio so the ratio model uses the new video size; the
			// duration is passed on in seconds.
			mVideoHeight = videoHeight;
			mVideoWidth = videoWidth;
			if (mPreparedListener != null) {
				mPreparedListener.onPrepared(videoWidth, videoHeight,
						duration / 1000);
			}
			resetRatio();
		}

		@Override
		public void onPlayFinshed(int status) {
			if (null != mCompletionListener) {
				mCompletionListener.onCompletion();
			}
		}

		@Override
		public void onBuffering(int progress, int speed,int transSpeed) {
			if (null != mBufferCacheListener) {
				// Only the progress is forwarded; speed and transSpeed are dropped.
				mBufferCacheListener.onPlayingBufferCache(progress);
			}
		}

		@Override
		public void onDownloadProgress(BitSet progress, int size) {

		}

		@Override
		public void onBarrageAction(int type, int duration, int playTime) {

		}

		@Override
		public void onBufferStart(){
			if (null != mBufferCacheListener) {
				mBufferCacheListener.onBufferStart();
			}
		}

		@Override
		public void onBufferEnd(){
			if (null != mBufferCacheListener) {
				mBufferCacheListener.onBufferEnd();
			}
		}

		@Override
		public void onPlayerClosed() {

		}
	};

	/**
	 * The library is loaded before the wrapper is created, and the surface is set up last, which
	 * assigns the mSurfaceView and mSurfaceHolder that the other methods use.
	 */
	private void initData(boolean isHardDecode) {
		Log.d(TAG, "initData");
		NativeVideoPlayer.loadLibrary(getContext());
		setBackgroundColor(Color.BLACK);
		mPlayer = new NativePlayerWrapper(getContext(), false);
		mPlayer.initPlayer(isHardDecode);
		mPlayer.setPlayerMediator(mPlayerMediator);
		initSurface();
	}

	/**
	 * Keeps the player bound to the live surface: creation hands the holder to the player, and a
	 * change wakes threads waiting on IPlayer.LOCK and applies the ratio again.
	 */
	SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated holder: " + holder);
			mSurfaceCreated = true;
			mSurfaceHolder = holder;
			mPlayer.setSurfaceHolder(holder);
		} 

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.d(TAG, "surfaceChanged holder: " + holder + " format: " + format
					+ " width: " + width + " height: " + height);

			// When the wrapper has flagged that a thread is waiting, every waiter on IPlayer.LOCK
			// is woken and the flag is cleared.
			if (NativePlayerWrapper.isWaiting) {
				synchronized (IPlayer.LOCK) {
					IPlayer.LOCK.notifyAll();
				}
				NativePlayerWrapper.isWaiting = false;
			}  
			resetRatio();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed holder: " + holder);
			mSurfaceCreated = false;
		}

	};
 

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
		resetRatio();
	}

	/**
	 * Detaches the surface callback before closing the player, like close but leaving the
	 * SurfaceView in place.
	 */
	private void releasePlayer() {
		Log.d(TAG, "releasePlayer");
		mSurfaceHolder.removeCallback(mSurfaceCallback);
		mPlayer.close(true);
	}

	protected void resetRatio() {
		Log.d(TAG, "resetRatio");
		// Model 0 keeps black borders and 1 fills the view without them; both video sizes are 0
		// until onPlayPrepared has run.
		setRatioModel(mIsVideoHaveBlackMode ? 0 : 1,
				mVideoWidth, mVideoHeight);
		// The holder is read again from the current SurfaceView and handed to the player, since
		// reInitSurface may have replaced the view.
		mSurfaceHolder = mSurfaceView.getHolder();
		mPlayer.setSurfaceHolder(mSurfaceHolder);
	}

	private void removeSurface() {
		removeSurfaceView();
		mSurfaceHolder.removeCallback(mSurfaceCallback);
	}

	/** 仅关闭底层 */
	protected void closePurely() {
		Log.d(TAG, "closePurely");
		if (mPlayer != null) {
			mPlayer.closePurely();
		}
	}

	private boolean isJellyBeanMr2() {
		int sdkInt = Build.VERSION.SDK_INT;
		// True on API 18 (JELLY_BEAN_MR2) and later.
		if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return true;
		}
		return false;
	}

	private void reInitSurface() {
		// The callback is removed from the old holder before a new SurfaceView is created, so only
		// the new view reports to mSurfaceCallback.
		mSurfaceHolder.removeCallback(mSurfaceCallback);
		initSurface();
		mPlayer.setSurfaceHolder(mSurfaceHolder);
	}

	private void initSurface() {
		mSurfaceView = new SurfaceView(getContext());
		mSurfaceHolder = mSurfaceView.getHolder();
		addSurfaceView(mSurfaceView, 0);
		// The callback is registered after the view is added; surfaceCreated then hands the holder
		// to the player.
		mSurfaceHolder.addCallback(mSurfaceCallback);
	}

	public void resetNativeSurface() {
		if (mPlayer != null) {
			// Detaches and reattaches the same holder so the player binds to the surface again.
			mPlayer.removeSurfaceHolder();
			mPlayer.setSurfaceHolder(mSurfaceHolder);
		}
	}

	private String resolvePlayPath(String path) {
		if (path == null) {
			return null;
		}
		if (path.startsWith("content://")) {
			ContentResolver cr = getContext().getContentResolver();
			try {
				Cursor cursor = cr.query(Uri.parse(path), new String[] { "_data" },
						null, null, null);
				if (cursor != null) {
					// An empty result gives null; otherwise the _data column of the first row is
					// used as the file path. A null cursor leaves the URI string unchanged.
					if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
						path = null;
					} else {
						path = cursor.getString(0);
					}
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			} catch (Exception e) {
				// Any failure in the query gives null, so start logs the failure and returns.
				return null;
			}
		}
		return path;
	}


	/** 截图 */
	public interface OnScreenshotListener {
		/**
		 * Receives the width and height of the captured frame and its pixel buffer.
		 */
		public void onScreenshotSuccess(int width, int height, ByteBuffer buffer);

		// 截图失败
		public void onScreenshotFail(int errorCode);

		// error code
		/** 传参错误 */
		public static final int ERROR_RETURN_PARAM = -102;
		/** 硬件解码截图 */
		public static final int ERROR_HARDWARE = -101;

	}

	/** 视频预览图回调接口。 */
	public interface OnCreateThumbListener {
		/** 开始制作 */
		public void onStart();

		/** 停止制作 */
		public void onStop();

		/** 成功 */
		public void onSucceed();

		/** 失败 */
		public void onError();

		/**
		 * 参数均来自于解析的Header，可能会有变化。
		 * data_array 图像像素数据
		 */
		public void onInfo(int durationMs, int videoWidth, int videoHeight,
				int bitrate, int audioSampleRate, int audioChannels, double fps,
				String containerFormat, String containerFormatLongName,
				String videoCodec, ByteBuffer data_array);
	}
}
