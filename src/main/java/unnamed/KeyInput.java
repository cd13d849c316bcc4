/*
 * The key state that GameCanvas folds key events into. Bit i of keyState stands for keyCodes[i],
 * which holds either a raw key code or a game action: bits 1-10 are the digits 0-9, 11 and 12 are
 * '*' and '#', 13-17 are up, down, left, right and fire, 18 is the left soft key and 19 the right
 * one. Bit 0 is set by a key release and cleared by a press.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class KeyInput {
	public static int keyState;
	public static int[] keyCodes;

	private KeyInput() {
	}

	public static void init() {
		keyCodes = new int[] { 0, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, Canvas.UP, Canvas.DOWN,
				Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, -6, -7 };
		keyState = 0;
	}

	public static void clearKeys() {
		keyState = 0;
	}

	/**
	 * Tells whether a key of mask is down, and if so takes those bits away so that one press acts
	 * once.
	 */
	public static boolean isPressed(int mask) {
		if ((keyState & mask) != 0) {
			keyState &= ~mask;
			return true;
		}
		return false;
	}

	public static boolean isHeld(int mask) {
		return (keyState & mask) != 0;
	}

	public static boolean anyKeyPressed() {
		if ((keyState & ~0x1) != 0) {
			keyState &= 0x1;
			return true;
		}
		return false;
	}
}
