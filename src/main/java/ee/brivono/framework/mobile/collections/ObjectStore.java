package ee.brivono.framework.mobile.collections;

/**
 * The controller's object store field. The program reads no member of it.
 */
public class ObjectStore {
}
