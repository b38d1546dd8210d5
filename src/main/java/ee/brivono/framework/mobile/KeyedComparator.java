package ee.brivono.framework.mobile;

/**
 * Compares an object against a Tag key instead of against a second object.
 */
public interface KeyedComparator {
    public int compare(Object o, Tag key);
}
