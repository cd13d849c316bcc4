/*
 * Holds a name and an icon image; the private constructor blocks outside instantiation.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class Sprite2 {
	String name;
	Image icon;

	private Sprite2() {
	}
}
