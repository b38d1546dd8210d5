/*
 * Abstract ItemList subtype that adds no members of its own.
 */
package ee.brivono.framework.mobile.items;

public abstract class FixedItemList extends ItemList {
}
