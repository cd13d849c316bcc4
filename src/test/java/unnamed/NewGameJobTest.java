package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import basic.BeginMidlet;

/** New game through the name prompt; its default name 杰克 is accepted and the hero on the first map carries it. */
public class NewGameJobTest {
	@Test
	public void namePromptThenFirstMap() {
		MenuScreen menu = JobHarness.toTitleMenu(false);
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("是否使用默认名字 is asked", 1000, () -> JobHarness.intField(menu, "state") == 1);
		// the other answer: type a name
		JobHarness.press(JobHarness.DOWN);
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("the name prompt shows", 2000,
			() -> Display.getDisplay(BeginMidlet.instance).getCurrent() == BeginMidlet.nameDialog);
		NameDialog prompt = BeginMidlet.nameDialog;
		assertEquals("杰克", prompt.nameField.getString());
		// the player takes the command 确定名称, as the host hands it over
		prompt.commandAction(prompt.confirmCommand, prompt);

		JobHarness.waitUntil("the first map takes the d-pad", 10000, () -> JobHarness.top() instanceof MapScene
			&& MapScene.player != null && MapScene.controlMode == 1);
		assertSame(BeginMidlet.gameCanvas, Display.getDisplay(BeginMidlet.instance).getCurrent());
		assertEquals("town", MapScene.mapView.name);
		assertEquals("小镇", BeginMidlet.mapScene.mapNameText);
		// the hero leads, carries the name, stands where /begin.s put him and is drawn
		assertSame(MapScene.soldiers[0], MapScene.player);
		assertEquals("杰克", MapScene.soldiers[0].title);
		assertEquals(4, MapScene.player.getTileX());
		assertEquals(5, MapScene.player.getTileY());
		assertTrue(MapScene.player.visible);
		assertNotNull(MapScene.player.getSprite());
		// the second hunter and the tank are there too
		assertEquals(2, MapScene.soldiers.length);
		assertEquals(1, MapScene.tanks.length);
		assertEquals("town", MapScene.tanks[0].tag);
	}
}
