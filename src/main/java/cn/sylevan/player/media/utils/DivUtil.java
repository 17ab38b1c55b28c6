package cn.sylevan.player.media.utils;

public class DivUtil {
	
	private static final String QDIV_URL_HEADER = "qdiv://";
	private static final String SYN_UPPER = "{KB_DIV}";
	private static final String SYN_LOWER = "{kb_div}";
	private static final String SYN_UPPER_SPLIT = "\\{KB_DIV\\}";
	private static final String SYN_LOWER_SPLIT = "\\{kb_div\\}";
	
	
	public static boolean isQdivUrl(String url)
	{
		if (url == null) return false;
		
		if (url.startsWith(QDIV_URL_HEADER) ||
			url.startsWith(SYN_UPPER)) {
			return true;
		}
		
		return false;
	}
	
	public static String getRefUrl(String url)
	{
		if (!isQdivUrl(url)) return null;
		
		// Example: "{KB_DIV}a{KB_DIV}ref{kb_div}x{KB_DIV}y" splits into "", "a", "ref{kb_div}x",
		// "y"; the third piece cut at {kb_div} gives "ref". Fewer than four pieces give null.
		String cons[] = url.split(SYN_UPPER_SPLIT);
		String tmp = cons.length > 3 ? cons[2] : null;
		int index = (tmp != null) ? tmp.indexOf(SYN_LOWER) : -1;
		
		if (index >= 0) {
			return tmp.substring(0, index);
		}
		
		return null;
	}
	
	public static String getPlayPath(String url)
	{
		if (!isQdivUrl(url)) return null;
		int index = url.indexOf(QDIV_URL_HEADER);
		if (index >= 0) {
			return url.substring(index + QDIV_URL_HEADER.length());
		}
		
		return url;
	}
}
