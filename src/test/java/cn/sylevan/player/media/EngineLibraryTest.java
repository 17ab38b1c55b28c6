/*
 * Tests how DeviceUtils picks engine library names for the CPU in the app's library folder, and
 * what MVideoView reports with the engine missing or present. DeviceUtils keeps its lookup in
 * static fields, so each test sets them by reflection and the @After method puts them back for the
 * next test.
 */
package cn.sylevan.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.sylevan.player.media.utils.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The engine's libraries, looked up for this CPU in the app's and the system's library folders. */
@RunWith(RobolectricTestRunner.class)
public class EngineLibraryTest {
	/**
	 * The application whose nativeLibraryDir the second test points at an empty temp folder.
	 */
	final Context context = RuntimeEnvironment.getApplication();

	@After
	public void forgetTheLookup() {
		// These static fields cache the CPU and the chosen names. Putting them back makes the next
		// test look everything up again.
		ReflectionHelpers.setStaticField(DeviceUtils.class, "mArmArchitecture", new Object[] { "", -1, "" });
		ReflectionHelpers.setStaticField(DeviceUtils.class, "LIB_FFMPEG_NAME", null);
		ReflectionHelpers.setStaticField(DeviceUtils.class, "LIB_PLAYER_ENGINE_NAME", null);
	}

	@Test
	public void engineIsMissingWhereNoLibraryIsInstalled() {
		// With no library, the version reports an error, the CPU is unsupported, and initStaticEnv
		// still returns without throwing.
		assertEquals("SDK V1.4 , Player Verror", MVideoView.getVersion(context));
		assertFalse(MVideoView.isSupportCPU(context));
		MVideoView.initStaticEnv(context);
	}

	@Test
	public void neonCpuFallsBackToTheLibrariesThatExist() throws Exception {
		// What /proc/cpuinfo gives for an ARMv7 CPU with neon.
		ReflectionHelpers.setStaticField(DeviceUtils.class, "mArmArchitecture", new Object[] { "ARM", 7, "neon" });
		File dir = Files.createTempDirectory("lib").toFile();
		context.getApplicationInfo().nativeLibraryDir = dir.getPath(); // the installer's part
		// Nothing is installed yet, so no name is found.
		assertNull(DeviceUtils.getFFmpegLibName(context));
		assertTrue(new File(dir, "libffmpeg-7.so").createNewFile());
		assertTrue(new File(dir, "libplayer-6.so").createNewFile());
		// Only these two files exist, and those are the ones chosen. Names come back without "lib"
		// and ".so", which is the form System.loadLibrary takes.
		assertEquals("ffmpeg-7", DeviceUtils.getFFmpegLibName(context));
		assertEquals("player-6", DeviceUtils.getPlayerEngineLibName(context));
		assertTrue(MVideoView.isSupportCPU(context));
		assertEquals("SDK V1.4 , Player Vstand-in", MVideoView.getVersion(context));
	}
}
