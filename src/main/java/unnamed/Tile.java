/*
 * One tile of a TileSheet: how it is walked on and, for an animated tile, the tiles it shows in
 * turn. Of the tileset record's bytes, delay is the time each tile of seq is shown in
 * milliseconds, flags bit 0 set blocks the tile, number is the pass type (0 anyone, 1 on foot
 * only, 2 tank only, 3 special) and jump the block level; seq is empty for a still tile.
 */
package unnamed;

public class Tile
{
	private int delay;
	private int blockLevel;
	private int flags;
	private int passType;
	private int[] seq;
	private int frameIndex;
	private long nextTime = -1L;

	public Tile(int order, int delay, int jump, int flags, int number, int[] seq)
	{
		this.delay = delay;
		this.blockLevel = jump;
		this.flags = flags;
		this.passType = number;
		this.seq = seq;
	}

	public int getFrameCount()
	{
		return (this.seq == null) ? 0 : this.seq.length;
	}

	public void setFrameIndex(int i)
	{
		this.frameIndex = i;
	}

	public void nextFrame()
	{
		this.frameIndex = (this.frameIndex + 1) % this.seq.length;
	}

	public int getTileIndex()
	{
		return this.seq[this.frameIndex];
	}

	public int getDelay()
	{
		return this.delay;
	}

	public long getNextTime()
	{
		return this.nextTime;
	}

	public void setNextTime(long t)
	{
		this.nextTime = t;
	}

	public boolean isPassable()
	{
		return (this.flags & 1) == 0;
	}

	public int getPassType()
	{
		return this.passType;
	}

	public int getBlockLevel()
	{
		return this.blockLevel;
	}
}
