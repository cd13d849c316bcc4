/*
 * Callback that draws at a point and anchor using ResourcePaths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface Painter
{

	public abstract void paint(Graphics g, int paramX, int paramY, int anchor,
			ResourcePaths bgx);
}
