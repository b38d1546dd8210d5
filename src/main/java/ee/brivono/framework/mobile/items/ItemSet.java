/*
 * Abstract collection of ItemValue rows fetched by row number, with a size.
 */
package ee.brivono.framework.mobile.items;

public abstract class ItemSet {
	public abstract int size();

	public abstract ItemValue get(int row);
}
