/*
 * Drives the emulated game from start to exit through JobHarness, reading the menu's private
 * fields by name to check each step. The music question is answered with the right soft key, so
 * music is on and the title track is playing when the menu appears. One MenuScreen instance serves
 * the whole run: its state switches between the entry row (0), press-any-key (2), a text page (3)
 * and the exit question (5), while selectIndex walks the entries. The volume page is a separate
 * GameScreen, and closing it returns to that same menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import basic.BeginMidlet;

/** Title menu: press any key, move between the entries, open the about, help (scrolling) and volume pages, and exit. */
public class TitleMenuJobTest {
	@Test
	public void moveOpenAboutAndExit() {
		BeginMidlet midlet = JobHarness.start();
		// The key is pressed only once the splash reports state 3 with delayFrames below zero,
		// which is when the question is up.
		JobHarness.waitUntil("the music question is asked", 5000, () -> SplashScreen.logoImage3 != null
			&& JobHarness.intField(SplashScreen.class, "state") == 3 && JobHarness.intField(SplashScreen.class, "delayFrames") < 0);
		// 是: music on; the title music plays from the menu on
		JobHarness.press(JobHarness.RIGHT_SOFT);
		MenuScreen menu = JobHarness.waitForTop(MenuScreen.class, 3000);
		assertTrue(AssetLoader.musicEnabled);
		assertEquals("/music/title.mid", ResourceCleaner.currentMusic);
		// "press any key"
		assertEquals(2, JobHarness.intField(menu, "state"));
		// The menu starts in state 2; the key waits until idleCounter reaches 5.
		JobHarness.waitUntil("the cover has faded in and \"press any key\" blinks", 5000,
			() -> JobHarness.intField(menu, "idleCounter") >= 5);
		// Any key leaves state 2; here '5' lands on state 0 with new game selected.
		JobHarness.press('5');
		assertEquals(0, JobHarness.intField(menu, "state"));
		assertEquals(MenuScreen.newGameIndex, JobHarness.intField(menu, "selectIndex"));

		// Right steps new game, then read, then about, one index per press.
		JobHarness.press(JobHarness.RIGHT);
		assertEquals(MenuScreen.readMsIndex, JobHarness.intField(menu, "selectIndex"));
		JobHarness.press(JobHarness.RIGHT);
		assertEquals(MenuScreen.aboutIndex, JobHarness.intField(menu, "selectIndex"));
		JobHarness.press(JobHarness.FIRE);
		assertEquals("the about page", 3, JobHarness.intField(menu, "state"));
		assertNotNull(JobHarness.field(menu, "synopsisText"));
		JobHarness.press(JobHarness.RIGHT_SOFT);
		assertEquals(0, JobHarness.intField(menu, "state"));
		// the help page is longer than the screen: down scrolls it, up scrolls back
		JobHarness.press(JobHarness.RIGHT);
		assertEquals(MenuScreen.helpIndex, JobHarness.intField(menu, "selectIndex"));
		JobHarness.press(JobHarness.FIRE);
		assertEquals(3, JobHarness.intField(menu, "state"));
		// its "/n/n" leaves no "/n" to be drawn, but a blank line
		assertFalse(String.join("|", (String[]) JobHarness.field(RichText.class, "lines")).contains("/n"));
		assertTrue(java.util.Arrays.asList((String[]) JobHarness.field(RichText.class, "lines")).contains(""));
		assertEquals(0, JobHarness.intField(menu, "scrollOffset"));
		JobHarness.press(JobHarness.DOWN);
		assertEquals(1, JobHarness.intField(menu, "scrollOffset"));
		JobHarness.press(JobHarness.UP);
		assertEquals(0, JobHarness.intField(menu, "scrollOffset"));
		JobHarness.press(JobHarness.RIGHT_SOFT);
		JobHarness.press(JobHarness.LEFT);
		assertEquals(MenuScreen.aboutIndex, JobHarness.intField(menu, "selectIndex"));

		// left from about wraps past new game to exit, and on to volume
		for (int i = 0; i < 3; i++) {
			JobHarness.press(JobHarness.LEFT);
		}
		assertEquals(MenuScreen.exitIndex, JobHarness.intField(menu, "selectIndex"));
		JobHarness.press(JobHarness.LEFT);
		assertEquals(MenuScreen.volumeIndex, JobHarness.intField(menu, "selectIndex"));
		JobHarness.press(JobHarness.FIRE);
		GameScreen page = JobHarness.waitForTop(GameScreen.class, 2000);
		assertEquals("the volume page", 8, GameScreen.screenState);
		assertEquals(5, ((byte[]) JobHarness.field(page, "menuCodes"))[0]);
		// Two right soft presses are needed to get back to the same menu object.
		JobHarness.press(JobHarness.RIGHT_SOFT);
		JobHarness.press(JobHarness.RIGHT_SOFT);
		assertSame(menu, JobHarness.waitForTop(MenuScreen.class, 2000));
		JobHarness.press(JobHarness.LEFT);
		assertEquals(MenuScreen.exitIndex, JobHarness.intField(menu, "selectIndex"));
		JobHarness.press(JobHarness.FIRE);
		// Fire on exit only asks (state 5); the right soft key confirms, and the MIDlet counts as
		// ended once MIDletBridge no longer returns it.
		assertEquals("确定退出", 5, JobHarness.intField(menu, "state"));
		JobHarness.press(JobHarness.RIGHT_SOFT);
		JobHarness.waitUntil("the MIDlet has ended", 3000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
