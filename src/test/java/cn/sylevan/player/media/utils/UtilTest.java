package cn.sylevan.player.media.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

	@Test
	public void divUrlsAndFileTypes() {
		assertTrue(DivUtil.isQdivUrl("qdiv://a.mp4"));
		assertTrue(DivUtil.isQdivUrl("{KB_DIV}a"));
		assertFalse(DivUtil.isQdivUrl("http://a.mp4"));
		assertFalse(DivUtil.isQdivUrl(null));
		// The reference is the text between the second {KB_DIV} and the lowercase {kb_div}, and it
		// is found only if another {KB_DIV} follows.
		assertEquals("ref", DivUtil.getRefUrl("{KB_DIV}a{KB_DIV}ref{kb_div}x{KB_DIV}b"));
		assertNull(DivUtil.getRefUrl("{KB_DIV}a{KB_DIV}ref{kb_div}x"));
		assertNull(DivUtil.getRefUrl("http://a.mp4"));
		assertEquals("a.mp4", DivUtil.getPlayPath("qdiv://a.mp4"));
		assertEquals("{KB_DIV}a", DivUtil.getPlayPath("{KB_DIV}a"));
		assertNull(DivUtil.getPlayPath("http://a.mp4"));
		// Extensions match regardless of case.
		assertEquals(FileType.IS_VIDEO, FileType.getFileType("A.MP4"));
		assertEquals(FileType.IS_VIDEO, FileType.getFileType("a.m2ts"));
		assertEquals(FileType.IS_AUDIO, FileType.getFileType("a.wav"));
		assertEquals(FileType.IS_IMAGE, FileType.getFileType("a.png"));
		assertEquals(FileType.IS_UNKNOW, FileType.getFileType("a.txt"));
	}
}
