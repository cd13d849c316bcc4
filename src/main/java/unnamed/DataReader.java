/*
 * Static helpers shared by every screen: image regions and digit strips, random numbers, sorting,
 * string splitting, and the binary readers used by the resource parsers. In the readers an order
 * of 0 is big-endian and 1 is little-endian; a string is a u2 length in that order followed by
 * that many UTF-8 bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DataReader {
	private static Random random = new Random();

	private DataReader() {
	}

	/**
	 * Draws the w by h part of img that starts at (srcX, srcY) with its top-left corner at
	 * (dx, dy). The part may reach past the image; only what lies inside it is drawn.
	 */
	public static void drawImageRegion(Graphics g, Image img, int dx, int dy, int srcX, int srcY, int w, int h) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(dx, dy, w, h);
		g.drawImage(img, dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Draws the decimal digits of value from the strip digits, where cell i (cellW wide) shows the
	 * digit i, left to right from x. Returns the width drawn.
	 */
	public static int drawNumber(Graphics g, Image digits, int value, int x, int y, int cellW, boolean flag) {
		String text = String.valueOf(Math.abs(value));
		for (int i = 0; i < text.length(); i++) {
			drawImageRegion(g, digits, x + i * cellW, y, (text.charAt(i) - '0') * cellW, 0, cellW, digits.getHeight());
		}
		return text.length() * cellW;
	}

	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Returns a random number from min to max, both included.
	 */
	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Sorts a[lo..hi] in place by c.compare(x, y, key, desc), keeping the order of equal elements;
	 * nulls go to the end.
	 */
	public static void sort(Object[] a, int lo, int hi, boolean desc, int key, SortComparator c) {
		for (int i = lo + 1; i <= hi; i++) {
			Object item = a[i];
			int j = i - 1;
			while (j >= lo && item != null && (a[j] == null || c.compare(a[j], item, key, desc) > 0)) {
				a[j + 1] = a[j];
				j--;
			}
			a[j + 1] = item;
		}
	}

	/**
	 * Splits s at every sep; empty pieces are left out.
	 */
	public static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(sep, start);
			if (end < 0) {
				end = s.length();
			}
			if (end > start) {
				parts.addElement(s.substring(start, end));
			}
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Returns the length in characters of the longest item.
	 */
	public static int longestLength(String[] items) {
		int longest = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() > longest) {
				longest = items[i].length();
			}
		}
		return longest;
	}

	/**
	 * Replaces every occurrence of tags[i] in text with values[i].
	 */
	public static String replaceTags(String text, String[] tags, String[] values) {
		for (int i = 0; i < tags.length; i++) {
			StringBuffer result = new StringBuffer();
			int start = 0;
			int found = text.indexOf(tags[i]);
			while (found >= 0) {
				result.append(text.substring(start, found)).append(values[i]);
				start = found + tags[i].length();
				found = text.indexOf(tags[i], start);
			}
			result.append(text.substring(start));
			text = result.toString();
		}
		return text;
	}

	public static int readByte(InputStream in) throws IOException {
		return ResourceArchive.readByte(in);
	}

	public static int readShort(InputStream in, int order) throws IOException {
		return ResourceArchive.readShort(in, order);
	}

	public static int readInt(InputStream in, int order) throws IOException {
		return ResourceArchive.readInt(in, order);
	}

	public static String readString(InputStream in, int order) throws IOException {
		byte[] bytes = new byte[readShort(in, order)];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) readByte(in);
		}
		return new String(bytes, "UTF-8");
	}
}
