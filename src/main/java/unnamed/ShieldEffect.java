/*
 * A looping decoration that belongs to a party member; the map moves it to its owner each frame.
 */
package unnamed;

public class ShieldEffect extends Decoration
{
	private Fighter owner;

	public void setOwner(Fighter owner)
	{
		this.owner = owner;
	}

	public Fighter getOwner()
	{
		return this.owner;
	}
}
