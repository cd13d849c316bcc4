/*
 * Orders two objects for DataReader.sort: negative, zero or positive as a comes before, with or
 * after b. key picks what is compared and desc reverses the order.
 */
package unnamed;

public interface SortComparator
{
	public int compare(Object a, Object b, int key, boolean desc);
}
