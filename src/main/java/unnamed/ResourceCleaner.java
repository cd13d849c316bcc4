/*
 * The sound manager: plays one looping MIDI resource at a time through MMAPI. currentMusic is the
 * track last asked for, even while music is off (AssetLoader.musicEnabled false), and savedMusic
 * keeps a track to come back to after a battle or a pause. A device that cannot play sound only
 * leaves the game silent.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class ResourceCleaner {
	public static String currentMusic;
	public static String savedMusic;
	/**
	 * The title music that the splash script names.
	 */
	public static String musicName;
	/**
	 * The row of the volume menu that was chosen, 0 being the loudest.
	 */
	public static int soundLevel;
	private static int volume = 100;
	private static Player player;

	private ResourceCleaner() {
	}

	/**
	 * Stops the music and frees memory.
	 */
	public static void clean() {
		stopMusic();
		System.gc();
	}

	/**
	 * Sets the volume in percent, for the music playing now and the music started later.
	 */
	public static void setVolume(int level) {
		volume = level;
		if (player != null) {
			try {
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(volume);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops the current music and starts path looping; with music off it only records path.
	 */
	public static void playMusic(String path) {
		stopMusic();
		currentMusic = path;
		if (!AssetLoader.musicEnabled) {
			return;
		}
		try {
			player = Manager.createPlayer(ResourceCleaner.class.getResourceAsStream(path), "audio/midi");
			player.realize();
			player.setLoopCount(-1);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			player.start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void stopMusic() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			player = null;
		}
		currentMusic = null;
	}
}
