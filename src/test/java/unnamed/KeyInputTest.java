/*
 * Checks how key codes sent to a GameCanvas become bits that KeyInput reports, for the negative
 * arrow, select and soft-key codes and for the digit characters. The emulator and KeyInput are
 * started once, before the canvas is made. seen() counts a mask only if it is held after the press
 * and is no longer held after the release.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyInputTest {
	private static GameCanvas canvas;

	@BeforeClass
	public static void startCanvas() {
		Emulator.start();
		KeyInput.init();
		canvas = new GameCanvas();
	}

	/**
	 * Presses the key through the canvas and tells whether the screens' mask sees it.
	 */
	private static boolean seen(int keyCode, int mask) {
		KeyInput.clearKeys();
		canvas.keyPressed(keyCode);
		boolean held = KeyInput.isHeld(mask);
		canvas.keyReleased(keyCode);
		// A bit that stays set after the release also makes this false.
		return held && !KeyInput.isHeld(mask);
	}

	@Test
	public void arrowsAndSelectSetTheDirectionAndOkBits() {
		assertTrue(seen(-1, 8200));
		assertTrue(seen(-2, 16896));
		assertTrue(seen(-3, 32800));
		assertTrue(seen(-4, 65664));
		assertTrue(seen(-5, 131136));
		assertTrue(seen(-5, 393280));
	}

	@Test
	public void softKeysSetTheirOwnBits() {
		assertTrue(seen(-6, 262144));
		assertTrue(seen(-7, 524288));
		assertFalse(seen(-6, 524288));
	}

	@Test
	public void digitsSetBitsOneToTen() {
		for (int digit = 0; digit <= 9; digit++) {
			assertTrue(seen('0' + digit, 1 << (digit + 1)));
		}
		assertTrue(seen('2', 8200));
		assertTrue(seen('5', 393280));
		assertTrue(seen('8', 16896));
	}

	@Test
	public void isPressedActsOncePerPress() {
		KeyInput.clearKeys();
		canvas.keyPressed(-7);
		assertTrue(KeyInput.isPressed(524288));
		assertFalse(KeyInput.isPressed(524288));
		canvas.keyReleased(-7);
	}
}
