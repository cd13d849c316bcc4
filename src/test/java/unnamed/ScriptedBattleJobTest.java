package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * The bandit on the field runs at the party; his touch starts a battle (enterBattleBy, with
 * a battle script); after it his script branches on isWin.
 */
public class ScriptedBattleJobTest {
	@Test
	public void touchingTheBanditStartsHisBattleAndHisScriptBranchesOnTheResult() {
		MapScene map = FightSteps.toField();
		// the shield (as if paid, test code only) keeps random battles away on the way
		SmsNoteMenu.shield = 1;
		JobHarness.press('9');
		Vector enemies = (Vector) JobHarness.field(MapScene.class, "enemies");
		assertEquals("the bandit is on the field", 1, enemies.size());

		// south across the foot-only row, then east towards his corner until he touches the party
		FightSteps.walk(JobHarness.DOWN, 5);
		for (int i = 0; i < 12 && !(JobHarness.top() instanceof BattleCanvas); i++) {
			JobHarness.step(MapScene.player.getTileX() < 8 ? JobHarness.RIGHT : JobHarness.UP);
		}
		BattleCanvas battle = JobHarness.waitForTop(BattleCanvas.class, 3000);
		assertEquals("his monsters, not the field's", 1, BattleCanvas.stageIndex);
		assertFalse("no running away from him", BattleCanvas.canEscape);
		assertNotNull("his battle script", battle.midlet);
		FightSteps.waitLoaded(battle);
		Enemy[] monsters = (Enemy[]) JobHarness.field(battle, "enemies");
		assertEquals(2, monsters.length);
		assertEquals(1, monsters[0].typeId);
		assertEquals(3, monsters[1].typeId);

		FightSteps.fight(battle);
		assertEquals("won", 6, battle.mode);
		assertEquals("the battle script ran when the turret had lost 10 HP", 9999, BattleCanvas.offHP);
		FightSteps.leave(battle);
		assertTrue(BeginMidlet.instance.battleWon);
		// isWin was true: the won branch speaks, then takes him off the map
		JobHarness.waitUntil("the won branch speaks", 3000, () -> JobHarness.top() instanceof MessageBox);
		assertEquals("强盗被打跑了。", String.join("", (String[]) JobHarness.field(MessageBox.class, "lines")));
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("the map takes the d-pad again", 3000, () -> JobHarness.top() == map
			&& MapScene.controlMode == 1);
		assertEquals("the bandit has gone", 0, enemies.size());
		assertSame(map, JobHarness.top());
	}
}
