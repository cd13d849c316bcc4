/*
 * Builds the game's binary data from readable sources: java tools/PackData.java <srcdir> <outdir>
 * Every file under srcdir stands at the resource path it is made for (srcdir/logo.s is the script "/logo.s").
 *
 * Scripts (*.s): one statement a line; '#' starts a comment outside a string; blank lines are skipped.
 *   proc NAME                  starts the procedure NAME (what ScriptContext.run(NAME) runs)
 *   NAME:                      marks a jump target in the current procedure
 *   call OBJ.API ARG ...       pushes the ARGs in order, then calls API on OBJ (main, map, event, temp, note, ... or
 *                              self, the context's own listener) with that many arguments
 *   push ARG                   pushes one value
 *   cmp eq|ne|lt|le|gt|ge      pops b and a, pushes 1 if "a op b" holds, else 0
 *   jz NAME                    pops a value and jumps to NAME if it is 0
 *   jmp NAME                   jumps to NAME
 *   end                        ends the run (so does the end of the procedure)
 * ARG is an integer, true or false (1 or 0), a "string" (\" \\ and \n escaped), or result (what the last call
 * returned). Each statement becomes the instructions that ScriptContext describes, one instruction a code line; the
 * compiled file is what ScriptLoader reads, and it is stored in the .rc pack that ScriptLoader.loadFromResource
 * opens for its name, under the entry name it asks for (ResourceArchive reads the pack).
 *
 * The files below are written in the binary form of the same name, one statement a line ('#' comment):
 * Maps (*.map, for ResourcePaths):
 *   name ID | tileset FILE.set | events FILE.eve, or - for none (FILEs relative to the map's directory)
 *   size COLS ROWS | layer, then ROWS lines of COLS tile numbers ('.' = empty) | object TYPE DEPTH X Y ID CAMP
 * Tilesets (*.set, for TileSheet; the image is the same name + ".png"):
 *   size TILEW TILEH | grid COLS ROWS (tiles in the image) | tile ORDER DELAY JUMP FLAGS NUMBER [TILE ...],
 *   one tile line per tile of the image, in order (Tile tells what the numbers mean)
 * Event lists (*.eve, for FrameEntry): event ID COL ROW SCRIPT
 * Sprites (*.sprite, for AnimatedSprite): frame X Y W H DX DY [PX PY ...] | action PLAYS FRAME[:TICKS] ...
 * Any other file (.db tables, .ini files, ...) is copied as it is.
 * Placeholder images (/placeholders.txt): /PATH.png WIDTH HEIGHT RRGGBB, one flat PNG a line; a line of only
 *   /PATH.mid is a silent MIDI file.
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

public class PackData {
	/** pack name ("/ss.rc") to a Vector of Object[] { entry name, byte[] data } */
	static Hashtable packs = new Hashtable();

	public static void main(String[] args) throws Exception {
		File src = new File(args[0]);
		File out = new File(args[1]);
		Vector files = new Vector();
		listFiles(src, files);
		for (int i = 0; i < files.size(); i++) {
			File file = (File) files.elementAt(i);
			String name = src.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
			name = "/" + name;
			// one line per source kind
			if (name.endsWith(".s")) {
				addToPack(name, compileScript(file));
			} else if (name.endsWith(".map")) {
				writeFile(out, name, writeMap(file));
			} else if (name.endsWith(".set")) {
				writeFile(out, name, writeTileset(file));
			} else if (name.endsWith(".eve")) {
				writeFile(out, name, writeEvents(file));
			} else if (name.endsWith(".sprite")) {
				writeFile(out, name, writeSprite(file));
			} else if (name.equals("/placeholders.txt")) {
				writePlaceholders(file, out);
			} else {
				writeFile(out, name, Files.readAllBytes(file.toPath()));
			}
		}
		writePacks(out);
	}

	static void listFiles(File dir, Vector files) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		Arrays.sort(list);
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				listFiles(list[i], files);
			} else {
				files.addElement(list[i]);
			}
		}
	}

	static void fail(File file, int line, String message) {
		throw new RuntimeException(file + ":" + line + ": " + message);
	}

	// ---- scripts

	static final int PUSHI = 1, PUSHS = 2, CALL = 3, RESULT = 4, CMP = 5, JZ = 6, JMP = 7, END = 8;
	static final String[] RELATIONS = { "eq", "ne", "lt", "le", "gt", "ge" };

	static byte[] compileScript(File file) throws IOException {
		Vector strings = new Vector();
		Vector names = new Vector();
		Vector procNames = new Vector();
		Vector procCodes = new Vector();
		Vector code = null;
		Hashtable targets = null;
		Vector jumps = null;
		Object[] lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray();
		for (int n = 1; n <= lines.length + 1; n++) {
			Vector words = n <= lines.length ? split(file, n, (String) lines[n - 1]) : null;
			if (words != null && words.size() == 0) {
				continue;
			}
			String op = words == null ? "proc" : (String) words.elementAt(0);
			if (op.equals("proc")) {
				if (code != null) {
					// patch the jumps of the procedure that ends here
					for (int j = 0; j < jumps.size(); j++) {
						Object[] jump = (Object[]) jumps.elementAt(j);
						Integer target = (Integer) targets.get(jump[1]);
						if (target == null) {
							fail(file, ((Integer) jump[2]).intValue(), "no label " + jump[1]);
						}
						byte[] instruction = (byte[]) code.elementAt(((Integer) jump[0]).intValue());
						instruction[1] = (byte) (target.intValue() >> 8);
						instruction[2] = (byte) target.intValue();
					}
				}
				if (words == null) {
					break;
				}
				expect(file, n, words, 2);
				code = new Vector();
				targets = new Hashtable();
				jumps = new Vector();
				procNames.addElement(words.elementAt(1));
				procCodes.addElement(code);
				continue;
			}
			if (code == null) {
				fail(file, n, "statement before the first proc");
			}
			if (words.size() == 1 && op.endsWith(":") && !op.startsWith("\"")) {
				targets.put(op.substring(0, op.length() - 1), Integer.valueOf(code.size()));
			} else if (op.equals("push")) {
				expect(file, n, words, 2);
				code.addElement(push(file, n, (String) words.elementAt(1), strings));
			} else if (op.equals("call")) {
				if (words.size() < 2) {
					fail(file, n, "call needs OBJ.API");
				}
				String target = (String) words.elementAt(1);
				int dot = target.indexOf('.');
				if (dot <= 0 || dot == target.length() - 1) {
					fail(file, n, "call needs OBJ.API");
				}
				for (int i = 2; i < words.size(); i++) {
					code.addElement(push(file, n, (String) words.elementAt(i), strings));
				}
				String obj = target.substring(0, dot);
				int objIndex = obj.equals("self") ? 0xFFFF : indexOf(names, obj);
				int apiIndex = indexOf(names, target.substring(dot + 1));
				code.addElement(new byte[] { CALL, (byte) (objIndex >> 8), (byte) objIndex,
						(byte) (apiIndex >> 8), (byte) apiIndex, (byte) (words.size() - 2) });
			} else if (op.equals("cmp")) {
				expect(file, n, words, 2);
				int rel = Arrays.asList(RELATIONS).indexOf(words.elementAt(1));
				if (rel < 0) {
					fail(file, n, "cmp needs one of eq ne lt le gt ge");
				}
				code.addElement(new byte[] { CMP, (byte) rel });
			} else if (op.equals("jz") || op.equals("jmp")) {
				expect(file, n, words, 2);
				jumps.addElement(new Object[] { Integer.valueOf(code.size()), words.elementAt(1), Integer.valueOf(n) });
				code.addElement(new byte[] { (byte) (op.equals("jz") ? JZ : JMP), 0, 0 });
			} else if (op.equals("end")) {
				expect(file, n, words, 1);
				code.addElement(new byte[] { END });
			} else {
				fail(file, n, "unknown statement " + op);
			}
		}

		// the format ScriptLoader reads; no preloaded scripts, no label table, no variables
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(0);
		data.writeInt(0);
		data.writeInt(0);
		writeStrings(data, strings);
		writeStrings(data, names);
		data.writeInt(procNames.size());
		for (int p = 0; p < procNames.size(); p++) {
			data.writeUTF((String) procNames.elementAt(p));
			data.writeInt(0);
			Vector lineCode = (Vector) procCodes.elementAt(p);
			data.writeInt(lineCode.size());
			for (int k = 0; k < lineCode.size(); k++) {
				byte[] instruction = (byte[]) lineCode.elementAt(k);
				data.writeInt(instruction.length);
				data.write(instruction);
			}
		}
		data.flush();
		return bytes.toByteArray();
	}

	static void expect(File file, int line, Vector words, int count) {
		if (words.size() != count) {
			fail(file, line, words.elementAt(0) + " takes " + (count - 1) + " operand(s)");
		}
	}

	static byte[] push(File file, int line, String arg, Vector strings) {
		if (arg.startsWith("\"")) {
			int index = indexOf(strings, arg.substring(1));
			return new byte[] { PUSHS, (byte) (index >> 8), (byte) index };
		}
		if (arg.equals("result")) {
			return new byte[] { RESULT };
		}
		int value = 0;
		if (arg.equals("true")) {
			value = 1;
		} else if (!arg.equals("false")) {
			try {
				value = Integer.parseInt(arg);
			} catch (NumberFormatException e) {
				fail(file, line, "not a value: " + arg);
			}
		}
		return new byte[] { PUSHI, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	static int indexOf(Vector table, String s) {
		int index = table.indexOf(s);
		if (index < 0) {
			index = table.size();
			table.addElement(s);
		}
		return index;
	}

	static void writeStrings(DataOutputStream data, Vector table) throws IOException {
		data.writeInt(table.size());
		for (int i = 0; i < table.size(); i++) {
			data.writeUTF((String) table.elementAt(i));
		}
	}

	/**
	 * The words of a line; a string word keeps its opening quote and loses its closing one, so "x" is the word "x.
	 */
	static Vector split(File file, int n, String line) {
		Vector words = new Vector();
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == '#') {
				break;
			}
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			StringBuffer word = new StringBuffer();
			if (c == '"') {
				word.append('"');
				i++;
				while (true) {
					if (i >= line.length()) {
						fail(file, n, "string not closed");
					}
					c = line.charAt(i++);
					if (c == '"') {
						break;
					}
					if (c == '\\' && i < line.length()) {
						c = line.charAt(i++);
						if (c == 'n') {
							c = '\n';
						}
					}
					word.append(c);
				}
			} else {
				while (i < line.length() && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != '#') {
					word.append(line.charAt(i++));
				}
			}
			words.addElement(word.toString());
		}
		return words;
	}

	// ---- .rc packs

	/**
	 * Puts data in the pack, and under the entry name, that ScriptLoader.loadFromResource derives from name.
	 */
	static void addToPack(String name, byte[] data) {
		String pack;
		if (name.indexOf('/', 1) == -1) {
			pack = "/ss.rc";
		} else {
			String[] path = splitPath(name);
			if (name.startsWith("/map")) {
				pack = "/" + path[1] + ".rc";
				name = name.substring(4);
			} else {
				pack = "/" + path[0] + ".rc";
			}
			if (path[0].equals("role")) {
				pack = "/ss.rc";
			}
		}
		Vector entries = (Vector) packs.get(pack);
		if (entries == null) {
			entries = new Vector();
			packs.put(pack, entries);
		}
		entries.addElement(new Object[] { name, data });
	}

	static String[] splitPath(String name) {
		Vector parts = new Vector();
		String[] pieces = name.split("/");
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].length() > 0) {
				parts.addElement(pieces[i]);
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	static void writePacks(File out) throws IOException {
		Enumeration names = packs.keys();
		while (names.hasMoreElements()) {
			String pack = (String) names.nextElement();
			File file = new File(out, pack.substring(1));
			file.getParentFile().mkdirs();
			FileOutputStream stream = new FileOutputStream(file);
			stream.write(pack((Vector) packs.get(pack)));
			stream.close();
		}
	}

	/**
	 * An .rc pack as ResourceArchive reads it (big-endian, format 1, stored). Each entry sits where
	 * ResourceArchive.findIndex looks for it: from (hash & 0x7FFFFFFF) % n on, the first free slot.
	 */
	static byte[] pack(Vector entries) throws IOException {
		int n = entries.size();
		Object[][] slots = new Object[n][];
		int[] hashes = new int[n];
		for (int e = 0; e < n; e++) {
			Object[] entry = (Object[]) entries.elementAt(e);
			int hash = ((String) entry[0]).toUpperCase().hashCode();
			int slot = (hash & 0x7FFFFFFF) % n;
			while (slots[slot] != null) {
				if (hashes[slot] == hash) {
					throw new RuntimeException(entry[0] + " and " + slots[slot][0] + " have the same hash");
				}
				slot = (slot + 1) % n;
			}
			slots[slot] = entry;
			hashes[slot] = hash;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(0x5243);
		data.writeByte(1);
		data.writeByte(1);
		data.writeInt(16);
		data.writeInt(16 + 16 * n);
		data.writeInt(n);
		for (int i = 0; i < n; i++) {
			data.writeInt(hashes[i]);
		}
		int offset = 0;
		for (int i = 0; i < n; i++) {
			int size = ((byte[]) slots[i][1]).length;
			data.writeInt(offset);
			data.writeInt(size);
			data.writeInt(0);
			offset += size;
		}
		for (int i = 0; i < n; i++) {
			data.write((byte[]) slots[i][1]);
		}
		data.flush();
		return bytes.toByteArray();
	}

	// ---- maps, tilesets, event lists, sprites and placeholder images

	/**
	 * The non-empty lines of a text source as word arrays; numbers[i] is the line number of lines[i].
	 */
	static Vector words(File file, Vector numbers) throws IOException {
		Object[] text = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray();
		Vector lines = new Vector();
		for (int n = 1; n <= text.length; n++) {
			Vector words = split(file, n, (String) text[n - 1]);
			if (words.size() > 0) {
				String[] line = new String[words.size()];
				words.copyInto(line);
				lines.addElement(line);
				numbers.addElement(Integer.valueOf(n));
			}
		}
		return lines;
	}

	static int number(File file, int n, String word) {
		try {
			return Integer.parseInt(word);
		} catch (NumberFormatException e) {
			fail(file, n, "not a number: " + word);
			return 0;
		}
	}

	static void writeLE16(DataOutputStream data, int v) throws IOException {
		data.writeByte(v);
		data.writeByte(v >> 8);
	}

	static void writeLE32(DataOutputStream data, int v) throws IOException {
		writeLE16(data, v);
		writeLE16(data, v >> 16);
	}

	/** A string as DataReader.readString(in, 0) reads it: big-endian u16 length, then UTF-8. */
	static void writeString(DataOutputStream data, String s) throws IOException {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		data.writeShort(bytes.length);
		data.write(bytes);
	}

	static void writeFile(File out, String name, byte[] data) throws IOException {
		File file = new File(out, name.substring(1));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** A map as ResourcePaths.load reads it. */
	static byte[] writeMap(File file) throws IOException {
		Vector numbers = new Vector();
		Vector lines = words(file, numbers);
		String name = "", tileset = "", events = "";
		int cols = 0, rows = 0, row = 0;
		byte[] layer = null;
		Vector layers = new Vector();
		ByteArrayOutputStream objectBytes = new ByteArrayOutputStream();
		DataOutputStream objects = new DataOutputStream(objectBytes);
		int objectCount = 0;
		for (int i = 0; i < lines.size(); i++) {
			String[] w = (String[]) lines.elementAt(i);
			int n = ((Integer) numbers.elementAt(i)).intValue();
			if (w[0].equals("name") && w.length == 2) {
				name = w[1];
			} else if (w[0].equals("tileset") && w.length == 2) {
				tileset = w[1];
			} else if (w[0].equals("events") && w.length == 2) {
				events = w[1].equals("-") ? "" : w[1];
			} else if (w[0].equals("size") && w.length == 3) {
				cols = number(file, n, w[1]);
				rows = number(file, n, w[2]);
			} else if (w[0].equals("layer") && w.length == 1) {
				if (layer != null && row != rows) {
					fail(file, n, "the layer before has " + row + " rows, not " + rows);
				}
				layer = new byte[cols * rows];
				layers.addElement(layer);
				row = 0;
			} else if (w[0].equals("object") && w.length == 7) {
				objects.writeByte(number(file, n, w[1]));
				objects.writeByte(number(file, n, w[2]));
				writeLE16(objects, number(file, n, w[3]));
				writeLE16(objects, number(file, n, w[4]));
				writeString(objects, w[5]);
				objects.writeByte(number(file, n, w[6]));
				objectCount++;
			} else {
				if (layer == null || row >= rows || w.length != cols) {
					fail(file, n, "expected a row of " + cols + " cells of a layer");
				}
				for (int c = 0; c < cols; c++) {
					layer[row * cols + c] = (byte) (w[c].equals(".") ? 0xFF : number(file, n, w[c]));
				}
				row++;
			}
		}
		if (layer != null && row != rows) {
			fail(file, lines.size(), "the last layer has " + row + " rows, not " + rows);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(0x424D4150);
		data.writeByte(1);
		writeString(data, name);
		writeString(data, tileset);
		writeString(data, events);
		writeLE16(data, cols);
		writeLE16(data, rows);
		data.writeByte(layers.size());
		for (int l = 0; l < layers.size(); l++) {
			data.write((byte[]) layers.elementAt(l));
		}
		writeLE16(data, objectCount);
		data.write(objectBytes.toByteArray());
		return bytes.toByteArray();
	}

	/** A BSET tileset as TileSheet.load reads it. */
	static byte[] writeTileset(File file) throws IOException {
		Vector numbers = new Vector();
		Vector lines = words(file, numbers);
		int tileW = 0, tileH = 0, cols = 0, rows = 0, count = 0;
		ByteArrayOutputStream tileBytes = new ByteArrayOutputStream();
		DataOutputStream tiles = new DataOutputStream(tileBytes);
		for (int i = 0; i < lines.size(); i++) {
			String[] w = (String[]) lines.elementAt(i);
			int n = ((Integer) numbers.elementAt(i)).intValue();
			if (w[0].equals("size") && w.length == 3) {
				tileW = number(file, n, w[1]);
				tileH = number(file, n, w[2]);
			} else if (w[0].equals("grid") && w.length == 3) {
				cols = number(file, n, w[1]);
				rows = number(file, n, w[2]);
			} else if (w[0].equals("tile") && w.length >= 6) {
				for (int j = 1; j <= 5; j++) {
					tiles.writeByte(number(file, n, w[j]));
				}
				tiles.writeByte(w.length - 6);
				for (int j = 6; j < w.length; j++) {
					writeLE32(tiles, number(file, n, w[j]));
				}
				count++;
			} else {
				fail(file, n, "expected size, grid or tile");
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(0x42534554);
		data.writeByte(1);
		writeLE16(data, tileW);
		writeLE16(data, tileH);
		writeLE16(data, cols);
		writeLE16(data, rows);
		writeLE32(data, count);
		data.write(tileBytes.toByteArray());
		return bytes.toByteArray();
	}

	/** A BEVE event list as FrameEntry.loadEntries reads it. */
	static byte[] writeEvents(File file) throws IOException {
		Vector numbers = new Vector();
		Vector lines = words(file, numbers);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(0x42455645);
		data.writeByte(1);
		writeLE32(data, lines.size());
		for (int i = 0; i < lines.size(); i++) {
			String[] w = (String[]) lines.elementAt(i);
			int n = ((Integer) numbers.elementAt(i)).intValue();
			if (!w[0].equals("event") || w.length != 5) {
				fail(file, n, "expected event ID COL ROW SCRIPT");
			}
			for (int j = 1; j <= 3; j++) {
				writeLE32(data, number(file, n, w[j]));
			}
			writeString(data, w[4]);
		}
		return bytes.toByteArray();
	}

	/** A .sprite file as AnimatedSprite.load reads it. */
	static byte[] writeSprite(File file) throws IOException {
		Vector numbers = new Vector();
		Vector lines = words(file, numbers);
		ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
		DataOutputStream frames = new DataOutputStream(frameBytes);
		ByteArrayOutputStream actionBytes = new ByteArrayOutputStream();
		DataOutputStream actions = new DataOutputStream(actionBytes);
		int frameCount = 0, actionCount = 0;
		for (int i = 0; i < lines.size(); i++) {
			String[] w = (String[]) lines.elementAt(i);
			int n = ((Integer) numbers.elementAt(i)).intValue();
			if (w[0].equals("frame") && w.length >= 7 && (w.length - 7) % 2 == 0) {
				for (int j = 1; j <= 6; j++) {
					frames.writeShort(number(file, n, w[j]));
				}
				frames.writeByte((w.length - 7) / 2);
				for (int j = 7; j < w.length; j++) {
					frames.writeShort(number(file, n, w[j]));
				}
				frameCount++;
			} else if (w[0].equals("action") && w.length >= 3) {
				actions.writeByte(number(file, n, w[1]));
				actions.writeShort(w.length - 2);
				for (int j = 2; j < w.length; j++) {
					int colon = w[j].indexOf(':');
					int frame = number(file, n, colon < 0 ? w[j] : w[j].substring(0, colon));
					if (frame >= frameCount) {
						fail(file, n, "no frame " + frame + " above this line");
					}
					actions.writeShort(frame);
					actions.writeByte(colon < 0 ? 1 : number(file, n, w[j].substring(colon + 1)));
				}
				actionCount++;
			} else {
				fail(file, n, "expected frame X Y W H DX DY [PX PY ...] or action PLAYS FRAME[:TICKS] ...");
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(0x4B535031);
		data.writeShort(frameCount);
		data.write(frameBytes.toByteArray());
		data.writeShort(actionCount);
		data.write(actionBytes.toByteArray());
		return bytes.toByteArray();
	}

	/** A MIDI file (format 0, one track) that only sets a tempo and ends after one beat: silence. */
	static final byte[] SILENT_MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 11,
			0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 96, (byte) 0xFF, 0x2F, 0 };

	/** Writes each placeholder the list names: a PNG of one colour, or a silent MIDI file. */
	static void writePlaceholders(File file, File out) throws IOException {
		Vector numbers = new Vector();
		Vector lines = words(file, numbers);
		for (int i = 0; i < lines.size(); i++) {
			String[] w = (String[]) lines.elementAt(i);
			int n = ((Integer) numbers.elementAt(i)).intValue();
			if (w.length == 1 && w[0].startsWith("/") && w[0].endsWith(".mid")) {
				writeFile(out, w[0], SILENT_MIDI);
				continue;
			}
			if (w.length != 4 || !w[0].startsWith("/")) {
				fail(file, n, "expected /PATH.png WIDTH HEIGHT RRGGBB or /PATH.mid");
			}
			int width = number(file, n, w[1]);
			int height = number(file, n, w[2]);
			int rgb = 0;
			try {
				rgb = Integer.parseInt(w[3], 16);
			} catch (NumberFormatException e) {
				fail(file, n, "not a colour: " + w[3]);
			}
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					image.setRGB(x, y, rgb);
				}
			}
			File png = new File(out, w[0].substring(1));
			png.getParentFile().mkdirs();
			ImageIO.write(image, "png", png);
		}
	}
}
