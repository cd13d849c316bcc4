/*
 * Moves the title menu's selection, then pauses and resumes the MIDlet. It checks that the
 * effectMenu prompt is then on top and takes the keys until FIRE closes it, after which the menu
 * responds again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import basic.BeginMidlet;

/** Paused and shown again, the game asks 按确定键继续游戏 and OK resumes where it was. */
public class PauseResumeJobTest {
	@Test
	public void pauseThenResumeAsksAndOkContinues() {
		MenuScreen menu = JobHarness.toTitleMenu(false);
		JobHarness.press(JobHarness.RIGHT);
		assertEquals(1, JobHarness.intField(menu, "selectIndex"));

		JobHarness.pauseMidlet();
		JobHarness.frames(30);
		assertTrue(BeginMidlet.paused);
		JobHarness.resumeMidlet();
		JobHarness.frames(2);
		ChoiceMenu prompt = BeginMidlet.getInstance().effectMenu;
		assertSame(prompt, JobHarness.top());
		assertEquals("按确定键继续游戏", ((String[]) JobHarness.field(prompt, "items"))[0]);
		// only the prompt takes keys now
		JobHarness.press(JobHarness.RIGHT);
		// Still 1, because the RIGHT press went to the prompt and not to the menu.
		assertEquals(1, JobHarness.intField(menu, "selectIndex"));

		JobHarness.press(JobHarness.FIRE);
		assertNull(BeginMidlet.getInstance().effectMenu);
		assertSame(menu, JobHarness.top());
		JobHarness.press(JobHarness.RIGHT);
		// The step from 1 to 2 shows the menu has the keys back.
		assertEquals(2, JobHarness.intField(menu, "selectIndex"));
	}
}
