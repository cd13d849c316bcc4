/*
 * Reads key=value lines from a stream into a Hashtable of trimmed strings and answers lookups with
 * defaults. load clears earlier entries and the detected encoding, then pulls lines through
 * readLine, which fixes the encoding from the first byte of the stream. Lines that are empty,
 * start with ';' or lack '=' are skipped, and a repeated key keeps its last value.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class IniReader {
	Hashtable entries;
	/**
	 * Holds -1 until the first line is read, then 0 for single-byte text or 1 for two-byte
	 * little-endian text; it is reset on every load.
	 */
	int encoding;

	public IniReader() {
		this.entries = new Hashtable();
		this.encoding = -1;
	}

	public void clear() {
		this.entries.clear();
		this.encoding = -1;
	}

	public boolean load(InputStream str) {
		this.clear();
		if (str == null) {
			return false;
		}
		try {
			while (true) {
				String text = this.readLine(str);
				if (text == null) {
					break;
				}
				if (text.equals("")) {
					continue;
				}
				if (text.charAt(0) == ';') {
					continue;
				}
				int pos = text.indexOf("=");
				if (pos == -1) {
					continue;
				}
				String key = text.substring(0, pos);
				String value = text.substring(pos + 1, text.length());

				key = key.trim();
				value = value.trim();

				this.entries.put(key, value);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean loadFromResource(String str) {
		InputStream instream = this
				.getClass().getResourceAsStream(str);
		if (instream == null) {
			Debug.log(new StringBuffer().append("KConfig open() can not found !")
					.append(str).toString());
			return false;
		}
		boolean loaded = this
				.load(instream);
		try {
			instream.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return loaded;
	}

	// 首次读取时识别编码：0xFF开头按UTF-16LE读取，否则按单字节读取。
	private String readLine(InputStream stream) throws IOException {
		StringBuffer line = new StringBuffer();
		int first = stream.read();
		int second = 0;
		if (first == -1) {
			return null;
		}
		if (this.encoding == -1) {
			if (first == 0xff) {
				// After the 0xFF byte one more byte is skipped as part of a two-byte mark, and
				// then both bytes of the first character are read.
				stream.skip(1L);
				first = stream.read();
				second = stream.read();
				this.encoding = 1;
			} else {
				this.encoding = 0;
			}
		} else if (this.encoding == 1) {
			second = stream.read();
		}
		switch (this.encoding) {
		default:
			return null;
		case 0:
			while (first != -1) {
				// A carriage return ends the line and the single byte after it is skipped, so CR
				// LF endings leave no stray LF.
				if (first == 0x0d) {
					stream.skip(1L);
					break;
				}
				line.append((char) first);
				first = stream.read();
			}
			return line.toString();
		case 1:
			while (first != -1 && second != -1) {
				if (first == 0x0d && second == 0) {
					stream.skip(2L);
					break;
				}
				// Takes the low byte first, so the bytes 0x41 0x00 give 'A'.
				line.append((char) ((first & 0xFF) | ((second & 0xFF) << 8)));
				first = stream.read();
				second = stream.read();
			}
			return line.toString();
		case 2:
			return line.toString();
		}
	}

	public int getInt(String key, int defVal) {
		String value = (String) this.entries.get(key);
		if (value == null) {
			return defVal;
		}
		// Integer.parseInt throws NumberFormatException when the value is not numeric.
		return Integer.parseInt(value);
	}

	public String getString(String key, String defVal) {
		String value = (String) this.entries.get(key);
		if (value == null) {
			return defVal;
		}
		return value;
	}

	public int size() {
		return this.entries.size();
	}

	/**
	 * Joins the values stored under the keys "0", "1" and so on up to size()-1; a missing number
	 * appends the text null.
	 */
	public String joinValues() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < this.entries.size(); ++i) {
			result.append((String) this.entries.get(new StringBuffer()
					.append("").append(i).toString()));
		}
		return result.toString();
	}

	/**
	 * Fills target[i] with the value for key i, or with an empty string when the key is absent; a
	 * null array does nothing.
	 */
	public void readIndexedStrings(String[] target) {
		for (int i = 0; target != null && i < target.length; ++i) {

			target[i] = this
					.getString(new StringBuffer().append("").append(i).toString(),
							"");
		}
	}
}
