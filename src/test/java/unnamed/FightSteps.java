package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** The player's ways that the battle tests share: to the field, walking it, fighting. */
final class FightSteps {
	private FightSteps() {
	}

	/** A new game, then the town's road south (east 2, south 5, east 1) to the field. */
	static MapScene toField() {
		MapScene map = JobHarness.newGame(JobHarness.toTitleMenu(false));
		walk(JobHarness.RIGHT, 2);
		walk(JobHarness.DOWN, 5);
		walk(JobHarness.RIGHT, 1);
		return onField(map);
	}

	/**
	 * A new game; the hero takes the 回复药 from the chest at (7, 5), boards the tank parked at (5, 7)
	 * (key 1) and drives it to the field.
	 */
	static MapScene toFieldByTank() {
		MapScene map = JobHarness.newGame(JobHarness.toTitleMenu(false));
		walk(JobHarness.RIGHT, 2);
		JobHarness.bump(JobHarness.RIGHT);
		JobHarness.waitUntil("the chest's popup has closed", 10000, () -> JobHarness.top() == map && MapScene.controlMode == 1
			&& WorldState.isBoxOpen(1));
		walk(JobHarness.DOWN, 2);
		walk(JobHarness.LEFT, 1);
		JobHarness.press('1');
		JobHarness.waitUntil("the hero drives the tank", 1000, () -> MapScene.player == MapScene.tanks[0]);
		walk(JobHarness.RIGHT, 1);
		walk(JobHarness.DOWN, 3);
		walk(JobHarness.RIGHT, 1);
		return onField(map);
	}

	private static MapScene onField(MapScene map) {
		JobHarness.waitUntil("the field takes the d-pad", 10000, () -> JobHarness.top() == map
			&& "field".equals(MapScene.mapView.name) && MapScene.controlMode == 1 && map.visible);
		return map;
	}

	static void walk(int keyCode, int steps) {
		for (int i = 0; i < steps; i++) {
			assertTrue("a step " + keyCode, JobHarness.step(keyCode));
		}
	}

	/**
	 * Walks east and west along the field's row 3 until a battle starts; returns it, or null after
	 * the given number of steps.
	 */
	static BattleCanvas walkUntilBattle(int maxSteps) {
		int key = JobHarness.LEFT;
		for (int i = 0; i < maxSteps; i++) {
			if (MapScene.player.getTileX() <= 2) {
				key = JobHarness.RIGHT;
			} else if (MapScene.player.getTileX() >= 8) {
				key = JobHarness.LEFT;
			}
			boolean moved = JobHarness.step(key);
			if (JobHarness.top() instanceof BattleCanvas) {
				return (BattleCanvas) JobHarness.top();
			}
			if (JobHarness.top() instanceof ChoiceMenu) {
				// over the broken tank: 牵引,不牵引 - 不牵引
				JobHarness.press(JobHarness.DOWN);
				JobHarness.press(JobHarness.FIRE);
			}
			if (!moved) {
				// something stands in the way (the parked tank): turn round
				key = key == JobHarness.LEFT ? JobHarness.RIGHT : JobHarness.LEFT;
			}
		}
		return null;
	}

	/** Waits until the battle has loaded and shows its first turns. */
	static void waitLoaded(BattleCanvas battle) {
		JobHarness.waitUntil("the battle has loaded", 5000, () -> battle.loadState == 1);
	}

	/**
	 * Fights as a player who always shoots: OK on the weapon and OK on the target whenever a hunter
	 * waits for a command, until the battle ends (mode 6 won, 7 lost, 8 the revive offer, 9 escaped).
	 */
	static void fight(BattleCanvas battle) {
		fight(battle, () -> false);
	}

	/** Fights as above until the battle ends or until holds. */
	static void fight(BattleCanvas battle, BooleanSupplier until) {
		JobHarness.waitUntil("the battle ends", 90000, () -> {
			if (battle.mode >= 6 || until.getAsBoolean()) {
				return true;
			}
			int sub = JobHarness.intField(battle, "subState");
			if (battle.mode == 3 && (sub == 0 || sub == 3) && BattleCanvas.messageTimer == 0) {
				JobHarness.press(JobHarness.FIRE);
			}
			return battle.mode >= 6;
		});
	}

	/** Picks 逃跑 (the fourth hunter command) whenever a hunter waits for a command, until the battle ends. */
	static void escape(BattleCanvas battle) {
		JobHarness.waitUntil("the party has escaped", 90000, () -> {
			if (battle.mode == 3 && JobHarness.intField(battle, "subState") == 0 && BattleCanvas.messageTimer == 0) {
				for (int i = 0; i < 8 && JobHarness.intField(battle, "subChoice") < 3; i++) {
					JobHarness.press(JobHarness.RIGHT);
					JobHarness.frames(2);
				}
				assertEquals(3, JobHarness.intField(battle, "subChoice"));
				JobHarness.frames(2);
				JobHarness.press(JobHarness.FIRE);
			}
			return battle.mode >= 6;
		});
	}

	/** Holds OK until the battle screen has gone, and lets go at once (so that OK does not reach what comes next). */
	static void leave(BattleCanvas battle) {
		JobHarness.waitUntil("the end of the battle waits for a key", 5000, () -> battle.mode != 6
			|| battle.moneyEffect.getFrame() >= battle.moneyEffect.getFrameCount() - 1);
		JobHarness.holdUntil(JobHarness.FIRE, () -> JobHarness.top() != battle);
	}
}
