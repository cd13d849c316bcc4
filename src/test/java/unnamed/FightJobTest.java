package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * A fight on the field. The tank (the hero drives it) and the second hunter get their
 * commands and shoot, the monsters act, a won fight pays the monsters' gold and goes back to the
 * field with its music; on foot, a second fight ends by running away.
 */
public class FightJobTest {
	@Test
	public void winThenEscape() {
		MapScene map = FightSteps.toFieldByTank();
		EquipData mainGun = MapScene.tanks[0].getParts()[0];
		int ammo = mainGun.currentStats()[1];
		assertEquals("/music/field.mid", ResourceCleaner.currentMusic);
		BattleCanvas battle = FightSteps.walkUntilBattle(60);
		assertNotNull("a battle on the field", battle);
		assertEquals("/music/fight.mid", ResourceCleaner.currentMusic);
		FightSteps.waitLoaded(battle);
		Enemy[] enemies = (Enemy[]) JobHarness.field(battle, "enemies");
		int moneyBefore = Fighter.nextId;

		// each unit whose turn comes gets its commands (0 tank, 1 hunter). The hunter's first turn uses
		// the 回复药 on himself (道具, OK on it, down to him, OK); otherwise OK shoots the main gun or the
		// weapon and OK picks the target.
		EnemyData hunter = MapScene.soldiers[1];
		Set<Integer> commanded = new HashSet<>();
		boolean[] enemyHit = new boolean[1];
		boolean[] enemyActed = new boolean[1];
		boolean[] hunterShown = new boolean[1];
		boolean[] itemUsed = new boolean[1];
		boolean[] healShown = new boolean[1];
		boolean[] usedUp = new boolean[1];
		JobHarness.waitUntil("the battle is won", 90000, () -> {
			enemyActed[0] |= battle.mode == 2;
			// a monster's blow shows on a unit as a number or as miss; the 回复药 as a plus
			hunterShown[0] |= battle.mode == 2 && (hunter.showDamage || MapScene.tanks[0].showDamage);
			healShown[0] |= itemUsed[0] && hunter.lastDamage == 50;
			usedUp[0] |= itemUsed[0] && Fighter.buffs[0] == null;
			for (Enemy e : enemies) {
				enemyHit[0] |= e.hp < e.maxHp;
			}
			if (BattleCanvas.messageTimer > 0) {
				return false;
			}
			int sub = JobHarness.intField(battle, "subState");
			int kind = JobHarness.intField(battle, "menuKind");
			if (battle.mode == 3 && sub == 0) {
				int unit = JobHarness.intField(battle, "currentUnit");
				assertEquals("the unit's commands", MapScene.teamOrder[unit][0], kind);
				commanded.add(kind);
				int want = kind == 1 && !itemUsed[0] ? 1 : 0;
				for (int i = 0; i < 6 && JobHarness.intField(battle, "subChoice") != want; i++) {
					JobHarness.press(JobHarness.intField(battle, "subChoice") < want ? JobHarness.RIGHT : JobHarness.LEFT);
					JobHarness.frames(2);
				}
				JobHarness.press(JobHarness.FIRE);
			} else if (battle.mode == 3 && sub == 1) {
				assertEquals("回复药", ((Consumable[]) JobHarness.field(battle, "itemList"))[0].name);
				JobHarness.press(JobHarness.FIRE);
			} else if (battle.mode == 3 && sub == 3) {
				if (!(Boolean) JobHarness.field(battle, "enemyTarget")) {
					while (MapScene.teamOrder[JobHarness.intField(battle, "targetIndex")][0] != 1) {
						JobHarness.press(JobHarness.DOWN);
					}
					itemUsed[0] = true;
				}
				JobHarness.press(JobHarness.FIRE);
			}
			return battle.mode >= 6;
		});
		assertTrue("the 回复药 is used up", usedUp[0]);
		assertTrue("it healed the hunter by 50", healShown[0]);
		assertEquals("won", 6, battle.mode);
		assertTrue("the weapon hit a monster", enemyHit[0]);
		assertTrue("the tank and the hunter got their commands", commanded.contains(0) && commanded.contains(1));
		assertTrue("the main gun used ammo", mainGun.currentStats()[1] < ammo);
		assertTrue("a monster took its turn", enemyActed[0]);
		assertTrue("its blow showed on a unit", hunterShown[0]);
		int gold = 0;
		for (Enemy e : enemies) {
			assertTrue(e.dead || e.escaped);
			if (!e.escaped) {
				gold += e.gold;
			}
		}
		assertTrue(gold > 0);
		int paid = moneyBefore + gold;
		// the game loop sets the won mode just before it pays
		JobHarness.waitUntil("the gold is paid", 1000, () -> Fighter.nextId >= paid);
		// the drops: each rat and scorpion leaves a 回复药, the turret a 修理包
		String said = String.join("|", (String[]) JobHarness.field(battle, "messageLines"));
		for (Enemy e : enemies) {
			if (!e.escaped) {
				String drop = "获得:" + (e.typeId == 3 ? "修理包" : "回复药");
				assertTrue(said, said.contains(drop));
				said = said.replaceFirst(drop, "");
			}
		}
		FightSteps.leave(battle);
		assertSame(map, JobHarness.top());
		assertEquals("field", MapScene.mapView.name);
		assertEquals("the field's music again", "/music/field.mid", ResourceCleaner.currentMusic);

		// on foot (key 1 leaves the tank), the next fight: 逃跑 (the fourth hunter command) until it works
		JobHarness.waitUntil("the field takes the d-pad", 5000, () -> MapScene.controlMode == 1);
		JobHarness.press('1');
		JobHarness.waitUntil("the hero is on foot", 1000, () -> MapScene.player == MapScene.soldiers[0]);
		BattleCanvas second = FightSteps.walkUntilBattle(60);
		assertNotNull("a second battle", second);
		FightSteps.waitLoaded(second);
		int money = Fighter.nextId;
		FightSteps.escape(second);
		assertEquals("escaped", 9, second.mode);
		FightSteps.leave(second);
		assertSame(map, JobHarness.top());
		assertEquals("no gold for running away", money, Fighter.nextId);
		assertEquals("/music/field.mid", ResourceCleaner.currentMusic);
	}
}
