package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * The signal post's script flashes the screen white, shakes it, plays an alarm, fades through
 * black and starts a countdown, whose script runs at zero and stops the alarm.
 */
public class EffectsJobTest {
	@Test
	public void flashShakeFadeMusicAndCountdown() {
		JobHarness.newGame(JobHarness.toTitleMenu(false));
		// from (4, 5) round the elder to the post at (10, 3); the last step runs its script
		assertTrue(JobHarness.step(JobHarness.RIGHT));
		assertTrue(JobHarness.step(JobHarness.UP));
		assertTrue(JobHarness.step(JobHarness.UP));
		for (int i = 0; i < 5; i++) {
			assertTrue(JobHarness.step(JobHarness.RIGHT));
		}
		assertEquals("/music/alarm.mid", ResourceCleaner.currentMusic);
		JobHarness.waitUntil("the fade to black", 2000, () -> JobHarness.top() instanceof BlackScreen);
		JobHarness.waitUntil("the map is back", 5000, () -> JobHarness.top() instanceof MapScene && BlackScreen.active == null);
		JobHarness.waitUntil("the white flash", 1000, () -> GameCanvas.fadeActive);
		JobHarness.waitUntil("the shake", 2000, () -> !GameCanvas.fadeActive && GameCanvas.shakeActive && GameCanvas.shakeCounter > 0);
		JobHarness.waitUntil("the shake ends", 5000, () -> !GameCanvas.shakeActive);
		JobHarness.waitUntil("the countdown runs", 3000, () -> JobHarness.canvas().countdownActive);
		assertTrue(JobHarness.canvas().countdownRemaining > 0);
		// at zero its script stops the countdown and the alarm and says so
		JobHarness.waitUntil("time is up", 8000, () -> JobHarness.top() instanceof MessageBox);
		assertFalse(JobHarness.canvas().countdownActive);
		assertNull(ResourceCleaner.currentMusic);
		assertTrue(String.join("", (String[]) JobHarness.field(MessageBox.class, "lines")).contains("时间到"));
		assertEquals(1201, BeginMidlet.getInstance().currentEvent);
	}
}
