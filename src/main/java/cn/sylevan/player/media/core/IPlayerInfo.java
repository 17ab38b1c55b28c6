/*
 * Contract passed to a player through setPlayerService: speed, position and action callbacks.
 */
package cn.sylevan.player.media.core;

public interface IPlayerInfo {
	public int getDownloadSpeed();

	public int setFileIndexPosition(long playposition);

	public void onBarrageAction(int what, int msgID, int extra);
}
