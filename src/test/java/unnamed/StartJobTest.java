package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: the logo, the music question answered with a soft key, then the title menu. */
public class StartJobTest {
	@Test
	public void logoThenMusicQuestionThenTitleMenu() {
		JobHarness.start();
		JobHarness.waitForTop(SplashScreen.class, 5000);
		JobHarness.waitUntil("the logo image is shown", 3000, () -> SplashScreen.splashImage != null);
		// the question waits for a soft key
		JobHarness.waitUntil("是否开启音乐 is asked under the logos", 5000, () -> SplashScreen.logoImage3 != null
			&& JobHarness.intField(SplashScreen.class, "state") == 3 && JobHarness.intField(SplashScreen.class, "delayFrames") < 0);
		JobHarness.frames(20);
		assertTrue(JobHarness.top() instanceof SplashScreen);
		// 否: no music
		JobHarness.press(JobHarness.LEFT_SOFT);
		MenuScreen menu = JobHarness.waitForTop(MenuScreen.class, 3000);
		assertNotNull(menu);
		assertFalse(AssetLoader.musicEnabled);
		assertEquals(1, GameCanvas.screens.size());

		// a scene whose sprite could not be made leaves the splash blank
		new SplashScreen().showScene(null, 0, 0);
		assertEquals(0, JobHarness.intField(SplashScreen.class, "state"));
	}
}
