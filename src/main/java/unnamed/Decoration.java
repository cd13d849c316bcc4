/*
 * A sprite that loops its animation, forever or a set number of times; when the limit is reached
 * it hides itself and activates primaryListener.
 */
package unnamed;

public class Decoration extends Sprite
{
	public int loopCount;
	public int loopLimit = -1;
	public int startFrame;

	public Decoration()
	{
	}

	public Decoration(int l)
	{
		this.startFrame = l;
	}

	public void update()
	{
		if ((this.sprite != null) && (this.active))
		{
			if (this.loopLimit != -1)
			{
				// A pass is counted each time the last frame is shown. A loopLimit of 0 ends on
				// the first update.
				if (this.sprite.getIndex() == this.sprite.getFrameCount() - 1)
					this.loopCount += 1;
				if (this.loopCount >= this.loopLimit)
				{
					this.active = false;
					if (this.primaryListener != null)
						this.primaryListener.setActive(true);
				}
				this.sprite.advance();
			}
			else
			{
				// With no limit, the animation wraps to frame 0 after the last frame.
				if (this.sprite.getIndex() >= this.sprite.getFrameCount() - 1)
					this.sprite.rewind(0);
				this.sprite.advance();
			}
		}
	}
}
