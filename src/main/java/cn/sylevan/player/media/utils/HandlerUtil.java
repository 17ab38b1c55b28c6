package cn.sylevan.player.media.utils;

import android.os.Handler;

public class HandlerUtil {

	public static void sendMsgToHandler(Handler handler, int what) {
		handler.sendEmptyMessage(what);
	}

	public static void sendMsgToHandler(Handler handler, int what, Object obj) {
		handler.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * An int payload goes in msg.obj as an Integer. Without this overload Java would widen the int
	 * to the long one and send it as a delay.
	 */
	public static void sendMsgToHandler(Handler handler, int what, int value) {
		sendMsgToHandler(handler, what, Integer.valueOf(value));
	}

	public static void sendMsgToHandler(Handler handler, int what, long delayMillis) {
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}
}
