/*
 * Abstract list of ItemValue entries with a size and lookup by index.
 */
package ee.brivono.framework.mobile.items;

public abstract class ItemList {
	public abstract int size();

	public abstract ItemValue get(int index);
}
