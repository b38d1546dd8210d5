/*
 * Builds string keys for events, each a fixed prefix followed by a map id or a URL.
 */
package ee.brivono.framework.mobile;

public class EventNames {

	
	/**
	 * Example: mapId 3, msg "a" and tag "b" give "loadedUrl3:a_b"; a null tag drops the underscore
	 * part, giving "loadedUrl3:a".
	 */
	public static String buildLoadedUrlKey(int mapId, String msg, String tag) {
		
		return "loadedUrl" + mapId + ":" + msg + (tag != null ? "_" + tag : "");
	}
	public static String webExceptionKey(int mapId) {
		return "webException" + mapId;
	}
	
	public static String webBackPressedKey(int mapId) {
		return "webBackPressed" + mapId;
	}

	public static String webUpperLogoPressKey(int mapId) {
		return "webUpperLogoPress" + mapId;
	}

	public static String mapUpperLogoPressedKey(int mapId) {
		return "mapUpperLogoPressed" + mapId;
	}

	public static String mapBackPressedKey(int mapId) {
		return "mapBackPressed" + mapId;
	}
	
	public static String nativeTabOpenedKey(String url) {
		return "nativeTabOpened" + url;
	}
}
