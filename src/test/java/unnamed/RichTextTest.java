package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

	/**
	 * The inks drawn in the cell of character k of the given line: bit 1 for red, bit 2 for green
	 * (the text's own colour), whether the font smooths its edges or not.
	 */
	private static int inks(RichText text, int line, int k) {
		Image image = Image.createImage(200, 40);
		Graphics g = image.getGraphics();
		g.setFont(Fonts.smallFont);
		text.draw(g, 0, 0, 0);
		int w = Fonts.smallFont.stringWidth("\u6211");
		int[] rgb = new int[w * RichText.lineHeight];
		image.getRGB(rgb, 0, w, k * w, line * RichText.lineHeight, w, RichText.lineHeight);
		int inks = 0;
		for (int i = 0; i < rgb.length; i++) {
			int red = rgb[i] >> 16 & 0xFF, green = rgb[i] >> 8 & 0xFF;
			inks |= red > green + 64 ? 1 : green > red + 64 ? 2 : 0;
		}
		return inks;
	}

	@Test
	public void aTaggedSpanIsDrawnInItsColourAlsoAfterALineBreak() {
		RichText text = new RichText();
		text.parseText("\u6211/n<red>\u6211<red/>\u6211", 200, 40, 0, 0);
		assertEquals(0x38E819, text.color);
		assertEquals("the tagged character is red", 1, inks(text, 1, 0));
		assertEquals("the next one is in the text's green", 2, inks(text, 1, 1));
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
