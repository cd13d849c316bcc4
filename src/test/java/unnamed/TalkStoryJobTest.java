package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import basic.BeginMidlet;

/** Walking into the elder runs his script: message box with portrait and coloured text, a choice that branches, a story flag that changes the next talk, a mission. */
public class TalkStoryJobTest {
	static String shownText() {
		JobHarness.waitUntil("a message shows", 2000, () -> JobHarness.top() instanceof MessageBox);
		return String.join("", (String[]) JobHarness.field(MessageBox.class, "lines"));
	}

	static ChoiceMenu choice() {
		return JobHarness.waitForTop(ChoiceMenu.class, 2000);
	}

	@Test
	public void talkChooseAndTalkAgain() {
		JobHarness.newGame(JobHarness.toTitleMenu(false));
		assertTrue(JobHarness.step(JobHarness.UP));
		assertTrue(JobHarness.step(JobHarness.UP));
		// the elder stands at (4, 2), in front of the lead: the key held on after the bump keeps his first page

		JobHarness.hold(JobHarness.UP, 6);
		assertEquals("杰克,你来得正好。南边的荒野最近不太平。", shownText());
		MessageBox box = (MessageBox) JobHarness.top();
		assertTrue(box.hasColorTag);
		assertEquals(0xFF0000, box.tagColors[0]);
		assertNotNull("the elder's portrait", MapScene.lookSprite);
		JobHarness.press(JobHarness.FIRE);
		assertArrayEquals(new String[] { "帮忙", "不帮" }, (String[]) JobHarness.field(choice(), "items"));
		// 不帮: he says so, nothing changes
		JobHarness.press(JobHarness.DOWN);
		JobHarness.press(JobHarness.FIRE);
		assertEquals("那就等你改主意吧。", shownText());
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("the map has the d-pad again", 2000, () -> MapScene.controlMode == 1);
		assertEquals(0, WorldState.getLabel(1));
		assertEquals(0, GameScreen.entryCount);

		// again, and 帮忙: the flag is set and the mission added
		JobHarness.bump(JobHarness.UP);
		assertEquals("杰克,你来得正好。南边的荒野最近不太平。", shownText());
		JobHarness.press(JobHarness.FIRE);
		choice();
		JobHarness.press(JobHarness.FIRE);
		assertEquals("多谢!去南边的路口就能到荒野。", shownText());
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("the map has the d-pad again", 2000, () -> MapScene.controlMode == 1);
		assertEquals(1, WorldState.getLabel(1));
		assertEquals(1, GameScreen.entryCount);
		assertEquals("荒野探查", GameScreen.entryNames[0]);
		assertEquals("去南边的荒野看看。", GameScreen.entryValues[0]);

		// the flag changes what he says, and he asks nothing
		JobHarness.bump(JobHarness.UP);
		assertEquals("荒野就在南边的路口,小心些。", shownText());
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("the map has the d-pad again", 2000, () -> MapScene.controlMode == 1);
		assertTrue(JobHarness.top() instanceof MapScene);
		assertNull(MapScene.lookSprite);
	}
}
