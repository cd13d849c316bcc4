/*
 * A decoration in screen space with a velocity; the map adds the velocity to its position each
 * frame.
 */
package unnamed;

public class Flyer extends Decoration
{
	private short velocityX;
	private short velocityY;

	public void setVelocityX(short vx)
	{
		this.velocityX = vx;
	}

	public short getVelocityX()
	{
		return this.velocityX;
	}

	public void setVelocityY(short vy)
	{
		this.velocityY = vy;
	}

	public short getVelocityY()
	{
		return this.velocityY;
	}
}
