/*
 * Checks AnimatedSprite playback against a packed test sprite. Each test loads a fresh sprite,
 * steps it with nextFrame or Decoration.update, and compares the frame index, height, finish flag
 * and reference points with the values packed in the data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Playing rules of AnimatedSprite, on /gfxwalker.sprite made by tools/PackData.java from src/test/data.
 */
public class AnimatedSpriteTest {
	private AnimatedSprite load() throws Exception {
		AnimatedSprite sprite = new AnimatedSprite(0, 0);
		sprite.load("/gfxwalker.sprite", null);
		return sprite;
	}

	@Test
	public void anActionPlaysItsFramesInOrder() throws Exception {
		AnimatedSprite sprite = load();
		// Frames 0, 1 and 2 of action 0 are 16, 12 and 8 pixels high, so each height shows which
		// frame is showing.
		assertEquals(16, sprite.getHeight());
		sprite.nextFrame();
		assertEquals(1, sprite.getFrame());
		assertEquals(12, sprite.getHeight());
		sprite.nextFrame();
		assertEquals(2, sprite.getFrame());
		assertEquals(8, sprite.getHeight());
	}

	@Test
	public void aPlayOnceActionHoldsItsLastFrame() throws Exception {
		AnimatedSprite sprite = load();
		// Five steps run past the last frame of action 0. The frame stays at index 2 instead of
		// wrapping, and the sprite reports finished.
		for (int i = 0; i < 5; i++) {
			sprite.nextFrame();
		}
		assertEquals(2, sprite.getFrame());
		assertTrue(sprite.isFinished());
	}

	@Test
	public void aLoopingActionStartsAgain() throws Exception {
		AnimatedSprite sprite = load();
		// Action 1 is back at frame 0 after two steps, and that frame is 8 pixels high.
		sprite.setAction(1);
		sprite.nextFrame();
		sprite.nextFrame();
		assertEquals(0, sprite.getFrame());
		assertEquals(8, sprite.getHeight());
	}

	@Test
	public void aDecorationWithNoLimitShowsFrameZeroOnEachLoop() throws Exception {
		Decoration decoration = new Decoration();
		decoration.sprite = load();
		for (int i = 0; i < 3; i++) {
			decoration.update();
		}
		assertEquals(0, decoration.sprite.getFrame());
	}

	@Test
	public void selectingThePlayingActionChangesNothing() throws Exception {
		AnimatedSprite sprite = load();
		sprite.nextFrame();
		// Choosing the action that is already playing keeps frame 1 rather than restarting at
		// frame 0.
		sprite.setAction(0);
		assertEquals(1, sprite.getFrame());
	}

	@Test
	public void referencePointsFollowTheFrame() throws Exception {
		AnimatedSprite sprite = load();
		// Changing only the second argument from 0 to 1 changes the point.
		assertEquals(5, sprite.getPointX(0, 0, 0));
		assertEquals(7, sprite.getPointX(0, 0, 1));
		assertEquals(-12, sprite.getPointY(0, 1, 1));
		assertEquals(9, sprite.getPointX(0, 1, 0));
	}
}
