/*
 * Plain holder for a map's name, version and byte tile grid.
 */
package unnamed;

public class MapData
{
  String name;
  int version;
  byte[][] tiles;
}
