package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.AmountEntry;
import com.b.permit.response.PaymentMethod;
import com.b.permit.response.PaymentResponse;
import com.b.permit.response.PaymentStatus;
import com.b.permit.response.PendingServiceResponse;
import com.b.permit.response.PermitContainer;
import com.b.permit.response.PermitEntry;
import com.b.permit.response.PermitInfo;
import com.b.permit.response.PermitList;
import com.b.permit.response.PermitRecord;
import com.b.permit.response.PermitsResponse;
import com.b.permit.response.ProductRecord;
import com.b.permit.response.RateRecord;
import com.b.permit.response.RedemptionResponse;

import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.CarInfo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.parking.ParkingServiceStub;

/**
 * Funds, permits and vouchers on the parking service stand-in, through the app's
 * request and parsers; lists are read where the app's callers read them.
 */
@RunWith(RobolectricTestRunner.class)
public class FundsPermitsServiceTest {
    private ParkingServiceStub stub;

    @Before
    public void startService() throws Exception {
        stub = ParkingServiceStub.start(0);
    }

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void cardTopUpShowsInTheBalance() throws Exception {
        ServiceClient app = new ServiceClient(stub, "15551230004").register("1234");
        PendingServiceResponse fund = app.call("account_fund", new PendingServiceResponse(), "services", "parking",
                "partnerID", "*", "data", ",3", "psrAPIOps", "account_fund,payment_start");
        assertEquals("API", fund.pendingServiceInterface);
        // the card-entry service at the pending-service URL: payment_list (GET), then addSP
        PaymentResponse list = app.send("payment_list", new PaymentResponse(true), null, fund.pendingServiceURL);
        PaymentMethod visa = (PaymentMethod) list.methodsList.items.elementAt(0);
        assertTrue(visa.isCardPayment());
        Hashtable card = new Hashtable();
        card.put(visa.findField("PAN").ref, "4012888888881881");
        card.put(visa.findField("validThru").ref, "09/32");
        card.put(visa.findField("CSC").ref, "123");
        PaymentResponse added = app.send("addSP", new PaymentResponse(true), card, fund.pendingServiceURL);
        assertTrue(added.isActive());

        String amount = ((AmountEntry) list.amounts.amounts.elementAt(1)).getValue();
        PaymentStatus payment = app.call("payment_start", new PaymentStatus(), "data", added.sourceId + "," + amount);
        assertFalse(payment.isPaid());
        PaymentStatus checked = app.call("payment_check", new PaymentStatus(), "data", payment.paymentId);
        assertTrue(checked.isPaid());
        assertTrue(checked.isCompleted());
        assertEquals(20.0, app.call("account_check", new Account2(), "data", "wallet").availableFunds, 0.0);
    }

    @Test
    public void permitIsBoughtForAStoredCarAndListed() throws Exception {
        ServiceClient app = new ServiceClient(stub, "15551230005").register("1234");
        PermitsResponse search = app.call("permit_search", new PermitsResponse(), "data", "SPR");
        PermitEntry garage = (PermitEntry) search.items.elementAt(1);
        assertEquals("GAR", garage.permitCode);
        PermitContainer permit = app.call("permit_verify", new PermitContainer(), "data", garage.permitCode);
        RateRecord day = (RateRecord) permit.rates.items.elementAt(1);
        assertEquals(86400, day.issuingPeriodSec);
        LocalDate from = LocalDate.now().plusDays(7);
        // as PermitController's purchase task builds it, the date from the picker in ISO form
        String data = garage.permitCode + "," + day.rateId + "," + garage.targetType + ",ABC123,"
                + from + "T00:00:00@" + search.timezoneId;

        // a car not on the account: the app stores it and tries again
        assertEquals("err_illegal_subject", app.failure("permit_purchase", new PermitRecord(), "data", data).url);
        Account2 account = app.call("car_store", new Account2(), "data", "ABC123");
        assertEquals("ABC123", ((CarInfo) account.carsList.items.elementAt(0)).name);
        assertEquals("err_funds_insufficient", app.failure("permit_purchase", new PermitRecord(), "data", data).url);
        app.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        PermitRecord bought = app.call("permit_purchase", new PermitRecord(), "data", data);
        assertEquals("$8.00", bought.totalChargeText);
        assertEquals("ABC123", bought.subject);

        PermitInfo listed = (PermitInfo) app.call("permit_list", new PermitList()).items.elementAt(0);
        assertEquals(bought.permitId, listed.permitId);
        assertEquals(from.atStartOfDay(ZoneId.of(search.timezoneId)).toEpochSecond(), listed.activateTime);
        assertEquals(86400, listed.invalidateTime - listed.activateTime);
        // one garage pass only
        assertTrue(app.failure("permit_purchase", new PermitRecord(), "data", data).url
                .startsWith("err_purchase_permit_limit_reached"));
    }

    @Test
    public void voucherRedeemsOnceAndUnknownCodesAreRefused() throws Exception {
        ServiceClient app = new ServiceClient(stub, "15551230006").register("1234");
        RedemptionResponse redeemed = app.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        assertEquals(10.0, redeemed.valueRedeemed, 0.0);
        assertEquals(10.0, redeemed.creditFunds, 0.0);
        assertEquals("err_voucher_used", app.failure("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10").url);
        assertEquals("err_voucher_unknown", app.failure("valuecard_activate", new RedemptionResponse(), "data", "NOPE").url);
        assertEquals("err_product_unknown", app.failure("product_verify", new ProductRecord(),
                "triggeredBy", "manual", "isLabel", "1", "data", "NOPE").url);
        assertEquals("err_permit_unknown", app.failure("permit_verify", new PermitContainer(), "data", "NOPE").url);
        assertEquals(10.0, app.call("account_check", new Account2(), "data", "wallet").availableFunds, 0.0);
    }
}
