/*
 * An animation over one image: a list of frames (regions of the image) and a list of actions
 * (sequences of frames). It keeps the current action and frame, an anchor position and a shown
 * flag. Copies share the image and the definitions but keep their own state.
 *
 * The .sprite file (big-endian, as DataInputStream reads it):
 *   int  magic 0x4B535031 ("KSP1")
 *   u16  frame count, then per frame:
 *        s16 x, y, w, h      region in the image
 *        s16 dx, dy          top-left corner relative to the anchor
 *        u8  point count, then per point s16 px, py (reference points relative to the anchor)
 *   u16  action count, then per action:
 *        u8  play count      0 loops for ever; n plays n times and then holds the last frame
 *        u16 length, then per step u16 frame, u8 ticks (nextFrame calls the step lasts, at least 1)
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
	public String key;
	private Image image;
	// per frame: x, y, w, h, dx, dy
	private short[][] frames;
	// per frame: px, py of each reference point
	private short[][] points;
	private int[] playCounts;
	private int[][] steps;
	private int[][] ticks;
	private int action;
	private int frame;
	private int tick;
	private int plays;
	private int x;
	private int y;
	private short tileX;
	private short tileY;
	private boolean active = true;

	public AnimatedSprite(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public AnimatedSprite(AnimatedSprite src)
	{
		this.key = src.key;
		this.image = src.image;
		this.frames = src.frames;
		this.points = src.points;
		this.playCounts = src.playCounts;
		this.steps = src.steps;
		this.ticks = src.ticks;
		this.action = src.action;
		this.frame = src.frame;
		this.tick = src.tick;
		this.plays = src.plays;
		this.x = src.x;
		this.y = src.y;
		this.active = src.active;
	}

	public void load(String spritePath, Image img)
			throws IOException
	{
		InputStream is = AnimatedSprite.class.getResourceAsStream(spritePath);
		if (is == null)
			throw new IOException(spritePath);
		DataInputStream in = new DataInputStream(is);
		try {
			if (in.readInt() != 0x4B535031)
				throw new IOException(spritePath);
			int n = in.readUnsignedShort();
			this.frames = new short[n][6];
			this.points = new short[n][];
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < 6; j++)
					this.frames[i][j] = in.readShort();
				int k = in.readUnsignedByte();
				this.points[i] = new short[k * 2];
				for (int j = 0; j < k * 2; j++)
					this.points[i][j] = in.readShort();
			}
			n = in.readUnsignedShort();
			this.playCounts = new int[n];
			this.steps = new int[n][];
			this.ticks = new int[n][];
			for (int i = 0; i < n; i++) {
				this.playCounts[i] = in.readUnsignedByte();
				int len = in.readUnsignedShort();
				this.steps[i] = new int[len];
				this.ticks[i] = new int[len];
				for (int j = 0; j < len; j++) {
					this.steps[i][j] = in.readUnsignedShort();
					this.ticks[i][j] = in.readUnsignedByte();
				}
			}
		} finally {
			in.close();
		}
		this.key = spritePath;
		this.image = img;
		this.action = 0;
		this.frame = 0;
		this.tick = 0;
		this.plays = 0;
	}

	public Image getImage()
	{
		return this.image;
	}

	public void setImage(Image img)
	{
		this.image = img;
	}

	/**
	 * Drops the image only: the definitions are shared with copies and with AssetLoader's cache.
	 */
	public void release()
	{
		this.image = null;
	}

	/**
	 * Selecting the action already playing changes nothing.
	 */
	public void setAction(int a)
	{
		if (a == this.action)
			return;
		this.action = a;
		this.frame = 0;
		this.tick = 0;
		this.plays = 0;
	}

	public int getAction()
	{
		return this.action;
	}

	public int getActionCount()
	{
		return this.steps.length;
	}

	public int getFrame()
	{
		return this.frame;
	}

	public int getFrameCount()
	{
		return this.steps[this.action].length;
	}

	public void setFrame(int f)
	{
		this.frame = f;
		this.tick = 0;
	}

	/**
	 * One step of the animation. After the last frame the action starts again while plays remain,
	 * otherwise it stays on the last frame.
	 */
	public void nextFrame()
	{
		this.tick += 1;
		if (this.tick < this.ticks[this.action][this.frame])
			return;
		this.tick = 0;
		if (this.frame < getFrameCount() - 1) {
			this.frame += 1;
		} else {
			this.plays += 1;
			if (this.playCounts[this.action] == 0 || this.plays < this.playCounts[this.action])
				this.frame = 0;
		}
	}

	public boolean isFinished()
	{
		return this.frame >= getFrameCount() - 1;
	}

	public int getPlayCount()
	{
		return this.playCounts[this.action];
	}

	public void setFrameDelay(int t)
	{
		this.tick = t;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void move(int dx, int dy)
	{
		this.x += dx;
		this.y += dy;
	}

	public int getX()
	{
		return this.x;
	}

	public int getY()
	{
		return this.y;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void setTile(short col, short row)
	{
		this.tileX = col;
		this.tileY = row;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public int getWidth()
	{
		return this.frames[this.steps[this.action][this.frame]][2];
	}

	public int getHeight()
	{
		return this.frames[this.steps[this.action][this.frame]][3];
	}

	/**
	 * Reference point p of the given frame of the given action, relative to the anchor.
	 */
	public int getPointX(int p, int a, int f)
	{
		return this.points[this.steps[a][f]][p * 2];
	}

	public int getPointY(int p, int a, int f)
	{
		return this.points[this.steps[a][f]][p * 2 + 1];
	}

	/**
	 * Draws the current frame with its anchor at x, y.
	 */
	public void paint(Graphics g, int x, int y)
	{
		if (!this.active)
			return;
		short[] fr = this.frames[this.steps[this.action][this.frame]];
		g.drawRegion(this.image, fr[0], fr[1], fr[2], fr[3], 0, x + fr[4], y + fr[5],
				Graphics.TOP | Graphics.LEFT);
	}

	public void paint(Graphics g)
	{
		paint(g, this.x, this.y);
	}
}
