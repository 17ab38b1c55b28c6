/*
 * Reports whether a file path exists.
 */
package cn.sylevan.player.media.utils;

import java.io.File;

public class FileUtil {

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}
}
