/*
 * Callback a map layer calls once for each object its map file places, while the map loads.
 */
package unnamed;

public interface Style
{
	public boolean addDialog(int type, int depth, int x, int y, String id, int camp);
}
