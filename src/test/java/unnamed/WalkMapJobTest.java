package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import basic.BeginMidlet;

/** The d-pad walks the lead with its walking animation, the party follows, the camera follows, walls and tank-only tiles block. */
public class WalkMapJobTest {
	@Test
	public void walkFollowAndBlock() {
		JobHarness.newGame(JobHarness.toTitleMenu(false));
		MapScene map = BeginMidlet.mapScene;
		Sprite lead = MapScene.player;
		Sprite follower = MapScene.soldiers[1];
		// the map-name banner
		JobHarness.waitUntil("the banner shows", 3000, () -> map.mapNameTimer > 0);
		assertEquals("小镇", map.mapNameText);
		assertEquals(0, MapScene.mapView.getViewX());

		// a step left shows the walking-left action while the lead moves
		JobHarness.canvas().keyPressed(JobHarness.LEFT);
		JobHarness.waitUntil("the lead walks", 1000, () -> MapScene.controlMode == 2);
		assertEquals(5, lead.getSprite().getAction());
		JobHarness.canvas().keyReleased(JobHarness.LEFT);
		JobHarness.waitUntil("the step ends", 2000, () -> MapScene.controlMode == 1);
		assertEquals(3, lead.getTileX());
		assertTrue(JobHarness.step(JobHarness.LEFT));
		assertTrue(JobHarness.step(JobHarness.LEFT));
		assertEquals(1, lead.getTileX());
		// the wall at column 0 stops it; the second hunter walks the lead's way and joins it where it stands
		assertFalse(JobHarness.step(JobHarness.LEFT));
		assertEquals(1, lead.getTileX());
		assertEquals(5, lead.getTileY());
		JobHarness.waitUntil("the second hunter has caught up", 2000,
			() -> follower.getTileX() == 1 && follower.getTileY() == 5 && follower.getX() == lead.getX());

		// east along row 7: the camera follows to the map's right edge (16 tiles of 24 px on a 320 px screen)
		assertTrue(JobHarness.step(JobHarness.DOWN));
		assertTrue(JobHarness.step(JobHarness.DOWN));
		for (int x = 2; x <= 11; x++) {
			assertTrue(JobHarness.step(JobHarness.RIGHT));
		}
		assertEquals(11, lead.getTileX());
		JobHarness.waitUntil("the camera reaches the edge", 3000, () -> MapScene.mapView.getViewX() == 16 * 24 - 320);
		// column 12 is for tanks only: on foot the lead stops and is told so
		JobHarness.holdUntil(JobHarness.RIGHT, () -> JobHarness.top() instanceof MessageBox);
		assertTrue(JobHarness.top() instanceof MessageBox);
		assertEquals(11, lead.getTileX());
		String[] lines = (String[]) JobHarness.field(MessageBox.class, "lines");
		assertTrue(String.join("", lines).startsWith("请第一主角乘坐坦克"));
	}
}
