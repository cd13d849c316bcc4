/*
 * Static helpers that load resources: images, INI text, scripts, layers and animated sprites.
 * Sprites loaded by name go through spriteCache, which keeps one loaded instance per name; later
 * requests copy it and attach a fresh NPC image from MapScene.instance. The cache is emptied
 * whenever free memory is low.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class AssetLoader
{
	public static boolean musicEnabled = true;
	public static boolean debugEnabled;
	public static boolean assetsReady;
	public static boolean smsEnabled;
	public static boolean demoMode;
	public static boolean vibrateEnabled;
	/**
	 * When set, map tiles with a block level above 0 also stop walking.
	 */
	public static boolean checkBlock;
	public static IniReader buttonFaces;
	/**
	 * Maps a sprite name to the first sprite loaded under that name.
	 */
	public static Hashtable spriteCache = new Hashtable();

    /**
     * Must be called before buttonFaces is read, since the field starts out null.
     */
    public static void initButtonFaces()
	{
		buttonFaces = new IniReader();
		buttonFaces.loadFromResource("/ui/buttonFace.ini");
	}

	public static ScriptContext loadScript(String name, CallApiListener listener)
	{
		return BeginMidlet.loadScript(name, listener);
	}

	public static IniReader createText(String name)
	{
		IniReader text = new IniReader();
		String str = new StringBuffer().append("").append(name).toString();
		text.loadFromResource(str);
		return text;
	}

	public static InputStream openStream(String name)
	{
		// The lookup goes through String's class, so relative names resolve against that class's
		// package. Asset paths should therefore start with "/".
		InputStream stream = AssetLoader.class.getResourceAsStream(new StringBuffer().append("").append(name).toString());
		return stream;
	}

	/**
	 * Loads only when pic is null, otherwise it returns pic unchanged. If loading fails, null is
	 * returned after logging.
	 */
	public static Image loadImage(Image pic, String name)
	{
		System.out.println(new StringBuffer().append("name=").append(name).toString());
		if (pic == null) {
			try
			{
				pic = Image.createImage(new StringBuffer().append("")
						.append(name).toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(new StringBuffer()
				.append("error = ").append(e.toString())
				.toString());
			}
		}
		return pic;
	}
	
	/**
	 * If loading throws, the error is logged and the unloaded sprite is still returned.
	 */
	public static AnimatedSprite createSprite(String name, Image img)
	{
		AnimatedSprite sprite = new AnimatedSprite(0, 0);
		try
		{
			sprite.load(name, img);
		}
		catch (Exception e)
		{
			Debug.log(new StringBuffer().append("Resource getKSprite wrong sprite ")
					.append(": ").append(name).toString());
			e.printStackTrace();
		}
		return sprite;
	}
	public static AnimatedSprite cloneSprite(AnimatedSprite sprite)
	{
		AnimatedSprite temp = null;
		if (sprite != null) {
			temp = new AnimatedSprite(sprite);
		}
		 
		return temp;
	}
	
	
	/**
	 * Returns spr when it is already set; otherwise it loads by name through the cache.
	 */
	public static AnimatedSprite getOrCreateSprite(AnimatedSprite spr, String name, String npctransfer)
	{
		AnimatedSprite sprite = null;
		if (spr == null) {
			spr = loadCachedSprite(name, npctransfer);
		}
		return spr;
	}

	public static AnimatedSprite loadCachedSprite(String name, String npctransfer)
	{
		AnimatedSprite sprite;
		// drop the cache when memory runs low
		if (Runtime.getRuntime().freeMemory() < 51200L) {
			spriteCache.clear();
		}
		sprite = null;
		// A cache hit returns a copy with a new image, so callers never share the cached instance.
		if (spriteCache.containsKey(name))
		{
			System.out.println(new StringBuffer()
			.append("sprite  ").append(name).toString());
			sprite = new AnimatedSprite(
					(AnimatedSprite)spriteCache.get(name));
			sprite.setImage(MapScene.instance.loadNpcImage(npctransfer));
		}
		else {
			try {
				// On a miss, the returned sprite is the same object that is cached. If loading
				// throws, the unloaded sprite is returned and nothing is cached.
				sprite = new AnimatedSprite(0, 0);
				sprite.load(name,MapScene.instance.loadNpcImage(npctransfer));
				spriteCache.put(name, sprite);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sprite;
	}

	/**
	 * Removal uses sprite.key, so it only works when that key equals the name the sprite was
	 * cached under.
	 */
	public static void evictSprite(AnimatedSprite sprite)
	{
		if (spriteCache.contains(sprite))
			spriteCache.remove(sprite.key);
	}

	/**
	 * The painter and style are set before load runs. If load fails, the error is logged and the
	 * layer is still returned.
	 */
	public static ResourcePaths createLayer(String name, Painter painter, Style style)
	{
		ResourcePaths gbx = new ResourcePaths();
		try {
			gbx.setPainter(painter);
			gbx.setStyle(style);
			gbx.load(name);
		}
		catch (Exception e) {
			Debug.log(new StringBuffer().append("Resource getKBGX wrong:")
					.append(name).toString());
			e.printStackTrace();
		}
		return gbx;
	}
}
