/*
 * Checks that DataTable.open reads /test/table.db into columns typed by their header (int, String,
 * short arrays) and into text rows, fetched by index or by a column-zero value.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DataTableTest {
	@Test
	public void columnsTakeTheTypeOfTheHeader() throws Exception {
		DataTable table = DataTable.open("/test/table.db");
		assertArrayEquals(new int[] { 7, 12 }, (int[]) table.getColumn(0));
		assertArrayEquals(new String[] { "金币", "" }, (String[]) table.getColumn(1));
		assertArrayEquals(new short[] { -3, 300 }, (short[]) table.getColumn(2));
	}

	@Test
	public void rowsAreTextAndFoundByColumnZero() throws Exception {
		DataTable table = DataTable.open("/test/table.db");
		// Row 1 renders each cell as text: the int 12, the empty string and the short 300.
		assertArrayEquals(new String[] { "12", "", "300" }, table.getRow(1));
		assertEquals("金币", table.getRow("7")[1]);
		// A key missing from column zero yields null.
		assertNull(table.getRow("8"));
	}
}
