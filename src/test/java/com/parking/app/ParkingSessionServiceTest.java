package com.parking.app;

import static org.junit.Assert.assertEquals;

import com.b.permit.response.RedemptionResponse;

import ee.brivono.framework.mobile.DurationFormatter;
import ee.brivono.framework.mobile.android.AndroidHelper;
import ee.brivono.framework.mobile.model.ComboItem;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.Rate;
import ee.brivono.framework.mobile.model.ServiceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.parking.ParkingServiceStub;

/**
 * A parking session on the service stand-in, priced by zone 101's tariff ($2.40 an
 * hour), through the app's request and parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingSessionServiceTest {
    private ParkingServiceStub stub;

    @Before
    public void startService() throws Exception {
        stub = ParkingServiceStub.start(0);
    }

    @After
    public void stopService() {
        stub.stop();
    }

    /** ParkingController.createOperation's parser for parking_verify, with its getSession() durations. */
    private static ParkingZoneParser zoneParser() {
        return new ParkingZoneParser(() -> true, DurationFormatter.createFormatter(key -> key,
                AndroidHelper.getSerializerFactory(), false, () -> -1));
    }

    @Test
    public void sessionStartsExtendsAndStopsAtTheTariffPrice() throws Exception {
        ServiceClient app = new ServiceClient(stub, "15551230002").register("1234");
        app.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        ParkingZoneParser zone = app.call("parking_verify", zoneParser(),
                "services", "parking", "data", "101", "partnerID", "SPRPARK", "triggeredBy", "manual");
        assertEquals("101", zone.getLabel());
        assertEquals("$2.40/h", ((Rate) zone.rates.elementAt(0)).costText);
        StringBuilder durations = new StringBuilder();
        for (Object option : zone.durations.getOptions()) {
            durations.append(((ComboItem) option).getValue()).append(' ');
        }
        assertEquals("15 30 60 120 240 ", durations.toString());

        // data as the start task builds it: label, the form's ",PLATE" suffix, the duration
        ParkingSession started = app.call("parking_start", new ParkingSession(), "partnerID", zone.partnerId,
                "data", zone.getLabel() + ",ABC123,60", "psrAPIOps", "account_fund,payment_start");
        assertEquals(1, started.fetchRatingUrl());
        assertEquals(1, started.recordVersion);
        assertEquals(3600, started.anticipatedStopTime - started.startTime);
        assertEquals(2.40, started.totalCharge, 1e-9);

        ParkingSession extended = app.call("parking_extend", new ParkingSession(), "data", "30," + started.sessionID);
        assertEquals(2, extended.recordVersion);
        assertEquals(started.anticipatedStopTime + 1800, extended.anticipatedStopTime);
        assertEquals(3.60, extended.totalCharge, 1e-9);

        // stopped at once: one minute is charged and debited
        ParkingSession stopped = app.call("parking_stop", new ParkingSession(), "data", started.sessionID);
        assertEquals(2, stopped.fetchRatingUrl());
        assertEquals(3, stopped.recordVersion);
        assertEquals(0.04, stopped.totalCharge, 1e-9);
        assertEquals(9.96, stopped.usableFunds, 1e-9);
        assertEquals("err_park_none", app.failure("parking_stop", new ParkingSession(), "data", started.sessionID).url);
    }

    @Test
    public void unknownZoneMissingDataAndAnEmptyBalanceAreRefused() throws Exception {
        ServiceClient app = new ServiceClient(stub, "15551230003").register("1234");
        assertEquals("err_zone_unknown", app.failure("parking_verify", zoneParser(),
                "services", "parking", "data", "999", "partnerID", "SPRPARK").url);
        assertEquals("err_missing_field", app.failure("parking_start", new ParkingSession(), "partnerID", "SPRPARK").url);
        // no balance: the payment_start request that the start task turns into the funding flow
        ServiceException noFunds = app.failure("parking_start", new ParkingSession(), "partnerID", "SPRPARK",
                "data", "101,ABC123,60", "psrAPIOps", "account_fund,payment_start");
        assertEquals("API", noFunds.response.pendingServiceInterface);
        assertEquals("payment_start", noFunds.response.pendingServiceOperation);
    }
}
