/*
 * Remembers the last queried session by ID and recordVersion, together with a level one above the
 * one given to markQuery. getDelayLevel returns that level only for the same session at the same
 * version, and 0 otherwise. applyBackoff uses the stored level without checking any session and
 * adds 15 seconds per level above 4, so level 6 delays by 30 seconds.
 */
package com.app.payment;

import ee.brivono.framework.mobile.model.ParkingSession;

import java.util.Date;

public class QueryBackoff {

    private String lastQuery;
    private int lastNumber;
    private int backoffLevel;

    public void markQuery(ParkingSession session, int currentLevel) {
        // mark this query
        System.out.println("mark last query " + currentLevel);
        this.lastQuery = session.sessionID;
        this.backoffLevel = currentLevel + 1;
        this.lastNumber = session.recordVersion;
    }

    public int getDelayLevel(ParkingSession session) {
        if (matchesQuery(session)) {
            // repeat action for same session
            return backoffLevel;
        } else {
            // we can start with level zero
            return 0;
        }
    }

    public boolean matchesQuery(ParkingSession session) {
        if (lastQuery != null && lastQuery.equals(session.sessionID)
                && lastNumber == session.recordVersion) {
            return true;
        } else {
            return false;
        }
    }

    public Date applyBackoff(Date when) {
        if (backoffLevel > 4) {
            // delay a tiny bit more every next iteration
            return new Date(when.getTime()
                    + (backoffLevel - 4) * 15 * 1000);
        } else {
            // nothing to do
            return when;
        }
    }

}
