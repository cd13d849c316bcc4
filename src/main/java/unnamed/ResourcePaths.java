/*
 * A map layer: the tile grid of a map with its tileset and events, the view (camera) position,
 * and drawing. The painter is called after layer 1 (or after the last layer of a one-layer map)
 * to draw the sprites, and once more after the last layer. The style is given each object the
 * map file places.
 *
 * The map file (magic big-endian, numbers little-endian, strings as DataReader.readString(in, 0)):
 *   int  0x424D4150 ("BMAP"), u8 version 1
 *   string name        map id
 *   string tileset     BSET tileset (TileSheet), relative to the map's directory
 *   string events      BEVE event list (FrameEntry), relative to the map's directory; "" for none
 *   u16 cols, u16 rows, u8 layer count
 *   per layer, row by row: u8 tile index per cell, 0xFF for an empty cell
 *   u16 object count, per object: u8 type, u8 depth, s16 x, s16 y (pixels), string id, u8 camp
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class ResourcePaths
{
	public static ResourcePaths active;
	public String name;
	public int cols;
	public int rows;
	public int originX;
	public int originY;
	private int viewWidth;
	private int viewHeight;
	private MapData data;
	private TileSheet tileSheet;
	private FrameEntry[] events;
	private Painter painter;
	private Style style;

	public ResourcePaths()
	{
	}

	public void setPainter(Painter painter)
	{
		this.painter = painter;
	}

	public void setStyle(Style style)
	{
		this.style = style;
	}

	public void load(String path)
			throws IOException
	{
		InputStream is = ResourcePaths.class.getResourceAsStream(path);
		if (is == null)
			throw new IOException(path);
		ResourceArchive.basePath = path.substring(0, path.lastIndexOf('/') + 1);
		try {
			if (DataReader.readInt(is, 0) != 0x424D4150 || DataReader.readByte(is) != 1)
				throw new IOException(path);
			this.data = new MapData();
			this.data.version = 1;
			this.name = DataReader.readString(is, 0);
			this.data.name = this.name;
			String tileset = DataReader.readString(is, 0);
			String eventList = DataReader.readString(is, 0);
			this.cols = DataReader.readShort(is, 1);
			this.rows = DataReader.readShort(is, 1);
			int layers = DataReader.readByte(is);
			this.data.tiles = new byte[layers][this.cols * this.rows];
			for (int l = 0; l < layers; l++) {
				for (int i = 0; i < this.cols * this.rows; i++)
					this.data.tiles[l][i] = (byte)DataReader.readByte(is);
			}
			this.tileSheet = TileSheet.load(getBasePath() + tileset);
			if (eventList.length() > 0)
				this.events = FrameEntry.loadEntries(getBasePath() + eventList);
			active = this;
			int n = DataReader.readShort(is, 1);
			for (int i = 0; i < n; i++) {
				int type = DataReader.readByte(is);
				int depth = DataReader.readByte(is);
				int x = (short)DataReader.readShort(is, 1);
				int y = (short)DataReader.readShort(is, 1);
				String id = DataReader.readString(is, 0);
				int camp = DataReader.readByte(is);
				this.style.addDialog(type, depth, x, y, id, camp);
			}
		} finally {
			is.close();
		}
	}

	/**
	 * The directory of the map loaded last, ending in "/".
	 */
	public static String getBasePath()
	{
		return ResourceArchive.basePath;
	}

	/**
	 * Tiles are drawn anew every frame, so there is nothing to rebuild after a view change.
	 */
	public static void refresh(ResourcePaths layer)
	{
	}

	public int getCols()
	{
		return this.cols;
	}

	public int getRows()
	{
		return this.rows;
	}

	public int getLayerCount()
	{
		return this.data.tiles.length;
	}

	/**
	 * The tile at a cell of a layer, or null for an empty cell.
	 */
	public Tile getTile(int layer, int col, int row)
	{
		int idx = this.data.tiles[layer][row * this.cols + col] & 0xFF;
		if (idx == 0xFF)
			return null;
		return this.tileSheet.getFrame(idx);
	}

	/**
	 * The event placed on a cell, or null.
	 */
	public FrameEntry getEvent(int col, int row)
	{
		for (int i = 0; this.events != null && i < this.events.length; i++) {
			if (this.events[i].getCol() == col && this.events[i].getRow() == row)
				return this.events[i];
		}
		return null;
	}

	public int getViewX()
	{
		return this.originX;
	}

	public int getViewY()
	{
		return this.originY;
	}

	public void setViewPosition(int x, int y)
	{
		this.originX = x;
		this.originY = y;
	}

	public void scroll(int dx, int dy)
	{
		this.originX += dx;
		this.originY += dy;
	}

	public void setViewSize(int w, int h)
	{
		this.viewWidth = w;
		this.viewHeight = h;
	}

	public int getViewWidth()
	{
		return this.viewWidth;
	}

	public int getViewHeight()
	{
		return this.viewHeight;
	}

	public void paint(Graphics g)
	{
		int tw = this.tileSheet.tileWidth;
		int th = this.tileSheet.tileHeight;
		int c0 = Math.max(this.originX / tw, 0);
		int r0 = Math.max(this.originY / th, 0);
		int c1 = Math.min((this.originX + this.viewWidth - 1) / tw, this.cols - 1);
		int r1 = Math.min((this.originY + this.viewHeight - 1) / th, this.rows - 1);
		int layers = getLayerCount();
		for (int l = 0; l < layers; l++) {
			byte[] cells = this.data.tiles[l];
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					int idx = cells[r * this.cols + c] & 0xFF;
					if (idx != 0xFF)
						this.tileSheet.drawFrame(g, c * tw - this.originX, r * th - this.originY, idx, 0);
				}
			}
			if (l == 1 || (l == 0 && layers == 1))
				this.painter.paint(g, 1, 0, 1, this);
		}
		this.painter.paint(g, -1, -1, -1, this);
	}

	/**
	 * Moves the animated tiles on.
	 */
	public void update()
	{
		this.tileSheet.advance();
	}

	public void release()
	{
		this.tileSheet.release();
	}
}
