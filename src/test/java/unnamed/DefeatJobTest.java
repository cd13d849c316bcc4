package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A lost fight: when the whole party has fallen the battle offers the SMS revive, whose send
 * fails (unpaid); turned down, the defeat shows and /map/npcss/fuhuo.s revives the party on the map.
 */
public class DefeatJobTest {
	@Test
	public void aLostFightOffersTheSmsReviveThenTheReviveScriptRaisesTheParty() {
		MapScene map = FightSteps.toField();
		BattleCanvas battle = FightSteps.walkUntilBattle(60);
		assertNotNull("a battle on the field", battle);
		FightSteps.waitLoaded(battle);
		// as after a long walk: the hunters are down to 1 HP and the monsters are too tough to kill
		MapScene.soldiers[0].soldiers = 1;
		MapScene.soldiers[1].soldiers = 1;
		for (Enemy e : (Enemy[]) JobHarness.field(battle, "enemies")) {
			e.hp = e.maxHp = 99999;
		}
		FightSteps.fight(battle);
		assertTrue(MapScene.soldiers[0].dead3 && MapScene.soldiers[1].dead3);

		// the revive offer: one SMS, which the host does not send
		SmsNoteMenu note = JobHarness.waitForTop(SmsNoteMenu.class, 3000);
		assertEquals("the revive page", 1, note.state);
		assertTrue(((String) JobHarness.field(note, "noteText")).contains("全队复活"));
		JobHarness.press(JobHarness.LEFT_SOFT);
		JobHarness.waitUntil("the failure is shown", 3000,
			() -> note.state == 2 && String.valueOf(JobHarness.field(note, "cueText")).contains("失败"));
		assertEquals(3, note.getSendState());
		JobHarness.waitUntil("the page shows again", 5000, () -> note.state == 1);
		assertTrue("nobody revived", MapScene.soldiers[0].dead3 && MapScene.soldiers[1].dead3);
		// 放弃: the defeat
		JobHarness.press(JobHarness.RIGHT_SOFT);
		JobHarness.waitUntil("the defeat shows", 3000, () -> JobHarness.top() == battle && battle.mode == 7);
		FightSteps.leave(battle);

		// the revive script: everyone stands with full HP, back on the field with its music
		JobHarness.waitUntil("the map takes the d-pad", 5000, () -> JobHarness.top() == map && MapScene.controlMode == 1);
		for (int i = 0; i < 2; i++) {
			assertFalse("revived", MapScene.soldiers[i].dead3);
			assertEquals("healed", MapScene.soldiers[i].getMaxSoldiers(), MapScene.soldiers[i].soldiers);
		}
		assertSame(map, JobHarness.top());
		assertEquals("/music/field.mid", ResourceCleaner.currentMusic);
	}
}
