/*
 * Callbacks that report player state to a listener: progress, preparation with video size and
 * duration, completion, buffering start, end and percent with speeds, downloaded pieces as a
 * bitmap, errors, actions, and close.
 */
package cn.sylevan.player.media.core;

import java.util.BitSet;

public interface IPlayerMediator {
    // 播放相关
    public void onPlayProgress(int playDuration);

    public void onPlayPrepared(int videoWidth, int videoHeight,
                               int playDuration);

    public void onPlayFinshed(int status);

    // 播放缓冲相关
    public void onBufferStart();

    public void onBufferEnd();

    public void onBuffering(int percent, int speed, int accSpeed);

    // 下载相关
    public void onDownloadProgress(BitSet pieces, int pertenage);

    // 播放异常相关
    public void onPlayError(int errorType, int task_id);

    public void onBarrageAction(int barragecode, int msg, int msgId);

    public void onPlayerClosed();
}
