package cn.sylevan.player.media.core;

import android.util.Log;

import cn.sylevan.player.media.NativeVideoPlayer;

public class PlayerFactory {
    private static final String TAG = "PlayerFactory";

    /**
     * Shared by every hardware request until it is released.
     */
    private static IPlayer mAndroidPlayer = null;

    public static IPlayer getInstance(boolean isHardware) {
        Log.i(TAG, "isHardware:" + isHardware);
        IPlayer player = null;
        if (isHardware) {
            if (mAndroidPlayer == null) {
                mAndroidPlayer = new NativePlayer();
            }
            player = mAndroidPlayer;
        } else {
            // The software path always returns the NativeVideoPlayer singleton and calls
            // replaceHandler() on every request.
            player = NativeVideoPlayer.getInstance();
            ((NativeVideoPlayer) player).replaceHandler();
        }

        return player;
    }

    /**
     * A released NativePlayer has dropped its MediaPlayer, so the next hardware request gets a new one.
     */
    public static void onPlayerReleased(IPlayer player) {
        if (player == mAndroidPlayer) {
            mAndroidPlayer = null;
        }
    }

}
