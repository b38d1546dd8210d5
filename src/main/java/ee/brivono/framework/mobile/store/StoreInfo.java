package ee.brivono.framework.mobile.store;

/**
 * The store that a permit's car button opens (PermitDetails' store options).
 */
public interface StoreInfo {
}
