package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The chest opens with its animation and gives a potion with a 获得 popup, and is empty the second time; the rock opens by its script. */
public class ChestRockJobTest {
	static Box box(int id) {
		Vector boxes = (Vector) JobHarness.field(MapScene.class, "boxes");
		for (int i = 0; i < boxes.size(); i++) {
			if (((Box) boxes.elementAt(i)).getId() == id) {
				return (Box) boxes.elementAt(i);
			}
		}
		return null;
	}

	@Test
	public void openChestTwiceAndRock() {
		JobHarness.newGame(JobHarness.toTitleMenu(false));
		Box chest = box(1);
		assertEquals("closed", 0, chest.getSprite().getAction());
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		// the chest stands at (7, 5)
		JobHarness.bump(JobHarness.RIGHT);
		JobHarness.waitUntil("the popup shows", 2000, () -> JobHarness.top() instanceof MessageBox);
		assertTrue(MessageBox.showMoneyEffect);
		assertEquals("获得：回复药X1", String.join("", (String[]) JobHarness.field(MessageBox.class, "lines")));
		assertEquals("the open animation", 1, chest.getSprite().getAction());
		assertTrue(WorldState.isBoxOpen(1));
		assertEquals("回复药", Fighter.buffs[0].name);
		assertEquals(1, Fighter.buffStacks[0]);
		JobHarness.waitUntil("the popup closes by itself", 8000, () -> JobHarness.top() instanceof MapScene);
		JobHarness.waitUntil("the map has the d-pad again", 2000, () -> MapScene.controlMode == 1);

		// a second visit finds it empty: no script, no popup, nothing more in the bag
		JobHarness.bump(JobHarness.RIGHT);
		assertEquals(1, MapScene.controlMode);
		assertTrue(JobHarness.top() instanceof MapScene);
		assertEquals(1, Fighter.buffStacks[0]);
		assertEquals(6, MapScene.player.getTileX());

		// the rock at (4, 8): walking into it runs its script, which breaks it open and clears the way
		assertTrue(JobHarness.step(JobHarness.LEFT));
		assertTrue(JobHarness.step(JobHarness.LEFT));
		assertTrue(JobHarness.step(JobHarness.DOWN));
		assertTrue(JobHarness.step(JobHarness.DOWN));
		Box rock = box(2);
		assertEquals(0, rock.getSprite().getAction());
		JobHarness.bump(JobHarness.DOWN);
		assertEquals("the rock breaks", 1, rock.getSprite().getAction());
		JobHarness.waitUntil("the rock is gone", 3000, () -> box(2) == null && MapScene.controlMode == 1);
		assertTrue(WorldState.isBoxOpen(2));
		assertTrue(JobHarness.step(JobHarness.DOWN));
		assertEquals(8, MapScene.player.getTileY());
	}
}
