/*
 * One layer of the GameCanvas screen stack. GameCanvas paints every visible screen, calls update
 * on the top screen only (while needsUpdate is set and stage is 1) and tick on every screen whose
 * needsTick is set. A screen reports its result to its listener with its eventId.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	/**
	 * 1 runs the screens; 3 while a save loads (progress bar and BeginMidlet.advanceStage).
	 */
	public static int stage = 1;
	public static String[] cueLines;
	public boolean visible = true;
	public boolean needsUpdate = true;
	public boolean needsTick = true;
	public ScreenManager listener;
	public int eventId;
	public int anchor;
	public int screenType;
	/**
	 * 0 while loading, 1 when ready.
	 */
	public int loadState;

	public void setListener(ScreenManager listener) {
		this.listener = listener;
	}

	public void setEventId(int id) {
		this.eventId = id;
	}

	public abstract void paint(Graphics g);

	public void update() {
	}

	public void tick() {
	}

	public void onEnter() {
	}

	public void onLeave() {
	}

	public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int fill) {
		g.setColor(0x5FA82B);
		g.fillRect(x, y, fill, h);
	}
}
