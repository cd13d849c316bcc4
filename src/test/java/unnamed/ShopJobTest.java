package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shopkeeper opens buying or selling; buying takes money and fills the bag, too little money is refused, selling pays. */
public class ShopJobTest {
	static void message(String text) {
		JobHarness.waitUntil("the message \"" + text + "\"", 3000, () -> JobHarness.top() instanceof MessageBox
			&& String.join("", (String[]) JobHarness.field(MessageBox.class, "lines")).contains(text));
		JobHarness.press(JobHarness.FIRE);
	}

	/** Walks into the shopkeeper, takes the answer at index choice and waits for the shop page. */
	static GameScreen openShop(int choice) {
		JobHarness.bump(JobHarness.DOWN);
		message("要点什么");
		JobHarness.waitForTop(ChoiceMenu.class, 2000);
		for (int i = 0; i < choice; i++) {
			JobHarness.press(JobHarness.DOWN);
		}
		JobHarness.press(JobHarness.FIRE);
		GameScreen shop = JobHarness.waitForTop(GameScreen.class, 2000);
		JobHarness.waitUntil("the shop page", 1000, () -> GameScreen.screenState == 12);
		return shop;
	}

	/** How many potions (hunter item 1) the bag holds. */
	static int potions() {
		for (int i = 0; i < Fighter.buffs.length; i++) {
			if (Fighter.buffs[i] != null && Fighter.buffs[i].category == 0 && Fighter.buffs[i].id == 1) {
				return Fighter.buffStacks[i];
			}
		}
		return 0;
	}

	@Test
	public void buyRefuseAndSell() {
		JobHarness.newGame(JobHarness.toTitleMenu(false));
		assertTrue(JobHarness.step(JobHarness.LEFT));
		assertTrue(JobHarness.step(JobHarness.LEFT));
		// the shopkeeper stands at (2, 6); the first visit brings a gift of 100 and a chip
		JobHarness.bump(JobHarness.DOWN);
		message("新来的猎人");
		message("攻击芯片");
		assertEquals(100, Fighter.nextId);
		message("要点什么");
		JobHarness.waitForTop(ChoiceMenu.class, 2000);
		JobHarness.press(JobHarness.FIRE);
		GameScreen shop = JobHarness.waitForTop(GameScreen.class, 2000);
		JobHarness.waitUntil("the shop page", 1000, () -> GameScreen.screenState == 12);
		Equipment potion = ((Equipment[]) JobHarness.field(shop, "listItems"))[0];
		assertEquals("回复药", potion.name);
		assertEquals(20, potion.price);

		// nine potions cost 180: refused
		for (int i = 1; i < 9; i++) {
			JobHarness.press(JobHarness.RIGHT);
		}
		assertEquals(9, JobHarness.intField(shop, "itemAmount"));
		JobHarness.press(JobHarness.FIRE);
		JobHarness.press(JobHarness.FIRE);
		assertEquals("金钱不够", JobHarness.field(shop, "messageText"));
		assertEquals(100, Fighter.nextId);
		assertEquals(0, potions());
		JobHarness.waitUntil("the message goes", 3000, () -> !((Boolean) JobHarness.field(shop, "messageVisible")));

		// two potions cost 40
		for (int i = 9; i > 2; i--) {
			JobHarness.press(JobHarness.LEFT);
		}
		JobHarness.press(JobHarness.FIRE);
		JobHarness.press(JobHarness.FIRE);
		assertEquals("购买成功", JobHarness.field(shop, "messageText"));
		assertEquals(60, Fighter.nextId);
		assertEquals(2, potions());
		JobHarness.waitUntil("the message goes", 3000, () -> !((Boolean) JobHarness.field(shop, "messageVisible")));
		JobHarness.press(JobHarness.RIGHT_SOFT);
		JobHarness.waitUntil("the map is on top again", 2000, () -> JobHarness.top() instanceof MapScene && MapScene.controlMode == 1);

		// selling: both potions at 10 each
		GameScreen seller = openShop(2);
		Equipment sold = ((Equipment[]) JobHarness.field(seller, "listItems"))[0];
		assertEquals("回复药", sold.name);
		JobHarness.press(JobHarness.FIRE);
		JobHarness.press(JobHarness.FIRE);
		assertEquals("出售成功", JobHarness.field(seller, "messageText"));
		assertEquals(80, Fighter.nextId);
		assertEquals(0, potions());
	}
}
