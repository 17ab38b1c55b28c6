/*
 * Picks which native FFmpeg and player library names to load for the device CPU.
 * getCpuArchitecture parses /proc/cpuinfo once into a shared {name, number, feature} array.
 * getFFmpegLibName and getPlayerEngineLibName turn that array into a candidate name such as
 * "ffmpeg-7neon", test for the matching lib*.so in the app's native library directory or
 * /system/lib, and fall back to older ARM builds when it is absent. Resolved names are kept in
 * static fields so later calls skip the checks. isSupportCupArchitecture reports support purely
 * from whether an FFmpeg name was found.
 */
package cn.sylevan.player.media.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceUtils {

	/*-------------------------- Begin: cpu architecture -------------------------*/
	private static final String TAG = "QDeviceUtils";
	
	/**
	 * Rows use the same {name, number, feature} layout as the array getCpuArchitecture fills; the
	 * ARM rows are the three variants the lookup methods fall back between, and the INTEL row
	 * pairs with the x86atom libraries.
	 */
	public static final Object[][] SUPPORT_ARCH = 
	{
		{"ARM", 6, ""},
		{"ARM", 7, ""},
		{"ARM", 7, "neon"},
		{"INTEL", 6, "atom"},
	};
	/**
	 * Cached library names, set only when a fallback or the Intel check finds a file, so a null
	 * result or a direct match is worked out again on the next call.
	 */
	private static String LIB_FFMPEG_NAME = null;
	private static String LIB_PLAYER_ENGINE_NAME = null;
	
	public static boolean isSupportCupArchitecture(Context context) 
	{
		// Any non-null FFmpeg name counts as support; the player library is not checked here.
		String libName = DeviceUtils.getFFmpegLibName(context);
		if (libName != null) {
			return true;
		} else {
			return false;
		}
	}
	
	@SuppressLint("NewApi")
	public static String getNativeLibraryDir(Context context) 
	{
		if (context == null) return null;
		
		// nativeLibraryDir exists from API 9, so FROYO (API 8) and older fall back to dataDir +
		// "/lib".
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) ? context.getApplicationInfo().nativeLibraryDir : context.getApplicationInfo().dataDir + "/lib";
	}
	/*-------------------------- End  : cpu architecture -------------------------*/
	
	/** ARM processor architecture.
	 * <li>mArmArchitecture[0] <=> String name of CPU architecture ARM
	 * <li>mArmArchitecture[1] <=> int number of CPU architecture ARM
	 * <li>mArmArchitecture[2] <=> String feature (i.e. neon) of CPU architecture ARM
	 */
	private static Object[] mArmArchitecture = {"", -1, ""};
	
	public static Object[] getCpuArchitecture()
	{	
		// A -1 in slot 1 means no version has been parsed yet; if parsing never sets it, every
		// call rereads /proc/cpuinfo.
		if ((Integer)mArmArchitecture[1] != -1) {
			return mArmArchitecture;
		}
		
		try {
			InputStream is = new FileInputStream("/proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(ir);

			final String nameProcessor = "Processor";
			final String nameFeatures = "Features";
			final String nameModel = "model name";
			final String nameCpuFamily = "cpu family";
			try {
				while (true) {
					String line = br.readLine();
					Log.i(TAG, line == null ? "null" : line);
					if (line == null) {
						break;
					}

					// Splits name and value pair.
					String[] pair = line.split(":");
					// Lines without a colon, with nothing after it, or whose value itself holds a
					// colon split into some other count and are ignored.
					if (pair.length != 2) {
						continue;
					}

					String key = pair[0].trim();
					String val = pair[1].trim();
					// "Processor" is matched case-sensitively, unlike the other keys. Example:
					// "ARMv7 Processor rev 10 (v7l)" gives the digit run "7". A value without
					// "ARMv", such as "AArch64 Processor rev 4 (aarch64)", names no number and is
					// skipped. An empty run makes parseInt throw; the outer catch then ends the
					// scan, keeping the fields already set.
					if (key.compareTo(nameProcessor) == 0 && val.contains("ARMv")) {
						String n = "";
						Log.i(TAG, "val:" + val);
						for (int i = val.indexOf("ARMv") + 4; i < val.length(); ++i) { // 4 is "ARMv".length()
							String temp = val.charAt(i) + "";
							if (temp.matches("\\d")) {
								n += temp;
							} else {
								break;
							}
						}
						Log.i(TAG, "n:" + n);
						mArmArchitecture[0] = "ARM";
						mArmArchitecture[1] = Integer.parseInt(n);
					} else if (key.compareToIgnoreCase(nameFeatures) == 0) {
						// Slot 2 is only ever set to "neon"; a Features line without it leaves the
						// slot as it was, "" by default.
						if (val.contains("neon")) {
							mArmArchitecture[2] = "neon";
						}
					} else if (key.compareToIgnoreCase(nameModel) == 0) {
						// Any model name containing "Intel" sets "atom", so every Intel CPU later
						// maps to the x86atom libraries.
						if (val.contains("Intel")) {
							mArmArchitecture[0] = "INTEL";
							mArmArchitecture[2] = "atom";
						}
					} else if (key.compareToIgnoreCase(nameCpuFamily) == 0) {
						// On x86 the family fills slot 1, e.g. "cpu family : 6" gives 6; a
						// non-numeric value throws and ends the scan through the outer catch.
						mArmArchitecture[1] = Integer.parseInt(val);
					}
				}
			} finally {
				//CLOSE all stream.
				br.close();
				ir.close();
				is.close();
			}
		} catch(Exception e) {
			// A missing file or parse error is only logged; the array is returned as far as it was
			// filled.
			e.printStackTrace();
		}

		return mArmArchitecture;
	}
	
	public static String getFFmpegLibName(Context context) 
	{	
		if (LIB_FFMPEG_NAME != null) {
			return LIB_FFMPEG_NAME;
		}
		
		Object[] arch = DeviceUtils.getCpuArchitecture();
		Log.i(TAG, "arch[0]:" + arch[0]);
		Log.i(TAG, "arch[1]:" + arch[1]);
		
		String libDir = getNativeLibraryDir(context);
		String libSysDir = "/system/lib";
		final String libDirSuffix = "/lib";
		Log.i(TAG, "arch[1]:" + libDir);
		
		if ("ARM".equals(arch[0])) {
			try {
				// Example: {ARM, 7, "neon"} gives "ffmpeg-7neon", looked for as
				// <libDir>/libffmpeg-7neon.so and /system/lib/libffmpeg-7neon.so; if
				// getNativeLibraryDir returned null the first path begins with "null", so only
				// /system/lib can match.
				String ffmpeg = String.format("ffmpeg-%d%s", arch[1], arch[2]);
				
				if (!(FileUtil.isFileExist(libDir + libDirSuffix + ffmpeg + ".so") || FileUtil.isFileExist(libSysDir+ libDirSuffix + ffmpeg + ".so"))) { // Is exist lib specific CPU-architecture so.
					// isV7NeonCpu tests only the feature, so any ARM version reporting neon (say
					// 8) takes the 7neon, 7, 6 chain; a version other than 6 or 7 without neon
					// matches no branch and ends with null.
					boolean isV7NeonCpu = "neon".equals(arch[2]);
					boolean isV7 = (((Integer)arch[1]).intValue() == 7 && "".equals(arch[2]));
					boolean isV6 = (((Integer)arch[1]).intValue() == 6);
					if (isV7NeonCpu) {
						/* If exist lib neon version */
						if (FileUtil.isFileExist(libDir + "/libffmpeg-7neon.so") || FileUtil.isFileExist(libSysDir + "/libffmpeg-7neon.so")) {
							LIB_FFMPEG_NAME = "ffmpeg-7neon";
							return LIB_FFMPEG_NAME;
						} else {
							if (FileUtil.isFileExist(libDir + "/libffmpeg-7.so") || FileUtil.isFileExist(libSysDir + "/libffmpeg-7.so")) {
								LIB_FFMPEG_NAME = "ffmpeg-7";
								return LIB_FFMPEG_NAME;
							} else if (FileUtil.isFileExist(libDir + "/libffmpeg-6.so") || FileUtil.isFileExist(libSysDir + "/libffmpeg-6.so")) {
								LIB_FFMPEG_NAME = "ffmpeg-6";
								return LIB_FFMPEG_NAME;
							}
						}
					} else if (isV7) {
						/* If exist lib version 7 */
						if (FileUtil.isFileExist(libDir + "/libffmpeg-7.so") || FileUtil.isFileExist(libSysDir + "/libffmpeg-7.so")) {
							LIB_FFMPEG_NAME = "ffmpeg-7";
							return LIB_FFMPEG_NAME;
						} else if (FileUtil.isFileExist(libDir + "/libffmpeg-6.so") || FileUtil.isFileExist(libSysDir + "/libffmpeg-6.so")) {
							LIB_FFMPEG_NAME = "ffmpeg-6";
							return LIB_FFMPEG_NAME;
						}
					} else if (isV6) {
						/* If exist lib version 6 */
						if (FileUtil.isFileExist(libDir + "/libffmpeg-6.so") || FileUtil.isFileExist(libSysDir + "/libffmpeg-6.so")) {
							LIB_FFMPEG_NAME = "ffmpeg-6";
							return LIB_FFMPEG_NAME;
						}
					}
				} else {
					// An exact match returns this name directly, without storing it in
					// LIB_FFMPEG_NAME.
					return ffmpeg;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("INTEL".equals(arch[0])) {
			// Intel ignores the family number and tries only the x86atom build.
			if (FileUtil.isFileExist(libDir + "/libffmpeg-x86atom.so") || FileUtil.isFileExist(libSysDir + "/libffmpeg-x86atom.so")) {
				LIB_FFMPEG_NAME = "ffmpeg-x86atom";
				return LIB_FFMPEG_NAME;
			}
		}
		
		// Storing null leaves the cache empty, so the next call repeats the CPU and file checks.
		LIB_FFMPEG_NAME = null;
		return LIB_FFMPEG_NAME;
	}
	
	/**
	 * Follows the same steps as getFFmpegLibName with the "player-" prefix, including the same
	 * caching: a direct match or a null result is not stored.
	 */
	public static String getPlayerEngineLibName(Context context) 
	{	
		if (LIB_PLAYER_ENGINE_NAME != null) {
			return LIB_PLAYER_ENGINE_NAME;
		}
		
		Object[] arch = DeviceUtils.getCpuArchitecture();
		Log.i(TAG, "arch[0]:" + arch[0]);
		Log.i(TAG, "arch[1]:" + arch[1]);
		
		String libDir = getNativeLibraryDir(context);
		String libSysDir = "/system/lib";
		if ("ARM".equals(arch[0])) {
			try {
				String player = String.format("player-%d%s", arch[1], arch[2]);
				
				if (!(FileUtil.isFileExist(libDir + "/lib" + player + ".so") || FileUtil.isFileExist(libSysDir + "/lib" + player + ".so"))) {
					boolean isV7NeonCpu = "neon".equals(arch[2]);
					boolean isV7 = (((Integer)arch[1]).intValue() == 7 && "".equals(arch[2]));
					boolean isV6 = (((Integer)arch[1]).intValue() == 6);
					if (isV7NeonCpu) {
						/* If exist lib neon version */
						if (FileUtil.isFileExist(libDir + "/libplayer-7neon.so") || FileUtil.isFileExist(libSysDir + "/libplayer-7neon.so")) {
							LIB_PLAYER_ENGINE_NAME = "player-7neon";
							return LIB_PLAYER_ENGINE_NAME;
						} else {
							if (FileUtil.isFileExist(libDir + "/libplayer-7.so") || FileUtil.isFileExist(libSysDir + "/libplayer-7.so")) {
								LIB_PLAYER_ENGINE_NAME = "player-7";
								return LIB_PLAYER_ENGINE_NAME;
							} else if (FileUtil.isFileExist(libDir + "/libplayer-6.so") || FileUtil.isFileExist(libSysDir + "/libplayer-6.so")) {
								LIB_PLAYER_ENGINE_NAME = "player-6";
								return LIB_PLAYER_ENGINE_NAME;
							}
						}
					} else if (isV7) {
						/* If exist lib version 7 */
						if (FileUtil.isFileExist(libDir + "/libplayer-7.so") || FileUtil.isFileExist(libSysDir + "/libplayer-7.so")) {
							LIB_PLAYER_ENGINE_NAME = "player-7";
							return LIB_PLAYER_ENGINE_NAME;
						} else if (FileUtil.isFileExist(libDir + "/libplayer-6.so") || FileUtil.isFileExist(libSysDir + "/libplayer-6.so")) {
							LIB_PLAYER_ENGINE_NAME = "player-6";
							return LIB_PLAYER_ENGINE_NAME;
						}
					} else if (isV6) {
						/* If exist lib version 6 */
						if (FileUtil.isFileExist(libDir + "/libplayer-6.so") || FileUtil.isFileExist(libSysDir + "/libplayer-6.so")) {
							LIB_PLAYER_ENGINE_NAME = "player-6";
							return LIB_PLAYER_ENGINE_NAME;
						}
					}
				} else {
					return player;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("INTEL".equals(arch[0])) {
			if (FileUtil.isFileExist(libDir + "/libplayer-x86atom.so") || FileUtil.isFileExist(libSysDir + "/libplayer-x86atom.so")) {
				LIB_PLAYER_ENGINE_NAME = "player-x86atom";
				return LIB_PLAYER_ENGINE_NAME;
			}
		}
		
		LIB_PLAYER_ENGINE_NAME = null;
		return LIB_PLAYER_ENGINE_NAME;
	}
}
