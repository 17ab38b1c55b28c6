/*
 * Constants for a loopback HTTP server on port 8131 and two URL scheme prefixes.
 */
package cn.sylevan.player.media.core;

public class Config {
	public static final int HTTP_PORT = 8131;
	public static final String P2P_SERVER_URL   = "http://"+"127.0.0.1:"+HTTP_PORT+"/";
	public static final String HTTP_URL_HEADER = "http://";
	public static final String DIV_URL_HEADER = "qdiv://";
}
