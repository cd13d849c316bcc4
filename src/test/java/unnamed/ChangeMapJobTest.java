package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import basic.BeginMidlet;

/** Event tiles run scripts that load the other map behind a black screen and place the party; back in the town its chest is still open. */
public class ChangeMapJobTest {
	static void arrive(String map, int x, int y) {
		JobHarness.waitUntil("the screen goes black", 2000, () -> JobHarness.top() instanceof BlackScreen);
		JobHarness.waitUntil(map + " shows and takes the d-pad", 8000, () -> JobHarness.top() instanceof MapScene
			&& BeginMidlet.mapScene.visible && MapScene.controlMode == 1 && map.equals(MapScene.mapView.name)
			// the map's own script hands over the keys; the road's script ends by raising the banner again
			&& BeginMidlet.mapScene.mapNameTimer > 0);
		assertEquals(x, MapScene.player.getTileX());
		assertEquals(y, MapScene.player.getTileY());
		assertEquals(map, MapScene.soldiers[1].tag);
	}

	@Test
	public void toTheFieldAndBack() {
		JobHarness.newGame(JobHarness.toTitleMenu(false));
		// open the chest first, to find it open again later
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		JobHarness.bump(JobHarness.RIGHT);
		JobHarness.waitUntil("the chest is open and the map has the d-pad", 8000,
			() -> WorldState.isBoxOpen(1) && JobHarness.top() instanceof MapScene && MapScene.controlMode == 1);
		for (int y = 6; y <= 10; y++) {
			assertTrue(JobHarness.step(JobHarness.DOWN));
		}
		// the road south at (7, 10)
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		arrive("field", 5, 3);
		JobHarness.waitUntil("the banner shows", 3000, () -> BeginMidlet.mapScene.mapNameTimer > 0);
		assertEquals("荒野", BeginMidlet.mapScene.mapNameText);
		assertEquals("the tank stays parked in the town", "town", MapScene.tanks[0].tag);
		assertNull(ChestRockJobTest.box(1));

		// the road north at (5, 1)
		assertTrue(JobHarness.step(JobHarness.UP));
		assertTrue(JobHarness.step(JobHarness.UP));
		arrive("town", 7, 9);
		assertEquals("the chest is still open", 1, ChestRockJobTest.box(1).getSprite().getAction());
	}
}
