/*
 * Abstract holder of one value that can be read, replaced or rendered with a pattern string.
 */
package ee.brivono.framework.mobile.items;

public abstract class ItemValue {
	public abstract String convert(String pattern);

	public abstract Object getValue();

	public abstract void setValue(Object value);
}
