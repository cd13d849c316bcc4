package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * The shop counter in the town opens the SMS purchase page with its price; confirming sends an
 * SMS, which the host cannot send, so the game reports the failure and grants nothing.
 */
public class SmsPurchaseJobTest {
	@Test
	public void purchaseFailsAndGrantsNothing() {
		MenuScreen menu = JobHarness.toTitleMenu(false);
		JobHarness.newGame(menu);
		// from (4, 5) round the chest and the elder to the counter at (10, 1)
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		for (int i = 0; i < 4; i++) {
			assertTrue(JobHarness.step(JobHarness.UP));
		}
		for (int i = 0; i < 5; i++) {
			assertTrue(JobHarness.step(JobHarness.RIGHT));
		}
		SmsNoteMenu note = JobHarness.waitForTop(SmsNoteMenu.class, 3000);
		assertSame(BeginMidlet.noteScene, note);
		assertEquals("the offer's page", 1, note.state);
		assertTrue((String) JobHarness.field(note, "noteText"), ((String) JobHarness.field(note, "noteText")).contains("资费：2元"));
		int money = Fighter.nextId;
		byte[] settings = (byte[]) SmsNoteMenu.settings.clone();

		// 购买: one SMS goes out and fails
		JobHarness.press(JobHarness.LEFT_SOFT);
		JobHarness.waitUntil("the failure is shown", 3000,
			() -> note.state == 2 && String.valueOf(JobHarness.field(note, "cueText")).contains("失败"));
		assertEquals(3, note.getSendState());
		JobHarness.waitUntil("the page shows again", 5000, () -> note.state == 1);
		// back to the map: the counter says nothing was bought
		JobHarness.press(JobHarness.RIGHT_SOFT);
		JobHarness.waitForTop(MessageBox.class, 3000);
		String said = String.join("", (String[]) JobHarness.field(MessageBox.class, "lines"));
		assertTrue(said, said.contains("没有买成"));
		assertEquals(money, Fighter.nextId);
		assertEquals(0, SmsNoteMenu.buyTkResult);
		assertArrayEquals(settings, SmsNoteMenu.settings);

		// a list of seven offers opens and takes the d-pad
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("the map has the d-pad again", 2000, () -> MapScene.controlMode == 1);
		note.initResources();
		AssetLoader.loadScript("/smstest/note.s", note).run("seven");
		assertSame(note, JobHarness.top());
		JobHarness.frames(10);
		JobHarness.press(JobHarness.DOWN);
		assertEquals(1, JobHarness.intField(note, "selectedIndex"));
		// a page with rows to choose from shows them, its text below
		AssetLoader.loadScript("/smstest/note.s", note).run("rows");
		assertEquals(3, note.state);
		assertArrayEquals(new String[] { "资费：2元。" }, RichText.lines);
	}
}
