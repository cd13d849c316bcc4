/*
 * Holds a name and an icon image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class Sprite2 {
	String name;
	Image icon;

	Sprite2() {
	}
}
