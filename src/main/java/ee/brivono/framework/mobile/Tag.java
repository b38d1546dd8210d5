package ee.brivono.framework.mobile;

/**
 * Empty interface; it declares no methods for implementers to provide.
 */
public interface Tag {
}
