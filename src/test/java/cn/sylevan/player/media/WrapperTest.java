/*
 * Drives NativePlayerWrapper directly, with an app-supplied IPlayerMediator that turns each
 * callback into an event string. The flow runs through prepare, barrage passthrough, replay after
 * cache removal, finish and close, and here durations arrive in milliseconds.
 */
package cn.sylevan.player.media;

import cn.sylevan.player.media.core.IPlayerMediator;
import cn.sylevan.player.media.core.NativePlayerWrapper;

import org.junit.Test;

import java.util.BitSet;

/** The wrapper as an app drives it with its own mediator. */
public class WrapperTest extends PlayerTestBase {

	@Test
	public void wrapperReportsToTheAppsMediatorAndReplaysAfterTheCacheIsRemoved() {
		NativePlayerWrapper wrapper = new NativePlayerWrapper(activity, false);
		wrapper.initPlayer(false);
		wrapper.setPlayerMediator(new IPlayerMediator() {
			public void onPlayProgress(int ms) { events.add("progress " + ms / 1000); }
			public void onPlayPrepared(int width, int height, int ms) { events.add("prepared " + width + "x" + height + " " + ms); }
			public void onPlayFinshed(int ms) { events.add("finished " + ms); }
			public void onBufferStart() { events.add("buffer start"); }
			public void onBufferEnd() { events.add("buffer end"); }
			public void onBuffering(int percent, int speed, int accSpeed) { events.add("buffering " + percent); }
			public void onDownloadProgress(BitSet pieces, int percent) { }
			public void onPlayError(int error, int extra) { events.add("error " + error); }
			// The three numbers are concatenated, so the call with 1, 2, 3 shows as barrage 123.
			public void onBarrageAction(int ver, int action, int duration) { events.add("barrage " + ver + action + duration); }
			public void onPlayerClosed() { events.add("closed"); }
		});
		NativePlayerWrapper.PlayData data = new NativePlayerWrapper.PlayData();
		data.path = CLIP;
		wrapper.startPlay(data);
		await("prepared 64x48 2000");
		wrapper.onBarrageAction(1, 2, 3);
		await("barrage 123");
		// Clearing here ensures the next prepared event comes from the replay and not from the
		// first start.
		events.clear();
		wrapper.replayCacheRemoved();
		await("prepared 64x48 2000");
		run(1100);
		// 1100 ms and then 1000 ms more pass the 2000 ms end, which gives finished 2000.
		await("progress 1");
		run(1000);
		await("finished 2000");
		wrapper.closePurely();
		await("closed");
		wrapper.close(true);
	}
}
