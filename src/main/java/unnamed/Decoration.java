/*
 * A sprite that loops its animation, forever or a set number of times; when the limit is reached
 * it hides itself and activates primaryListener.
 */
package unnamed;

public class Decoration extends Sprite
{
	public int loopCount;
	public int delay = -1;
	public int decorId;
	private int depth;

	public Decoration()
	{
	}

	public Decoration(int l)
	{
		this.decorId = l;
	}

	public void setDepth(int depth)
	{
		this.depth = depth;
	}

	public void update()
	{
		if ((this.sprite != null) && (this.visible))
		{
			if (this.delay != -1)
			{
				// A pass is counted each time the last frame is shown. A loopLimit of 0 ends on
				// the first update.
				if (this.sprite.getFrame() == this.sprite.getFrameCount() - 1)
					this.loopCount += 1;
				if (this.loopCount >= this.delay)
				{
					this.visible = false;
					if (this.primaryListener != null)
						this.primaryListener.setFinished(true);
				}
				this.sprite.nextFrame();
			}
			else
			{
				// With no limit, the animation wraps to frame 0 after the last frame.
				if (this.sprite.getFrame() >= this.sprite.getFrameCount() - 1)
					this.sprite.setFrame(0);
				else
					this.sprite.nextFrame();
			}
		}
	}
}
