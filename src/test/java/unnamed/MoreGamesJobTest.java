package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import basic.BeginMidlet;

/** More games: the page asks to confirm, then the game asks the platform to open the link and ends. */
public class MoreGamesJobTest {
	@Test
	public void moreGamesAsksThePlatformToOpenTheLink() {
		MenuScreen menu = JobHarness.toTitleMenu(false);
		BeginMidlet midlet = BeginMidlet.getInstance();
		while (JobHarness.intField(menu, "selectIndex") != MenuScreen.moreIndex) {
			JobHarness.press(JobHarness.RIGHT);
		}
		JobHarness.press(JobHarness.FIRE);
		assertEquals("the more-games page", 4, JobHarness.intField(menu, "state"));
		JobHarness.press(JobHarness.LEFT_SOFT);
		JobHarness.waitUntil("the MIDlet has ended", 3000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertEquals("http://localhost/more-games", JobHarness.platformRequest);
	}
}
