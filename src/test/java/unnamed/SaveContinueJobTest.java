package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * Save into a slot from the in-game menu; back at the title, continue loads it (progress bar) with the party,
 * money, place, story flag and chip; the save survives a restart of the emulator (record stores in files).
 */
public class SaveContinueJobTest {
	/** From the title menu: continue, slot 1, OK; waits until the loaded map takes the d-pad. */
	static void continueFromTitle() {
		MenuScreen title = JobHarness.toTitleMenu(false);
		continueFrom(title);
	}

	static void continueFrom(MenuScreen title) {
		JobHarness.press(JobHarness.RIGHT);
		assertEquals(MenuScreen.readMsIndex, JobHarness.intField(title, "selectIndex"));
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitForTop(GameScreen.class, 2000);
		assertEquals(8, GameScreen.screenState);
		JobHarness.press(JobHarness.FIRE);
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("the progress bar", 1000, () -> BaseScreen.stage == 3);
		JobHarness.waitUntil("the loaded map takes the d-pad", 10000, () -> BaseScreen.stage == 1
			&& JobHarness.top() instanceof MapScene && MapScene.controlMode == 1);
	}

	/** What a loaded game holds, in one line. */
	static String loaded() {
		return "map=" + MapScene.mapView.name + " at=" + MapScene.player.getTileX() + "," + MapScene.player.getTileY()
			+ " lead=" + MapScene.player.title + " weapon=" + MapScene.soldiers[0].getParts()[0].name + " hunters=" + MapScene.soldiers.length + " tanks=" + MapScene.tanks.length
			+ " money=" + Fighter.nextId + " flag2=" + WorldState.getLabel(2) + " chip1=" + Fonts.unlockedFlags[0];
	}

	static final String SAVED = "map=town at=2,5 lead=杰克 weapon=手枪 hunters=2 tanks=1 money=100 flag2=1 chip1=1";

	@Test
	public void saveContinueAndRestart() throws Exception {
		File home = Files.createTempDirectory("rms").toFile();
		JobHarness.startWithFileStores(home);
		JobHarness.newGame(JobHarness.toTitleMenu(false));
		// the shopkeeper's gift: 100 and a chip, and his story flag
		assertTrue(JobHarness.step(JobHarness.LEFT));
		assertTrue(JobHarness.step(JobHarness.LEFT));
		JobHarness.bump(JobHarness.DOWN);
		ShopJobTest.message("新来的猎人");
		ShopJobTest.message("攻击芯片");
		ShopJobTest.message("要点什么");
		JobHarness.waitForTop(ChoiceMenu.class, 2000);
		for (int i = 0; i < 3; i++) {
			JobHarness.press(JobHarness.DOWN);
		}
		JobHarness.press(JobHarness.FIRE);
		JobHarness.waitUntil("the map has the d-pad again", 2000, () -> MapScene.controlMode == 1);
		assertEquals(SAVED, loaded());

		// menu, 设置 (two left of 乘降), slot 1, 确定
		JobHarness.press(JobHarness.LEFT_SOFT);
		JobHarness.waitForTop(GameScreen.class, 1000);
		JobHarness.waitUntil("the tab bar has slid in", 2000, () -> GameScreen.menuSprite.getAction() == 1);
		JobHarness.press(JobHarness.LEFT);
		JobHarness.press(JobHarness.LEFT);
		JobHarness.press(JobHarness.FIRE);
		assertEquals(8, GameScreen.screenState);
		JobHarness.press(JobHarness.FIRE);
		JobHarness.press(JobHarness.FIRE);
		String[] slot = SaveManager.loadNames(0);
		assertTrue(slot[0], slot[0].contains("杰克"));
		assertTrue(slot[1], slot[1].contains("小镇"));

		// walk on, then 退出 to the title
		JobHarness.press(JobHarness.RIGHT_SOFT);
		JobHarness.press(JobHarness.RIGHT_SOFT);
		JobHarness.waitUntil("the map is on top again", 2000, () -> JobHarness.top() instanceof MapScene && MapScene.controlMode == 1);
		assertTrue(JobHarness.step(JobHarness.UP));
		JobHarness.press(JobHarness.LEFT_SOFT);
		JobHarness.waitForTop(GameScreen.class, 1000);
		JobHarness.waitUntil("the tab bar has slid in", 2000, () -> GameScreen.menuSprite.getAction() == 1);
		JobHarness.press(JobHarness.LEFT);
		JobHarness.press(JobHarness.FIRE);
		assertEquals(9, GameScreen.screenState);
		JobHarness.press(JobHarness.FIRE);
		MenuScreen title = JobHarness.waitForTop(MenuScreen.class, 2000);
		JobHarness.waitUntil("\"press any key\" blinks", 5000, () -> JobHarness.intField(title, "idleCounter") >= 5);
		JobHarness.press('5');
		JobHarness.waitUntil("the entries show", 2000, () -> JobHarness.intField(title, "state") == 0);

		continueFrom(title);
		assertEquals(SAVED, loaded());
		assertTrue(JobHarness.step(JobHarness.UP));

		// a new emulator in a new JVM on the same record stores
		String out = JobHarness.runInNewJvm(SaveContinueJobTest.class, 60000, home.getAbsolutePath());
		assertTrue(out, out.contains("LOADED " + SAVED + "\n"));
		delete(home);
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** The restarted emulator: continue from the title and print what was loaded. */
	public static void main(String[] args) {
		JobHarness.startWithFileStores(new File(args[0]));
		continueFromTitle();
		System.out.print("LOADED " + loaded() + "\n");
		System.out.flush();
		BeginMidlet.instance.notifyDestroyed();
		System.exit(0);
	}
}
