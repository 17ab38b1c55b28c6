package cn.sylevan.player.media.utils;

/**
 * This class is file type list.
 */
public class FileType {
	/** File type is video.*/
	public static final int IS_VIDEO = 1;
	/** File type is audio.*/
	public static final int IS_AUDIO = 2;
	/** File type is image.*/
	public static final int IS_IMAGE = 3;
	/** File type is media(audio or video) file.*/
	public static final int IS_MEDIA = 4;
	/** File type is directory.*/
	public static final int IS_DIR = 5;
	/** File type is private.*/
	public static final int IS_PRIVATE = 6;
	/** File type is history.*/
	public static final int IS_HISTORY = 7;
	/** File type is qseed file.*/
	public static final int IS_QSEED = 8;
	/** File type is unknow.*/
	public static final int IS_UNKNOW = 9;
	
	/**
	 * 16 lies outside the sequential codes 1 to 9, which are not bit flags, so it cannot collide
	 * with a single type.
	 */
	public static final int IS_ALL = 1 << 4;
	
	/** All media file extern name.*/
	public static final Object[][] MEDIA 
		= {	{".3gp", IS_VIDEO}, {".avi", IS_VIDEO}, 
			{".rm", IS_VIDEO}, {".rmvb", IS_VIDEO},
			{".mp4", IS_VIDEO}, {".flv", IS_VIDEO}, 
		   	{".mpeg", IS_VIDEO}, {".mpg", IS_VIDEO}, 
			{".qmv", IS_VIDEO}, {".ts", IS_VIDEO},
			{".m4v", IS_VIDEO}, {".mkv", IS_VIDEO},
			{".mov", IS_VIDEO}, {".vob", IS_VIDEO},
			{".amv", IS_VIDEO}, {".bik", IS_VIDEO},
			{".f4v", IS_VIDEO}, {".m2ts", IS_VIDEO}, 
			{".pmp", IS_VIDEO}, {".ram", IS_VIDEO}, 
			{".smv", IS_VIDEO}, {".tp", IS_VIDEO},
			{".wmv", IS_VIDEO}, {".qmvb", IS_VIDEO},
			
			{".mp3", IS_AUDIO}, {".wav", IS_AUDIO},
			{".amr", IS_AUDIO}, {".aac", IS_AUDIO},
			{".m4a", IS_AUDIO}, {".ogg", IS_AUDIO},
			{".mp2", IS_AUDIO}, {".wma", IS_AUDIO}, 
			{".ra", IS_AUDIO}, {".flac", IS_AUDIO}, 
			{".ape", IS_AUDIO}, {".ac3", IS_AUDIO},
			
			{".jpg", IS_IMAGE}, {".jpeg", IS_IMAGE},
			{".bmp", IS_IMAGE}, {".png", IS_IMAGE},
			{".gif", IS_IMAGE}
		};
	
	/**
	 * Returns only IS_VIDEO, IS_AUDIO, IS_IMAGE or IS_UNKNOW; a null name throws. Lowercasing lets
	 * ".MP4" match.
	 */
	public static int getFileType(String fileName)
	{
		fileName = fileName.toLowerCase();
		// First suffix match wins. Where suffixes nest, e.g. ".ts" also matching "x.m2ts", both
		// entries are IS_VIDEO; order matters only if a nested suffix gets another type.
		for (Object[] entry : MEDIA) {
			if (fileName.endsWith((String) entry[0])) {
				return (Integer) entry[1];
			}
		}
		return IS_UNKNOW;
	}
}
