/*
 * Wraps one IPlayer obtained from PlayerFactory, either hardware or software decoding, and drives
 * it from a private HandlerThread. Most public control methods only post a message to
 * WorkerHandler, so the perform* methods touch the player one at a time in the order they were
 * posted. Player callbacks become messages for MainHandler, which hands them to the
 * IPlayerMediator on the main looper. Playback starts only after both onPrepared and a known video
 * size have arrived, and a self-reposting refresh message reports progress while inferring P2P
 * buffering from stalled positions. initPlayer has to run before startPlay, because
 * setDataSourceToPlay returns early while no player exists.
 */
package cn.sylevan.player.media.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import cn.sylevan.player.media.MVideoView;
import cn.sylevan.player.media.NativeVideoPlayer;
import cn.sylevan.player.media.utils.DivUtil;
import cn.sylevan.player.media.utils.FileType;
import cn.sylevan.player.media.utils.HandlerUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativePlayerWrapper implements IPlayer.OnVideoSizeChangedListener, IPlayer.OnPreparedListener,
    IPlayer.OnCompletionListener, IPlayer.OnSeekCompleteListener, IPlayer.OnInfoListener, IPlayer.OnErrorListener,
    IPlayer.OnBufferingUpdateListener, IPlayerInfo {
    public final static String TAG = "NativePlayerWrapper";
    /**
     * The ERROR_* values reach the mediator as the first argument of onPlayError. ERROR_FINISH is
     * 0, which is also what onError sends when no other case matches.
     */
    public static final int ERROR_FINISH = 0; // 播放结束
    public static final int ERROR_HARD_DECODE = 1; // 硬解码错误
    public static final int ERROR_P2P_FINISH = 2; // P2P播发结束
    public static final int ERROR_NO_DATA = 5; // P2P播放没有数据
    public static final int ERROR_P2P_CACHE_REMOVED = 6; // P2P播放缓存被删除
    private static final long UPDATE_PROGRESS_INTERVAL = 1000;
    /**
     * Message codes from here to MSG_P2P_INITED, together with MSG_REPLAY_CACHE_REMOVED,
     * MSG_REFRESH_PROGRESS and MSG_CLOSE_PURELY, are handled by WorkerHandler. The MSG_NOTIFY_*
     * codes and MSG_BARRAGE_ACTION are handled by MainHandler.
     */
    private static final int MSG_START_PLAY = 0; // 开始播放
    private static final int MSG_RESUME_PLAY = 1; // 恢复播放
    private static final int MSG_PAUSE = 2; // 暂停播放
    private static final int MSG_SEEK = 3; // 拖动播放时间
    private static final int MSG_RESET = 4;   // 重置播放器
    private static final int MSG_CLOSE = 5;   // 关闭播放器
    private static final int MSG_CLOSE_PURELY = 51; // 单纯关闭底层player,但是不释放
    private static final int MSG_REMOVE_SURFACEHOLDER = 6;
    private static final int MSG_SCREENSHOT = 7;
    private static final int MSG_CREATE_THUMBNAIL = 8;
    private static final int MSG_P2P_INITED = 9; // P2P初始化完成
    /**
     * This shares the value 19 with MSG_BARRAGE_ACTION, and the two do not clash because this one
     * goes only to the worker handler and the other only to the main handler.
     */
    private static final int MSG_REPLAY_CACHE_REMOVED = 19;
    private static final int MSG_NOTIFY_PROGRESS = 10;
    private static final int MSG_NOTIFY_BUFFER_START = 11;
    private static final int MSG_NOTIFY_BUFFER_END = 12;
    private static final int MSG_NOTIFY_BUFFERING = 13;
    private static final int MSG_NOTIFY_ERROR = 14;
    private static final int MSG_NOTIFY_FINISHED = 15;
    private static final int MSG_NOTIFY_DOWNLOAD_PROGRESS = 16;
    private static final int MSG_NOTIFY_PREPARED = 17;// start play
    private static final int MSG_REFRESH_PROGRESS = 18;// progress refresh
    private static final int MSG_BARRAGE_ACTION = 19;// 弹幕动作
    private static final int MSG_NOTIFY_CLOSED = 20; // close
    private static final int BUFFER_TYPE_CREATE_TASK = 1;
    private static final int BUFFER_TYPE_OTHER = 0;
    /**
     * Set to true when a NativeVideoPlayer reports a nonzero video size. Nothing in this class
     * ever sets it back to false.
     */
    public static boolean isWaiting = false;
    public IPlayer mNativePlayer;
    /**
     * This single instance is posted with every buffering update, so the main thread reads
     * whatever percent it holds at the moment the message is handled.
     */
    private BufferData mBufferData = new BufferData();
    private int mRefreshCount = 0;
    private Context mContext;
    private volatile SurfaceHolder mSurfaceHolder;
    /**
     * Applied in preparedToPlay as a seek before start, and only when it is greater than zero.
     */
    private volatile int mStartPosition = 0; // 起始播放位置
    private IPlayerMediator mPlayerMediator;
    /**
     * Together with mVideoSizeKnown, this gates playback: whichever of onPrepared and
     * onVideoSizeChanged arrives second calls preparedToPlay.
     */
    private volatile boolean mHasPrepared = false; // 是否已经onPrepared
    private volatile boolean mVideoSizeKnown = false;
    /**
     * Set once preparedToPlay has started the player, and it keeps preparedToPlay from running
     * twice for the same play. The refresh loop only reports progress while it is true.
     */
    private volatile boolean mStartPlay = false; // 是否在播放
    private boolean mHasInitPlayer = false;
    /**
     * When false, preparedToPlay still starts the player but queues a pause right after it.
     */
    private volatile boolean mCanStartPlay = true; // 是否能够开始播放
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Handler mMainHandler;
    private int mCurrentProgress = 0;
    private String mCurrentPlayPath = null;
    private PlayData mCurrentPlayData = null;
    private boolean mIsPlayQvod = false;
    private volatile boolean mIsDownloadComplete = false;
    private boolean mIsHardDecode = false; // 是否硬解码
    /**
     * Ensures that only a change between not buffering and buffering posts a start or end
     * notification. Repeated starts or ends without a change are dropped.
     */
    private AtomicBoolean mOnBuffering = new AtomicBoolean(false); // 在缓冲中
    private boolean mPlayFromOutside = false;
    private boolean mSeeking = false; // 是否在seek中

    /**
     * Starts the worker thread at once. Both handlers stay usable until release quits the thread
     * and clears their queues.
     */
    public NativePlayerWrapper(Context context, boolean playFromOutside) {
        Log.d(TAG, "NativePlayerWrapper playFromOutside: " + playFromOutside);
        mContext = context;
        mMainHandler = new MainHandler(context.getMainLooper());
        mWorkerThread = new HandlerThread("NativePlayerWrapper");
        mWorkerThread.start();
        mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());
        mPlayFromOutside = playFromOutside;
    }

    public void setPlayerMediator(IPlayerMediator playerMediator) {
        this.mPlayerMediator = playerMediator;
    }

    public void setCanStartPlay(boolean canStartPlay) {
        this.mCanStartPlay = canStartPlay;
    }

    public boolean isStartPlay() {
        return mStartPlay;
    }

    public boolean isPlaying() {
        if (null != mNativePlayer && mNativePlayer.isPlaying()) {
            return true;
        }
        return false;
    }

    public boolean hasInitPlayer() {
        return mHasInitPlayer;
    }

    /**
     * The listeners are detached from any previous player before the field is replaced, so that
     * player's callbacks no longer reach this wrapper. The wrapper is then passed to the new
     * player as its player service.
     */
    public void initPlayer(boolean isHardware) {
        Log.d(TAG, "initPlayer isHardware : " + isHardware);
        setUnListener();
        mIsHardDecode = isHardware;
        mNativePlayer = PlayerFactory.getInstance(isHardware);
        Log.d(TAG, "initPlayer mNativePlayer : " + mNativePlayer);
        mNativePlayer.setPlayerService(this);
        setListener();
        mHasInitPlayer = true;
    }

    public boolean isDecodeHardware() {
        return mIsHardDecode;
    }

    /**
     * Runs on the caller's thread rather than through the worker. The holder is stored anyway, so
     * that reset, onVideoSizeChanged and preparedToPlay can reattach it later even when no player
     * exists yet.
     */
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "setSurfaceHolder: " + surfaceHolder);
        this.mSurfaceHolder = surfaceHolder;
        if (null != mNativePlayer) {
            try {
                mNativePlayer.setDisplay(surfaceHolder);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setSurfaceHolder error", e);
            }
        }
    }

    public void removeSurfaceHolder() {
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_REMOVE_SURFACEHOLDER);
    }

    /**
     * Quitting the thread and clearing both queues stops any pending work. Nulling the mediator
     * makes MainHandler ignore any notification that is still posted after this point.
     */
    public void release() {
        Log.d(TAG, "release");
        if (null != mWorkerThread) {
            mWorkerThread.quit();
        }
        if (null != mWorkerHandler) {
            mWorkerHandler.removeCallbacksAndMessages(null);
        }
        if (null != mMainHandler) {
            mMainHandler.removeCallbacksAndMessages(null);
        }
        mPlayerMediator = null;
    }

    @Override
    public int setFileIndexPosition(long playPosition) {
        return -1;
    }

    @Override
    public int getDownloadSpeed() {
        return 0;
    }

    /**
     * Detaches the listeners and the service before releasing the player, so the released player
     * cannot call back into this wrapper. The flags are then cleared so the next initPlayer and
     * startPlay begin from a clean state.
     */
    public void releasePlayer() {
        Log.d(TAG, "releasePlayer : " + mNativePlayer);
        if (mNativePlayer != null) {
            setUnListener();
            mNativePlayer.setPlayerService(null);
            mNativePlayer.release();
            PlayerFactory.onPlayerReleased(mNativePlayer);
            mNativePlayer = null;
        }
        mHasInitPlayer = false;
        mStartPlay = false;
        mCurrentProgress = 0;
    }

    /**
     * 设置起始播放的位置
     */
    public void setStartPosition(int startPosition) {
        Log.d(TAG, "setStartPosition startPosition:" + startPosition);
        this.mStartPosition = startPosition;
    }

    /**
     * A null data object or a null path is dropped on the calling thread, before any message is
     * posted.
     */
    public void startPlay(PlayData data) {
        Log.i(TAG, "startPlay  data = " + data);
        if (data == null || data.path == null) {
            return;
        }
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_START_PLAY, data);
    }

    /**
     * Both values are sent, but only the position reaches the player.
     */
    public void seekTo(int curProgress, int duration) {
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_SEEK, new Integer[] { curProgress, duration });
    }

    public void pause() {
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_PAUSE);
    }

    public void resumePlay() {
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_RESUME_PLAY);
    }

    public void reset() {
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_RESET);
    }

    public void closePurely() {
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_CLOSE_PURELY);
    }

    /**
     * Unlike performClose, this keeps the player instance and its listeners, so the same player
     * can be given a new source later.
     */
    private void performClosePurely() {
        Log.d(TAG, "performClosePurely : " + mNativePlayer);
        stopRefreshProgress();
        mStartPlay = false;
        if (null != mNativePlayer) {
            mNativePlayer.close();
        }
    }

    /**
     * The flag is handled as stopWorkerThread in performClose. When it is true, release also runs,
     * which shuts down the worker thread and drops the mediator.
     */
    public void close(boolean clearMemory) {
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_CLOSE, clearMemory);
    }

    public void startScreenshot(MVideoView.OnScreenshotListener listener) {
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_SCREENSHOT, listener);
    }

    private void performScreenShot(MVideoView.OnScreenshotListener listener) {
        Log.d(TAG, "performScreenShot listener: " + listener);
        // Only NativeVideoPlayer can take a screenshot; every other player reports ERROR_HARDWARE
        // to the listener. For NativeVideoPlayer, a negative result is reported through the
        // listener here, and other outcomes are left to the player.
        if (!(mNativePlayer instanceof NativeVideoPlayer)) {// 硬解不支持截图
            Log.d(TAG, "performScreenShot result: error_screenshort_hardware");
            if (listener != null) {
                listener.onScreenshotFail(MVideoView.OnScreenshotListener.ERROR_HARDWARE);
            }
            return;
        }
        NativeVideoPlayer player = (NativeVideoPlayer) mNativePlayer;
        int result = player.screenshot(listener);
        Log.d(TAG, "performScreenShot result: " + result);
        // 如果有监听器，则通过监听器通知结果
        if (result < 0) {
            if (listener != null) {
                listener.onScreenshotFail(result);
            }
        }
    }

    /**
     * Runs as a separate worker message after performStartPlay, so the P2P buffer start
     * notification is posted before the data source is set.
     */
    private void setP2pDataSourceToPlay() {
        setDataSourceToPlay();
    }

    private void setDataSourceToPlay() {
        if (mCurrentPlayPath == null || mNativePlayer == null) {
            return;
        }
        Log.d(TAG, "setDataSourceToPlay mSurfaceHolder: " + mSurfaceHolder + "  mCurrentPlayPath = " + mCurrentPlayPath);
        try {
            mNativePlayer.setDataSource(mContext, mCurrentPlayData);
            mNativePlayer.prepareAsync();
            // The refresh loop starts only once the source is set and preparing. A failure is
            // reported as the player's own unknown error.
            startRefreshProgress();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            onError(mNativePlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            onError(mNativePlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (Exception e) {
            e.printStackTrace();
            onError(mNativePlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * resetVariables runs first, and it clears mVideoSizeKnown and mIsPlayQvod. The audio check
     * and the P2P flag must therefore be assigned after it, or they would be lost.
     */
    private void performStartPlay(final PlayData data) {
        if (data == null || data.path == null) {
            return;
        }
        Log.d(TAG, " performStartPlay path = " + data.path);
        resetVariables();
        // Playback starts only once the player is both prepared and has a known video size. For
        // audio paths, the size is treated as known from the start, so onPrepared alone is enough
        // to start playback.
        mVideoSizeKnown = FileType.getFileType(data.path) == FileType.IS_AUDIO;
        mCurrentPlayData = data;
        mCurrentPlayPath = data.path;
        // p2p播放
        if (data.path.startsWith(Config.P2P_SERVER_URL)) {
            mIsPlayQvod = true;
            notifyBufferStart(BUFFER_TYPE_CREATE_TASK);
            HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_P2P_INITED);
        } else {// 普通视频
            if (DivUtil.isQdivUrl(mCurrentPlayPath)) {
                notifyBufferStart(BUFFER_TYPE_CREATE_TASK);
            } else if (mCurrentPlayPath.startsWith(Config.HTTP_URL_HEADER)) { // 网络视频
                notifyBufferStart(BUFFER_TYPE_OTHER);
            } else { // 本地视频
                notifyBufferEnd();
            }
            mIsPlayQvod = false;
            setDataSourceToPlay();
        }
    }

    /**
     * mSeeking stays true until notifyBufferEnd clears it.
     */
    private void performSeekTo(int position, int duration) {
        if (null != mNativePlayer) {
            mSeeking = true;
            mNativePlayer.seekTo(position);
        }
    }

    private void performPause() {
        if (null != mNativePlayer) {
            mNativePlayer.pause();
        }
    }

    private void performResumePlay() {
        Log.d(TAG, "performResumePlay mNativePlayer: " + mNativePlayer + " mSurfaceHolder: " + mSurfaceHolder);
        if (null != mNativePlayer) {
            mNativePlayer.restart();
        }
    }

    /**
     * After reset(true), the stored holder is attached again so a later prepare on this player has
     * a display.
     */
    private void performReset() {
        Log.d(TAG, "performReset");
        stopRefreshProgress();
        mStartPlay = false;
        if (null != mNativePlayer) {
            mNativePlayer.reset(true);
            mNativePlayer.setDisplay(mSurfaceHolder);
        }
    }

    /**
     *
     * @param stopWorkerThread 是否关闭工作线程
     */
    private void performClose(boolean stopWorkerThread) {
        // Closing the player, then releasing it, leaves mNativePlayer null, so initPlayer is
        // needed again before the next play.
        Log.d(TAG, "performClose : " + mNativePlayer + " stopWorkerThread: " + stopWorkerThread);
        stopRefreshProgress();
        if (null != mNativePlayer) {
            mNativePlayer.close();
            releasePlayer();
        }
        if (stopWorkerThread) { // 关闭工作线程
            release();
        }
    }

    private void performRemoveSurfaceHolder() {
        if (null != mNativePlayer) {
            mNativePlayer.playerDetach();
        }
    }

    // 设置各种监听
    private void setListener() {
        if (mNativePlayer == null) {
            return;
        }
        mNativePlayer.setOnVideoSizeChangedListener(this);
        mNativePlayer.setOnPreparedListener(this);
        mNativePlayer.setOnCompletionListener(this);
        mNativePlayer.setOnSeekCompleteListener(this);
        mNativePlayer.setOnInfoListener(this);
        mNativePlayer.setOnErrorListener(this);
        mNativePlayer.setOnBufferingUpdateListener(this);
    }

    // 取消所有监听
    private void setUnListener() {
        if (mNativePlayer == null) {
            return;
        }
        mNativePlayer.setOnVideoSizeChangedListener(null);
        mNativePlayer.setOnPreparedListener(null);
        mNativePlayer.setOnCompletionListener(null);
        mNativePlayer.setOnSeekCompleteListener(null);
        mNativePlayer.setOnInfoListener(null);
        mNativePlayer.setOnErrorListener(null);
        mNativePlayer.setOnBufferingUpdateListener(null);
    }

    /**
     * mStartPlay is not cleared here. Reset, close and releasePlayer are where it returns to
     * false.
     */
    private void resetVariables() {
        mCurrentProgress = 0;
        mIsDownloadComplete = false;
        mIsPlayQvod = false;
        mHasPrepared = false;
        mVideoSizeKnown = false;
    }

    private void notifyBufferStart(int type) {
        Log.d(TAG, "notifyBufferStart mOnBuffering: " + mOnBuffering.get());
        if (!mOnBuffering.get()) {
            mOnBuffering.set(true);
            HandlerUtil.sendMsgToHandler(mMainHandler, MSG_NOTIFY_BUFFER_START);
        }
    }

    /**
     * mSeeking is cleared on every call, even when buffering was not being shown.
     */
    private void notifyBufferEnd() {
        Log.d(TAG, "notifyBufferEnd mOnBuffering: " + mOnBuffering.get());
        mSeeking = false;
        if (mOnBuffering.get()) {
            mOnBuffering.set(false);
            HandlerUtil.sendMsgToHandler(mMainHandler, MSG_NOTIFY_BUFFER_END);
        }
    }

    /**
     * For unfinished P2P playback on a NativePlayer, buffering is inferred from position changes
     * between ticks. For example, positions 5000 then 5000 mark buffering as started, and a later
     * 6000 marks it ended.
     */
    private void refreshPlayProgress() {
        if (null == mNativePlayer || !mStartPlay) {
            return;
        }
        if (mNativePlayer.isPlaying()) {
            int curProgress = mNativePlayer.getCurrentPosition();
            HandlerUtil.sendMsgToHandler(mMainHandler, MSG_NOTIFY_PROGRESS, curProgress);
            // 这里需要判断是否停止缓存提示
            if (mIsPlayQvod && !mIsDownloadComplete && mNativePlayer instanceof NativePlayer) {
                if (mCurrentProgress != curProgress) {
                    mCurrentProgress = curProgress;
                    notifyBufferEnd();
                } else {
                    notifyBufferStart(BUFFER_TYPE_OTHER);
                }
            }
        }
    }

    /**
     * Each tick posts the next refresh message, so the loop keeps running until
     * stopRefreshProgress removes the pending message.
     */
    private void refreshProgress() {
        refreshPlayProgress();
        mRefreshCount = (mRefreshCount++) % 2;
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_REFRESH_PROGRESS, UPDATE_PROGRESS_INTERVAL);
    }

    private void startRefreshProgress() {
        Log.d(TAG, "startRefreshProgress ");
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_REFRESH_PROGRESS, UPDATE_PROGRESS_INTERVAL);
    }

    /**
     * Removing only the queued refresh message is enough to break the loop, because each tick
     * reposts itself.
     */
    private void stopRefreshProgress() {
        Log.d(TAG, "stopRefreshProgress ");
        mWorkerHandler.removeMessages(MSG_REFRESH_PROGRESS);
    }

    /**
     * 是否需要显示缓冲信息
     */
    private boolean needShowBufferInfo() {
        // Buffering is shown for P2P that has not finished downloading, for qdiv URLs and for HTTP
        // URLs. Local files return false.
        if ((mIsPlayQvod && !mIsDownloadComplete) || DivUtil.isQdivUrl(mCurrentPlayPath)
            || (mCurrentPlayPath != null && mCurrentPlayPath.startsWith(Config.HTTP_URL_HEADER))) {
            return true;
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(IPlayer mp, int percent) {
        // Percent updates are forwarded only while a buffer start is in effect, so they never
        // arrive after the matching buffer end.
        if (needShowBufferInfo() && mOnBuffering.get()) {
            mBufferData.percent = percent;
            HandlerUtil.sendMsgToHandler(mMainHandler, MSG_NOTIFY_BUFFERING, mBufferData);
        }
    }

    /**
     * P2P缓存文件已经被底层删除
     */
    public void replayCacheRemoved() {
        Log.d(TAG, "replayCacheRemoved");
        HandlerUtil.sendMsgToHandler(mWorkerHandler, MSG_REPLAY_CACHE_REMOVED);
    }

    /**
     * P2P缓存文件已经被底层删除,重置后重新播放当前数据
     */
    private void performReplayCacheRemoved() {
        Log.d(TAG, "performReplayCacheRemoved mPlayHash: ");
        performReset();
        performStartPlay(mCurrentPlayData);
    }

    @Override
    public boolean onError(IPlayer mp, int what, int extra) {
        Log.e(TAG, "onError what:" + what + " extra:" + extra);
        int errorCode = 0;
        // Maps player codes to wrapper errors: -1 and -5 become ERROR_P2P_CACHE_REMOVED, and -12
        // from a NativeVideoPlayer becomes ERROR_NO_DATA. With hardware decoding,
        // MEDIA_ERROR_UNKNOWN or MEDIA_ERROR_UNSUPPORTED become ERROR_HARD_DECODE, and anything
        // else stays 0.
        if (what == -1) {
            errorCode = ERROR_P2P_CACHE_REMOVED;
        } else if (what == -5) {
            errorCode = ERROR_P2P_CACHE_REMOVED;
        } else if (what == -12 && mNativePlayer instanceof NativeVideoPlayer) {
            Log.d(TAG, "onError p2p 无数据");
            errorCode = ERROR_NO_DATA;
        } else if (mIsHardDecode) { // 硬解码播放的错误，释放播放器
            if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) { // 硬解码播放出错
                errorCode = ERROR_HARD_DECODE;
            }
            // The worker thread may be using the player, so it is released there after its current
            // job, unless another player has been set up by then.
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mNativePlayer == mp) {
                        stopRefreshProgress();
                        releasePlayer();
                    }
                }
            });
            Log.d(TAG, "onError what:" + what + " extra:" + extra + " 硬解码播放出错");
        }
        if (null != mMainHandler) {
            // The extra value is passed through unchanged as arg2. Returning false tells the
            // player the error was not handled here.
            mMainHandler.obtainMessage(MSG_NOTIFY_ERROR, errorCode, extra).sendToTarget();
        }
        return false;
    }

    private void notifyPlayerClosed() {
        HandlerUtil.sendMsgToHandler(mMainHandler, MSG_NOTIFY_CLOSED);
    }

    @Override
    public boolean onInfo(IPlayer ip, int what, int extra) {
        Log.d(TAG, "onInfo what = " + what + " extra = " + extra);
        // A what value of 2 is forwarded to the mediator as a closed notification. Buffering start
        // is shown only for the source types accepted by needShowBufferInfo.
        switch (what) {
            case 2: // 播放器已关闭
                notifyPlayerClosed();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d(TAG, "MEDIA_INFO_BUFFERING_START mIsPlayQvod " + mIsPlayQvod + " mIsDownloadComplete:"
                    + mIsDownloadComplete);
                if (needShowBufferInfo()) {
                    notifyBufferStart(BUFFER_TYPE_OTHER);
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                notifyBufferEnd();
                break;
        }
        return false;
    }

    @Override
    public void onSeekComplete(IPlayer mp) {
        Log.d(TAG, "onSeekComplete ");
    }

    @Override
    public void onCompletion(IPlayer mp) {
        Log.d(TAG, "onCompletion ");
        // The final position goes with the finished notification, and it is 0 when no player
        // exists.
        HandlerUtil.sendMsgToHandler(mMainHandler, MSG_NOTIFY_FINISHED, getCurrentProgress());
    }

    private int getCurrentProgress() {
        return mNativePlayer != null ? mNativePlayer.getCurrentPosition() : 0;
    }

    @Override
    public void onPrepared(IPlayer mp) {
        mHasPrepared = true;
        if (mVideoSizeKnown) {
            preparedToPlay();
        }
    }

    @Override
    public void onVideoSizeChanged(IPlayer mp, int width, int height) {
        // Zero or negative sizes are ignored, so the size is not counted as known and playback
        // stays gated.
        if (width <= 0 || height <= 0 || mNativePlayer == null) { // width,height 可能为0
            return;
        }
        Log.d(TAG, "onVideoSizeChanged width = " + width + " height = " + height + " getW = " + mNativePlayer.getVideoWidth()
            + " getH = " + mNativePlayer.getVideoHeight() + " mSurfaceHolder = " + mSurfaceHolder + "  mHasPrepared = "
            + mHasPrepared);
        if (mNativePlayer instanceof NativeVideoPlayer) {
            NativePlayerWrapper.isWaiting = true;
        }
        mVideoSizeKnown = true;
        // The display is set again and the holder gets the new fixed size, so a size change after
        // playback has started also resizes the surface.
        if (mSurfaceHolder != null) { // 重新设置surfaceholder,重新设置视频的显示大小。
            mNativePlayer.setDisplay(mSurfaceHolder);
            setSurfaceHolderFixSize(width, height, mSurfaceHolder);
        }
        if (mHasPrepared) {
            preparedToPlay();
        }
    }

    /**
     * Because mStartPlay is checked and then set here, a size change after start only resizes and
     * does not start the player again. The prepared notification is posted before start() with the
     * duration and size read at that moment.
     */
    private void preparedToPlay() {
        Log.d(TAG, "preparedToPlay mStartPlay：" + mStartPlay + " mCanStartPlay: " + mCanStartPlay);
        if (mStartPlay) {
            return;
        }
        if (mNativePlayer == null) {
            return;
        }
        PrepareData data = new PrepareData();
        data.duration = mNativePlayer.getDuration();
        data.width = mNativePlayer.getVideoWidth();
        data.height = mNativePlayer.getVideoHeight();
        mStartPlay = true;
        if (mSurfaceHolder != null) {
            mNativePlayer.setDisplay(mSurfaceHolder);
            setSurfaceHolderFixSize(data.width, data.height, mSurfaceHolder);
        }
        if (mStartPosition > 0) {
            mNativePlayer.seekTo(mStartPosition);
        }
        HandlerUtil.sendMsgToHandler(mMainHandler, MSG_NOTIFY_PREPARED, data);
        mNativePlayer.start();
        if (!mCanStartPlay) { // 不允许开始播放时暂停
            // pause() posts MSG_PAUSE to the worker, so the pause takes effect after this start
            // has run.
            pause();
        }
        if (needShowBufferInfo()) {
            Log.d(TAG, "preparedToPlay needShowBufferInfo");
            notifyBufferEnd();
        }
        if (mIsPlayQvod) {
            setP2pVideoRate();
        }
    }

    /**
     * The P2P video rate is only read and logged.
     */
    private void setP2pVideoRate() {
        int rate = mNativePlayer.getPlayerVideoRate();
        Log.d(TAG, "setP2pVideoRate rate: " + rate);
    }

    /**
     * Posted to the main handler, so the fixed size is applied on the main looper whichever thread
     * calls this.
     */
    private void setSurfaceHolderFixSize(final int width, final int height, final SurfaceHolder holder) {
        Log.d(TAG, "setSurfaceHolderFixSize");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                holder.setFixedSize(width, height);
            }
        });
    }

    /**
     * 弹幕处理
     */
    @Override
    public void onBarrageAction(int ver, int action, int duration) {
        Log.d(TAG, "onBarrageAction ver: " + ver + " action: " + action + " duration: " + duration);
        // The three values are packed in order, and MainHandler reads them back as indices 0, 1
        // and 2.
        int[] infos = new int[] { ver, action, duration };
        HandlerUtil.sendMsgToHandler(mMainHandler, MSG_BARRAGE_ACTION, infos);
    }

    class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // Without a mediator, every notification is dropped, both before setPlayerMediator is
            // called and after release.
            if (null == mPlayerMediator) {
                return;
            }
            switch (msg.what) {
                case MSG_NOTIFY_PROGRESS:
                    int progress = (Integer)msg.obj;
                    mPlayerMediator.onPlayProgress(progress);
                    break;
                case MSG_NOTIFY_BUFFER_START:
                    mPlayerMediator.onBufferStart();
                    break;
                case MSG_NOTIFY_BUFFER_END:
                    mPlayerMediator.onBufferEnd();
                    break;
                case MSG_NOTIFY_BUFFERING:
                    BufferData data = (BufferData)msg.obj;
                    mPlayerMediator.onBuffering(data.percent, data.speed, data.accSpeed);
                    break;
                case MSG_NOTIFY_ERROR:
                    Log.d(TAG, "MSG_NOTIFY_ERROR error:" + msg.arg1 + ",arg2:" + msg.arg2);
                    mPlayerMediator.onPlayError(msg.arg1, msg.arg2);
                    break;
                case MSG_NOTIFY_FINISHED:
                    int endProgress = (Integer)msg.obj;
                    mPlayerMediator.onPlayFinshed(endProgress);
                    break;
                case MSG_NOTIFY_PREPARED:
                    PrepareData preData = (PrepareData)msg.obj;
                    mPlayerMediator.onPlayPrepared(preData.width, preData.height, preData.duration);
                    break;
                case MSG_BARRAGE_ACTION:
                    int[] infos = (int[])msg.obj;
                    mPlayerMediator.onBarrageAction(infos[0], infos[1], infos[2]);
                    break;
                case MSG_NOTIFY_CLOSED:
                    mPlayerMediator.onPlayerClosed();
                    break;
            }
        }

    }

    class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each case casts msg.obj to the type its sender posted: PlayData for start, Integer[]
         * holding position and duration for seek, Boolean for close, and the listener for
         * screenshot.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_PLAY:
                    PlayData playData = (PlayData)msg.obj;
                    performStartPlay(playData);
                    break;
                case MSG_RESUME_PLAY:
                    performResumePlay();
                    break;
                case MSG_PAUSE:
                    performPause();
                    break;
                case MSG_SEEK:
                    Integer[] info = (Integer[])msg.obj;
                    performSeekTo(info[0], info[1]);
                    break;
                case MSG_RESET:
                    performReset();
                    break;
                case MSG_CLOSE:
                    Boolean stopThread = (Boolean)msg.obj;
                    performClose(stopThread);
                    break;
                case MSG_REMOVE_SURFACEHOLDER:
                    performRemoveSurfaceHolder();
                    break;
                case MSG_SCREENSHOT:
                    MVideoView.OnScreenshotListener listener = (MVideoView.OnScreenshotListener)msg.obj;
                    performScreenShot(listener);
                    break;
                case MSG_P2P_INITED:
                    setP2pDataSourceToPlay();
                    break;
                case MSG_REFRESH_PROGRESS:
                    refreshProgress();
                    break;
                case MSG_REPLAY_CACHE_REMOVED:
                    performReplayCacheRemoved();
                    break;
                case MSG_CLOSE_PURELY:
                    performClosePurely();
                    break;
            }
        }
    }

    /**
     * Only percent is written in this class, so speed and accSpeed reach onBuffering with whatever
     * values they hold.
     */
    class BufferData {
        int percent;
        volatile int speed; // 缓冲速度
        volatile int accSpeed; // 累计速度
    }

    /**
     * Filled in preparedToPlay just before the player starts, and carried to onPlayPrepared.
     */
    class PrepareData {
        int width;
        int height;
        int duration;
    }

    /**
     * path must be non-null for startPlay to act. The whole object is passed to the player's
     * setDataSource.
     */
    public static class PlayData {
        public String path;
        public long createTime = -1;
        public Map<String, String> headers;

        public boolean isPrivate = false;

        public int fromType;

        /**
         * 引用url地址
         */
        public String refUrl;
        public String refTitle;

        public int playFlag = 0;
    }
}
