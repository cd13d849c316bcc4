/*
 * A table read from a .db resource. The file is UTF-8 text, one line per row and one tab between
 * cells. Its first line gives the type of each column: S for text, H for a short, I for an int.
 * Every other line is a row with one cell per column; empty lines are skipped and a line may end
 * in CR LF. getColumn gives a column as String[], short[] or int[] by its type; getRow gives a row
 * as text. Column 0 is the key that getRow(String) looks for.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class DataTable {
	private String[][] rows;
	private Object[] columns;

	private DataTable() {
	}

	public static DataTable open(String path) throws IOException {
		InputStream in = DataTable.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		String text = new String(out.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() > 0) {
				lines.addElement(splitCells(line));
			}
			start = end + 1;
		}
		String[] types = (String[]) lines.elementAt(0);
		DataTable table = new DataTable();
		table.rows = new String[lines.size() - 1][];
		for (int r = 0; r < table.rows.length; r++) {
			table.rows[r] = (String[]) lines.elementAt(r + 1);
		}
		table.columns = new Object[types.length];
		for (int c = 0; c < types.length; c++) {
			if (types[c].equals("H")) {
				short[] column = new short[table.rows.length];
				for (int r = 0; r < column.length; r++) {
					column[r] = Short.parseShort(table.rows[r][c]);
				}
				table.columns[c] = column;
			} else if (types[c].equals("I")) {
				int[] column = new int[table.rows.length];
				for (int r = 0; r < column.length; r++) {
					column[r] = Integer.parseInt(table.rows[r][c]);
				}
				table.columns[c] = column;
			} else {
				String[] column = new String[table.rows.length];
				for (int r = 0; r < column.length; r++) {
					column[r] = table.rows[r][c];
				}
				table.columns[c] = column;
			}
		}
		return table;
	}

	private static String[] splitCells(String line) {
		Vector cells = new Vector();
		int start = 0;
		int end;
		while ((end = line.indexOf('\t', start)) >= 0) {
			cells.addElement(line.substring(start, end));
			start = end + 1;
		}
		cells.addElement(line.substring(start));
		String[] result = new String[cells.size()];
		cells.copyInto(result);
		return result;
	}

	public Object getColumn(int c) {
		return columns[c];
	}

	public String[] getRow(int r) {
		return rows[r];
	}

	/**
	 * Returns the first row whose column 0 equals key, or null.
	 */
	public String[] getRow(String key) {
		for (int r = 0; r < rows.length; r++) {
			if (rows[r][0].equals(key)) {
				return rows[r];
			}
		}
		return null;
	}

	public void close() {
		rows = null;
		columns = null;
	}
}
