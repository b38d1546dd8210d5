package ee.brivono.framework.mobile.model;

/**
 * The controller's chosen payment option field. The program reads no member of it.
 */
public class PaymentOption {
}
