package ee.brivono.framework.mobile.model;

/**
 * A parking payment as handed to the controller's isPaymentPending hook. The program reads no member of it.
 */
public class ParkingPayment {
}
