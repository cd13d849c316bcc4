package unnamed;

/**
 * Warms SceneManager's loader cache with the scripts that a loaded script names.
 */
public class SpriteCache {
	/**
	 * Loads the script at path into the cache; a script that cannot be read is left out.
	 */
	public static void preload(String path) {
		try {
			SceneManager.getLoader(path);
		} catch (Exception e) {
			Debug.log("preload failed: " + path);
		}
	}
}
