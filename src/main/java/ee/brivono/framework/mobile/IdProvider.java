package ee.brivono.framework.mobile;

/**
 * Gives an int identifier for an object.
 */
public interface IdProvider {
    public int getId();
}
