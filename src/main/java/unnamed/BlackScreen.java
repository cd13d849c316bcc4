/*
 * The transition screen of the script API toEffect: it draws sourceMap under a black layer that
 * darkens a little on every frame and, once fully black, reports the mode to its listener as val
 * and stays black until it is removed. With blackOut set it draws plain black from the start. The
 * state is static, so reset (also the API clearBgBuff) ends a running effect and drops sourceMap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BlackScreen extends BaseScreen {
	/**
	 * Non-null while an effect runs.
	 */
	public static BlackScreen active;
	public static MapScene sourceMap;
	public static boolean blackOut;
	/**
	 * Darkness from 0 (none) to 0x10000 (black).
	 */
	private static int level;
	private int mode;
	private int step;

	/**
	 * step is the darkness added per frame, in units of 1/0x10000; first is not used (the only
	 * caller passes the mode again).
	 */
	public void setup(int mode, int first, int step) {
		this.mode = mode;
		this.step = step;
		BlackScreen.level = 0;
		BlackScreen.active = this;
	}

	public static void reset() {
		BlackScreen.active = null;
		BlackScreen.sourceMap = null;
		BlackScreen.level = 0;
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (BlackScreen.blackOut || BlackScreen.sourceMap == null || BlackScreen.level >= 0x10000) {
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		}
		BlackScreen.sourceMap.paint(g);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawImage(GameScreen.createTranslucentImage(GameCanvas.screenWidth, GameCanvas.screenHeight, 0,
				BlackScreen.level * 255 >> 16), 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void tick() {
		if (BlackScreen.active != this) {
			return;
		}
		BlackScreen.level += step;
		if (BlackScreen.level >= 0x10000 || BlackScreen.blackOut) {
			BlackScreen.level = 0x10000;
			BlackScreen.active = null;
			listener.handleEvent(eventId, mode, 0, null);
		}
	}
}
