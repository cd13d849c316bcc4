package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Walking on the field (a map of /data/EnemyLayout.db) starts a battle after some steps, but
 * not while the shield is up.
 */
public class RandomBattleJobTest {
	@Test
	public void stepsOnTheFieldStartABattleUnlessTheShieldIsUp() {
		MapScene map = FightSteps.toField();
		// the shield as if its SMS had been paid (test code only); key 9 raises it
		SmsNoteMenu.shield = 1;
		JobHarness.press('9');
		assertFalse("the shield is up", MapScene.shieldEnabled);
		assertEquals("a shield round each member", MapScene.teamOrder.length, MapScene.effects.size());
		assertNull("40 steps and no battle under the shield", FightSteps.walkUntilBattle(40));

		// key 9 again lowers it; from 36 steps on a battle comes at the next step at the latest
		JobHarness.press('9');
		assertTrue(MapScene.shieldEnabled);
		BattleCanvas battle = FightSteps.walkUntilBattle(40);
		assertNotNull("a battle on the field", battle);
		assertTrue("a random battle", BattleCanvas.randomEnemyCount);
		assertEquals("its monsters come from the field's row of EnemyLayout.db", 0, BattleCanvas.stageIndex);
		assertFalse("the map is hidden", map.visible);
		assertEquals("/music/fight.mid", ResourceCleaner.currentMusic);
		FightSteps.waitLoaded(battle);
		Enemy[] enemies = (Enemy[]) JobHarness.field(battle, "enemies");
		assertTrue("one to three monsters", enemies.length >= 1 && enemies.length <= 3);
		for (Enemy e : enemies) {
			assertTrue("a field monster: " + e.typeId, e.typeId >= 1 && e.typeId <= 3);
		}
		assertEquals("the field's background", "1", BattleCanvas.stageId);
	}
}
