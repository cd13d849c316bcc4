package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the map's team and of its scripted NPCs, on the town of a new game (the hero, a second hunter, the
 * parked tank), with the game paused so that the test alone moves them; scripts from src/test/data/vmtest/map.s.
 */
public class MapRulesTest {
	@BeforeClass
	public static void newGamePaused() {
		JobHarness.newGame(JobHarness.toTitleMenu(false));
		JobHarness.pauseMidlet();
		JobHarness.frames(3);
	}

	private static void run(String proc, CallApiListener self) {
		SceneManager.create().load("/vmtest/map.s", self).run(proc);
	}

	@Test
	public void anNpcThatEndedAWaitedMoveLeavesItsScriptAloneWhenItWanders() {
		Actor2 npc = new Actor2();
		npc.setSprite(AssetLoader.loadCachedSprite("/role/npc1.sprite", "/role/npc1.png"));
		npc.setTile(9, 7);
		npc.setPosition(9 * 24 + 12, 8 * 24);
		ScriptContext script = SceneManager.create().load("/vmtest/map.s", npc);
		npc.moveTo(11, 7, true, -1, script);
		for (int i = 0; i < 40 && !script.finished; i++) {
			npc.update();
		}
		assertEquals(11, npc.getTileX());
		assertTrue(script.finished);
		// the script now waits for something else
		script.setFinished(false);
		run("wander", npc);
		for (int i = 0; i < 40 && npc.getTileX() != 12; i++) {
			npc.update();
		}
		npc.update();
		assertEquals(12, npc.getTileX());
		assertFalse(script.finished);
	}

	@Test
	public void theSecondHunterLeadingLeavesThenTheHeroLeavesTheTeam() {
		EnemyData hero = MapScene.soldiers[0];
		// the order that removeTeam 0 and addTeam 100 leave: the second hunter leads
		MapScene.teamOrder = new int[][] { { 1, 1 }, { 1, 0 } };
		MapScene.setPlayer(MapScene.soldiers[1]);
		run("leave", MapScene.instance);
		assertArrayEquals(new int[][] { { 1, 0 } }, MapScene.teamOrder);
		assertSame(hero, MapScene.soldiers[0]);
		assertSame(hero, MapScene.player);
		run("leaveTeam", MapScene.instance);
		assertNull(MapScene.teamOrder);
	}

	@Test
	public void aTowedTankIsPassedOverByTheHealAndLeavesFromAnyPlace() {
		EnemyData hero = MapScene.soldiers[0];
		Player tank = MapScene.tanks[0];
		assertEquals(-1, tank.getTargetIndex());
		MapScene.teamOrder = new int[][] { { 1, 0 }, { 0, 0 } };
		hero.soldiers = 1;
		run("heal", MapScene.instance);
		assertEquals(hero.getMaxSoldiers(), hero.soldiers);

		MapScene.teamOrder = new int[][] { { 0, 0 }, { 1, 0 } };
		tank.inTeam = true;
		MapScene.detachTeam();
		assertArrayEquals(new int[][] { { 1, 0 } }, MapScene.teamOrder);
		assertFalse(tank.inTeam);
	}
}
