/*
 * Paints a talk box whose text is ten red-tagged spans, each followed by plain text, and checks
 * only that setText and paintText finish without throwing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The talk box's coloured spans. */
public class MessageBoxTest {
	@BeforeClass
	public static void startEmulator() {
		Emulator.start();
	}

	@Test
	public void tenSpansWithTextAfterTheLastArePainted() {
		MessageBox box = new MessageBox();
		box.setBounds(20, 20, 0, 200);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			text.append("<red>a</red>bc");
		}
		box.setText(text.toString());
		box.paintText(Image.createImage(320, 240).getGraphics(), 0);
	}
}
