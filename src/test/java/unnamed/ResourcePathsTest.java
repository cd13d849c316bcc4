/*
 * Loads a small packed map through ResourcePaths and checks its size, layers, tile passing rules
 * and events. It then paints the map to see when the painter callback runs relative to the layers.
 * The test class is both the Painter and the Style: paint() logs each call's x and two sample
 * pixels, and addDialog accepts every dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map layer on /gfxtown.map (tileset gfxtown.set, events gfxtown.eve), made by tools/PackData.java from
 * src/test/data.
 */
public class ResourcePathsTest implements Painter, Style {
	/**
	 * Opaque pure green in the ARGB form that getRGB returns.
	 */
	private static final int GREEN = 0xFF00FF00;
	private Image screen;
	private StringBuffer calls = new StringBuffer();

	@BeforeClass
	public static void startEmulator() {
		Emulator.start();
	}

	/**
	 * With 24-pixel cells (96 by 72 pixels over 4 columns by 3 rows), pixel (12, 60) lies in cell
	 * (0, 2) and pixel (84, 60) lies in cell (3, 2).
	 */
	public void paint(Graphics g, int x, int y, int anchor, ResourcePaths layer) {
		// what the cell (0, 2) of layer 1 and the cell (3, 2) of layer 2 show when the painter is called
		calls.append("(" + x + ")").append(pixel(12, 60) == GREEN).append(pixel(84, 60) == GREEN);
	}

	public boolean addDialog(int type, int depth, int x, int y, String id, int camp) {
		return true;
	}

	/**
	 * screen is set only by the paint test, so this must not run before that test creates the
	 * image.
	 */
	private int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private ResourcePaths load() throws Exception {
		ResourcePaths map = new ResourcePaths();
		map.setPainter(this);
		map.setStyle(this);
		map.load("/gfxtown.map");
		return map;
	}

	@Test
	public void aMapLoadsWithItsTilesetAndEvents() throws Exception {
		ResourcePaths map = load();
		assertEquals("town", map.name);
		assertEquals(4, map.getCols());
		assertEquals(3, map.getRows());
		assertEquals(3, map.getLayerCount());
		assertEquals("/gfxdoor.s", map.getEvent(2, 1).getScriptPath());
	}

	@Test
	public void tilesTellWhetherTheyCanBePassed() throws Exception {
		ResourcePaths map = load();
		assertTrue(map.getTile(0, 0, 1).isPassable());
		assertFalse(map.getTile(0, 1, 1).isPassable());
		assertEquals(2, map.getTile(0, 3, 1).getPassType());
		assertNull(map.getTile(1, 0, 0));
	}

	@Test
	public void theEventIsFoundAtItsTile() throws Exception {
		ResourcePaths map = load();
		assertEquals(7, map.getEvent(2, 1).eventId);
		assertNull(map.getEvent(1, 2));
	}

	@Test
	public void theSpritesArePaintedAfterLayerOneAndTheOverlayLast() throws Exception {
		ResourcePaths map = load();
		screen = Image.createImage(96, 72);
		map.setViewSize(96, 72);
		map.paint(screen.getGraphics());
		// The first call (x = 1) sees layer 1 drawn but not layer 2. The second call (x = -1) sees
		// both. So layer 2 is painted between the two calls.
		assertEquals("(1)truefalse(-1)truetrue", calls.toString());
	}
}
