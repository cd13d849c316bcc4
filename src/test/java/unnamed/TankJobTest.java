package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero boards the parked tank (key 1), drives it over tiles only tanks may cross, and leaves it there; broken in the field's fights, it is towed, and the tow is cut in the game menu. */
public class TankJobTest {
	@Test
	public void boardDriveLeave() {
		JobHarness.newGame(JobHarness.toTitleMenu(false));
		Player tank = MapScene.tanks[0];
		EnemyData hero = MapScene.soldiers[0];
		assertEquals(5, tank.getTileX());
		assertEquals(7, tank.getTileY());
		assertTrue(JobHarness.step(JobHarness.DOWN));
		assertTrue(JobHarness.step(JobHarness.DOWN));
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		// on the tank's tile: board
		JobHarness.press('1');
		JobHarness.waitUntil("the hero drives the tank", 1000, () -> MapScene.player == tank);
		assertEquals(0, hero.getOrder());
		assertEquals(0, tank.getTargetIndex());

		// column 12 lets tanks only
		for (int x = 6; x <= 13; x++) {
			assertTrue(JobHarness.step(JobHarness.RIGHT));
		}
		assertEquals(13, tank.getTileX());
		// leave the tank beyond the strip
		JobHarness.press('1');
		JobHarness.waitUntil("the hero is on foot", 1000, () -> MapScene.player == hero);
		assertEquals(-1, hero.getOrder());
		assertEquals(-1, tank.getTargetIndex());
		assertEquals(13, hero.getTileX());
		assertEquals(13, tank.getTileX());
		// on foot the strip stops him
		JobHarness.holdUntil(JobHarness.LEFT, () -> JobHarness.top() instanceof MessageBox);
		assertEquals(13, hero.getTileX());
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("the message closes", 3000, () -> JobHarness.top() instanceof MapScene);

		// back in, over the strip again and down the road to the field, where the monsters wear its
		// armour down fight by fight until it breaks: the hero is then on foot beside it
		JobHarness.press('1');
		JobHarness.waitUntil("the hero drives the tank", 1000, () -> MapScene.player == tank);
		FightSteps.walk(JobHarness.LEFT, 6);
		FightSteps.walk(JobHarness.DOWN, 3);
		JobHarness.waitUntil("the field takes the d-pad", 10000, () -> "field".equals(MapScene.mapView.name)
			&& JobHarness.top() instanceof MapScene && MapScene.controlMode == 1);
		for (int fights = 0; !tank.dead2; fights++) {
			assertTrue("the tank is still whole after " + fights + " fights", fights < 8);
			BattleCanvas battle = FightSteps.walkUntilBattle(60);
			FightSteps.waitLoaded(battle);
			// a fight on foot drags on: once the tank is broken, the party runs away
			FightSteps.fight(battle, () -> tank.dead2);
			if (battle.mode < 6) {
				FightSteps.escape(battle);
			}
			FightSteps.leave(battle);
			JobHarness.waitUntil("the field takes the d-pad", 5000, () -> MapScene.controlMode == 1);
		}
		assertSame(hero, MapScene.player);
		int x = tank.getTileX();
		assertEquals(x, hero.getTileX());
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		assertTrue(JobHarness.step(JobHarness.LEFT));
		// back on its tile: 牵引,不牵引
		ChoiceMenu ask = JobHarness.waitForTop(ChoiceMenu.class, 2000);
		assertArrayEquals(new String[] { "牵引", "不牵引" }, (String[]) JobHarness.field(ask, "items"));
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("the tank is in tow", 2000, () -> tank.inTeam && JobHarness.top() instanceof MapScene);
		assertSame(hero, MapScene.player);
		assertEquals(-1, tank.getTargetIndex());
		assertEquals(3, MapScene.teamOrder.length);
		assertEquals(0, MapScene.teamOrder[2][0]);
		// it rolls after the party, a step behind the second hunter
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		assertTrue(JobHarness.step(JobHarness.DOWN));
		JobHarness.waitUntil("the towed tank follows", 3000, () -> tank.getTileX() == x + 1 && tank.getTileY() == 3);

		// the game menu's 乘降 page offers 断开牵引, which leaves the tank where it stands
		JobHarness.press(JobHarness.LEFT_SOFT);
		GameScreen menu = JobHarness.waitForTop(GameScreen.class, 1000);
		JobHarness.waitUntil("the tab bar has slid in", 2000, () -> GameScreen.menuSprite.getAction() == 1);
		JobHarness.press(JobHarness.FIRE);
		assertEquals(1, GameScreen.screenState);
		assertEquals("断开牵引", ((String[]) JobHarness.field(menu, "boardingNames"))[1]);
		JobHarness.press(JobHarness.DOWN);
		JobHarness.press(JobHarness.FIRE);
		assertFalse(tank.inTeam);
		assertEquals(2, MapScene.teamOrder.length);
		for (int i = 0; i < 3 && !(JobHarness.top() instanceof MapScene); i++) {
			JobHarness.press(JobHarness.RIGHT_SOFT);
			JobHarness.frames(10);
		}
		JobHarness.waitUntil("the map is on top again", 2000, () -> JobHarness.top() instanceof MapScene);
		assertTrue(JobHarness.step(JobHarness.DOWN));
		JobHarness.frames(10);
		assertEquals(x + 1, tank.getTileX());
		assertEquals(3, tank.getTileY());
	}
}
