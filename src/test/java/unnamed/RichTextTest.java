package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text of the title menu's pages and the SMS pages: colour tags, placeholders and line breaks. */
public class RichTextTest {
	@BeforeClass
	public static void startEmulator() {
		Emulator.start();
	}

	/** The colours drawn in the cell of character k of the given line, each as 0xRRGGBB. */
	private static java.util.Set<Integer> colours(RichText text, int line, int k) {
		Image image = Image.createImage(200, 40);
		Graphics g = image.getGraphics();
		g.setFont(Fonts.smallFont);
		text.draw(g, 0, 0, 0);
		int w = Fonts.smallFont.stringWidth("\u6211");
		int[] rgb = new int[w * RichText.lineHeight];
		image.getRGB(rgb, 0, w, k * w, line * RichText.lineHeight, w, RichText.lineHeight);
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		for (int i = 0; i < rgb.length; i++) {
			seen.add(rgb[i] & 0xFFFFFF);
		}
		return seen;
	}

	@Test
	public void aTaggedSpanIsDrawnInItsColourAlsoAfterALineBreak() {
		RichText text = new RichText();
		text.parseText("\u6211/n<red>\u6211<red/>\u6211", 200, 40, 0, 0);
		assertTrue(colours(text, 1, 0).contains(0xFF0000));
		assertFalse(colours(text, 1, 0).contains(text.color));
		assertTrue(colours(text, 1, 1).contains(text.color));
		assertFalse(colours(text, 1, 1).contains(0xFF0000));
	}

	@Test
	public void sixSpansAreAllRead() {
		RichText text = new RichText();
		text.parseText("<red>a<red/>-<red>b<red/>-<red>c<red/>-<red>d<red/>-<red>e<red/>-<blue>f<blue/>", 200, 20, 0, 0);
		assertArrayEquals(new String[] { "a-b-c-d-e-f" }, RichText.lines);
	}

	@Test
	public void aPlaceholderRightAfterATagAndATagRightAfterATagAreRead() {
		RichText text = new RichText();
		text.parseText("<red>@<red/><blue>b<blue/>", 200, 20, 7, 0);
		assertArrayEquals(new String[] { "7b" }, RichText.lines);
	}
}
