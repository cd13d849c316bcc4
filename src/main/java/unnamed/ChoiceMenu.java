/*
 * A popup list of strings, one item a row, on the cue frame. Up and down move the focus; OK reports
 * the focused index to the listener as selectIndex, and back does the same with -1 when the menu is
 * cancelable. BeginMidlet.showChoice uses it for script choices (mode 0) and for the "continue"
 * prompt after an interruption (mode 1), which GameCanvas updates and paints on its own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ChoiceMenu extends BaseScreen {
	public boolean cancelable;
	public int x;
	public int y;
	public int width;
	public int itemHeight;
	public int mode;
	private String[] items;
	private int focus;

	public void setSize(int w, int itemH) {
		this.width = w;
		this.itemHeight = itemH;
	}

	public void setPosition(int px, int py) {
		this.x = px;
		this.y = py;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setItems(String[] items) {
		this.items = items;
		this.focus = 0;
	}

	public void paint(Graphics g) {
		if (GameScreen.dialogFrameImage == null) {
			GameScreen.dialogFrameImage = AssetLoader.loadImage(GameScreen.dialogFrameImage, "/ui/cueFrame.png");
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameScreen.drawFramedPanel(g, GameScreen.dialogFrameImage, x, y, width, itemHeight * items.length, true,
				GameScreen.colorDialogTint);
		for (int i = 0; i < items.length; i++) {
			if (i == focus) {
				g.setColor(GameScreen.colorHighlight);
				g.fillRect(x + 4, y + i * itemHeight + 1, width - 8, itemHeight - 2);
				g.setColor(0xFFE400);
			} else {
				g.setColor(0xFFFFFF);
			}
			g.drawString(items[i], x + (width >> 1), y + i * itemHeight + (itemHeight - GameCanvas.fontHeight >> 1),
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void update() {
		if (KeyInput.isPressed(8200)) {
			focus = focus > 0 ? focus - 1 : items.length - 1;
		} else if (KeyInput.isPressed(16896)) {
			focus = focus < items.length - 1 ? focus + 1 : 0;
		} else if (KeyInput.isPressed(393280)) {
			listener.handleEvent(eventId, 0, focus, null);
		} else if (cancelable && KeyInput.isPressed(524288)) {
			listener.handleEvent(eventId, 0, -1, null);
		} else {
			KeyInput.clearKeys();
		}
	}
}
