/*
 * Base for positioned, animated map objects. Tile coordinates are turned into pixel positions,
 * update plays the AnimatedSprite and, in paused mode, activates the listener scripts once when
 * the last frame is reached. syncPaused sets that mode from a script and re-arms the one-shot
 * trigger, and save and load keep position, frame and visibility in a fixed order.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
	protected int pixelX;
	protected int pixelY;
	protected int tileX;
	protected int tileY;
	public ScriptContext primaryListener;
	public ScriptContext clickListener;
	public AnimatedSprite sprite;
	public boolean paused = false;
	public int level;
	protected int counter;
	private int frame;
	public boolean locked = false;
	public boolean visible = true;
	public String tag;
	public short tileXShort;
	public short tileYShort;
	public short originX;
	public short originY;
	public ScriptContext secondaryListener;

	public void setTile(int x, int y)
	{
		this.tileX = x;
		this.tileY = y;
		this.tileXShort = (short)x;
		this.tileYShort = (short)y;
		// Tiles are 24 pixels wide. pixelX is the tile's horizontal centre and pixelY its bottom
		// edge, so tile (2, 3) becomes (60, 96).
		this.pixelX = (x * 24 + 12);
		this.pixelY = ((y + 1) * 24);
	}

	public void setPosition(int x, int y)
	{
		this.pixelX = x;
		this.pixelY = y;
	}

	public int getTileX()
	{
		return this.tileX;
	}

	public int getTileY()
	{
		return this.tileY;
	}

	public int getX()
	{
		return this.pixelX;
	}

	public int getY()
	{
		return this.pixelY;
	}

	public void setSprite(AnimatedSprite spr)
	{
		this.sprite = spr;
	}

	public AnimatedSprite getSprite()
	{
		return this.sprite;
	}

	public int getFrame()
	{
		return this.frame;
	}

	public void setFrame(int frame)
	{
		// Frames at or beyond the sprite's length are ignored. The frame is set only when it
		// differs from the sprite's current frame.
		if (frame >= this.sprite.getActionCount()) {
			return;
		}
		if (this.sprite.getAction() != frame)
		{
			this.sprite.setAction(frame);
			this.frame = frame;
		}
	}

	public void update()
	{
		if ((this.sprite != null) && (this.visible)) {
			if (this.paused)
			{
				// In paused mode the animation stops on its last frame, and counter counts the
				// updates spent there.
				if (this.sprite.getFrame() >= this.sprite.getFrameCount() - 1)
				{
					this.counter += 1;
					// Listeners are activated only on the first update at the last frame;
					// syncPaused resets counter so this can happen again.
					if (this.counter <= 1)
					{
						if (this.primaryListener != null) {
							this.primaryListener.setFinished(true);
						}
						if (this.secondaryListener != null) {
							this.secondaryListener.setFinished(true);
						}
					}
				}
				else
				{
					this.sprite.nextFrame();
				}
			}
			else {
				this.sprite.nextFrame();
			}
		}
	}

	public void draw(Graphics g, int w, int h) {
		if ((this.sprite != null) && (this.visible)) {
			this.sprite.paint(g, w, h);
		}
	}

	/**
	 * load reads the same fields in the same order. The short tile copies are neither saved nor
	 * rebuilt.
	 */
	public void save(DataStream o)
			throws IOException
			{
		o.writeString(this.tag);

		o.writeInt(this.pixelX);
		o.writeInt(this.pixelY);
		o.writeInt(this.tileX);
		o.writeInt(this.tileY);
		o.writeInt(this.frame);
		o.writeBoolean(this.visible);
		System.out.println("is Show =" + this.visible);
			}

	public void load(DataStream i)
			throws IOException
			{
		this.tag = i.readString();

		this.pixelX = i.readInt();
		this.pixelY = i.readInt();
		this.tileX = i.readInt();
		this.tileY = i.readInt();
		this.frame = i.readInt();
		this.visible = i.readBoolean();
			}

	/**
	 * Frames 0–3 and 4–7 both map to directions 0–3; any other frame gives -1.
	 */
	public byte getDirection()
	{
		int dir = -1;
		switch (getFrame())
		{
		case 4:
		case 0:
			dir = 0;
			break;
		case 5:
		case 1:
			dir = 1;
			break;
		case 6:
		case 2:
			dir = 2;
			break;
		case 7:
		case 3:
			dir = 3;
		}

		return (byte)dir;
	}

	public int getLevel()
	{
		return this.level;
	}

	public void setSecondaryListener(ScriptContext script) {
		this.secondaryListener = script;
	}

	public void setPrimaryListener(ScriptContext script) {
		this.primaryListener = script;
	}

	public void showMessage(String title)
	{
		if (this.primaryListener != null)
			this.primaryListener.run(title);
	}

	/**
	 * Listeners are active only when the script is not paused.
	 */
	public void syncPaused(ScriptContext script)
	{
		this.paused = script.readBoolean();
		if (this.primaryListener != null) {
			this.primaryListener.setFinished(!this.paused);
		}
		if (this.secondaryListener != null) {
			this.secondaryListener.setFinished(!this.paused);
		}
		this.counter = 0;
	}
}
