/*
 * Adapts a permit record to the session view interfaces, deriving its texts from the permit's
 * info, subject, status and visual id. Only the status issued counts as active. Start and stop
 * times are cut out of the info text, and ??? ??? is returned when the markers are not found. It
 * reports itself as its own user and returns fixed values for bike, store, version, access code
 * and update state.
 */
package com.b.a.ticket;

import com.b.permit.response.PermitRecord;
import com.codename1.l.t;
import ee.brivono.framework.mobile.net.Context2;
import ee.brivono.framework.mobile.net.ParkingSessionView;

public class TicketView implements Context2, ParkingSessionView {
    private PermitRecord permit;

    public TicketView(PermitRecord permit) {
        this.permit = permit;
    }

    @Override
    public String getKey() {
        // Plain concatenation with no separators, so different field splits can produce the same
        // key.
        return permit.info + permit.subject + permit.status;
    }

    @Override
    public boolean isInactive() {
        // A null status, or any other value including different casing, counts as inactive.
        return !"issued".equals(permit.status);
    }

    // Text between "from " and " to" in the permit info
    @Override
    public String getStartTimeText() {
        int idx = permit.info.indexOf("from ");
        // Requires idx > 0, so a "from " at the very start of info is treated as missing. For
        // "Valid from 10:00 to 12:00." the start index is 6 and the result is "10:00".
        if (idx > 0) {
            int endIdx = permit.info.indexOf(" to", idx);
            if (endIdx > 0) {
                return permit.info.substring(idx + "from ".length(), endIdx);
            }
        }
        return "??? ???";
    }

    // Text between "to " and the following "." in the permit info
    @Override
    public String getAnticipatedStopTimeText() {
        // Takes the first "to " anywhere, even at the end of a longer word. For "Valid from 10:00
        // to 12:00." the result is "12:00".
        int idx = permit.info.indexOf("to ");
        if (idx > 0) {
            int endIdx = permit.info.indexOf(".", idx);
            if (endIdx > 0) {
                return permit.info.substring(idx + "to ".length(), endIdx);
            }
        }
        return "??? ???";
    }

    @Override
    public String getInfo() {
        return permit.info;
    }

    public String getCode() {
        return permit.visualId;
    }

    @Override
    public boolean isBike() {
        // Every ticket reports true, whatever the permit holds.
        return true;
    }

    @Override
    public ParkingSessionView getUser() {
        return this;
    }

    @Override
    public t getStore() {
        return null;
    }

    @Override
    public int getVersion2() {
        return 0;
    }

    @Override
    public String getAccessCode() {
        return null;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    public boolean isUpdatingNow() {
        return false;
    }
}
