/*
 * Checks that DataReader.split cuts at the separator and drops empty pieces from leading,
 * trailing, doubled or separator-only input.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DataReaderTest {
	@Test
	public void splitDropsEmptyPieces() {
		assertArrayEquals(new String[] { "role", "x.s" }, DataReader.split("/role//x.s/", '/'));
		assertArrayEquals(new String[] { "a", "b" }, DataReader.split("a,b", ','));
		assertArrayEquals(new String[0], DataReader.split(",,", ','));
	}
}
