package ee.brivono.framework.mobile.model;

/**
 * The controller's zone list fields (all and nearby zones). The program reads no member of them.
 */
public class ZoneList {
}
