package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On the map the left soft key opens the in-game menu; 状态 shows the hero's status; 道具 does not
 * spend a 回复药 on a dead hunter; back closes it all.
 */
public class InGameMenuJobTest {
	@Test
	public void statusItemsAndClose() {
		MapScene map = JobHarness.newGame(JobHarness.toTitleMenu(false));
		// the chest at (7, 5) gives a 回复药
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		JobHarness.bump(JobHarness.RIGHT);
		JobHarness.waitUntil("the popup has closed", 8000, () -> JobHarness.top() == map && MapScene.controlMode == 1);
		assertEquals(1, Fighter.buffStacks[0]);
		JobHarness.press(JobHarness.LEFT_SOFT);
		GameScreen menu = JobHarness.waitForTop(GameScreen.class, 1000);
		assertEquals(0, GameScreen.screenState);
		assertFalse("the map waits while the menu is open", map.needsUpdate);
		JobHarness.waitUntil("the tab bar has slid in", 2000, () -> GameScreen.menuSprite.getAction() == 1);

		// 乘降 is first; one step right is 状态, and OK asks whose status
		JobHarness.press(JobHarness.RIGHT);
		assertEquals(2, GameScreen.menuSprite.getAction());
		JobHarness.press(JobHarness.FIRE);
		assertEquals(10, GameScreen.screenState);
		JobHarness.press(JobHarness.FIRE);
		assertEquals(2, GameScreen.screenState);
		assertSame(MapScene.soldiers[0], JobHarness.field(menu, "currentUnit"));

		// back to the member list, to the tab bar
		JobHarness.press(JobHarness.RIGHT_SOFT);
		assertEquals(10, GameScreen.screenState);
		JobHarness.press(JobHarness.RIGHT_SOFT);
		assertEquals(0, GameScreen.screenState);

		// 道具, two to the right: the 回复药 on the dead second hunter is refused and kept
		MapScene.soldiers[1].applyDamage(-9999);
		JobHarness.press(JobHarness.RIGHT);
		JobHarness.press(JobHarness.RIGHT);
		JobHarness.press(JobHarness.FIRE);
		assertEquals(4, GameScreen.screenState);
		JobHarness.press(JobHarness.FIRE);
		JobHarness.press(JobHarness.FIRE);
		JobHarness.press(JobHarness.DOWN);
		JobHarness.press(JobHarness.FIRE);
		assertEquals("死亡角色无法使用道具  ", JobHarness.field(menu, "messageText"));
		assertEquals(1, Fighter.buffStacks[0]);
		JobHarness.waitUntil("the message goes", 3000, () -> !((Boolean) JobHarness.field(menu, "messageVisible")));
		JobHarness.press(JobHarness.RIGHT_SOFT);
		assertEquals(0, GameScreen.screenState);

		// the bar slides out and the map takes the keys again
		JobHarness.press(JobHarness.RIGHT_SOFT);
		JobHarness.waitUntil("the map is on top again", 2000, () -> JobHarness.top() == map);
		assertTrue(map.needsUpdate);
		assertTrue(map.visible);
		assertTrue(JobHarness.step(JobHarness.LEFT));
	}
}
