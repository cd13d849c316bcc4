package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The monsters' damage rule, on the turret of /data/enemy.db (80 HP, armor 2): the armor comes off
 * each hit; a hit that the armor stops still deals 1-9 (10-20 from 100 up); at 0 HP it falls.
 */
public class EnemyDamageRuleTest {
	@Test
	public void armorChipDamageAndDeath() {
		Enemy.beginLoad();
		Enemy turret = new Enemy(3);
		Enemy.endLoad();
		assertEquals(80, turret.hp);

		assertTrue(turret.takeDamage(30, 90, false));
		assertEquals("30 less the armor 2", 52, turret.hp);
		assertEquals(-28, turret.damageNumber);
		assertTrue(turret.showDamage);

		turret.takeDamage(2, 90, true);
		assertTrue("the armor stops it, 1-9 still", turret.hp >= 52 - 9 && turret.hp <= 52 - 1);
		assertTrue("a critical shows as such", turret.hitFlash);

		int hp = turret.hp;
		turret.moveOffset = 200;
		turret.takeDamage(150, 90, false);
		assertTrue("150 against armor 200: 10-20", turret.hp >= hp - 20 && turret.hp <= hp - 10);
		assertFalse(turret.dead);

		turret.takeDamage(1000, 90, false);
		assertEquals(0, turret.hp);
		assertTrue(turret.dead);
		assertTrue("its fall plays once", turret.deathEffectPending);
	}
}
