/*
 * Keeps a Hashtable of ParkingRecord entries keyed by session ID, mirrored to storage under a key
 * made from the X-Parking-System-ID property plus "sessionsCache". The constructor loads it
 * through a "now-util:getStoredSessions" connection, and every change made by syncSessions or
 * saveSession is written back by persist. Load and store errors are only printed. A failed load
 * starts with an empty table, and a failed store leaves the in-memory change in place.
 */
package com.app.payment;

import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.ParkingRecord;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SessionCache {

    private ParkingController app;

    private String sessionsCacheKey;
    private Hashtable sessions;

    public SessionCache(final MobileApp arg_mobileApp, final ParkingController app) {
        this.app = app;

        sessionsCacheKey = MobileApp.getProperty("X-Parking-System-ID") + "sessionsCache";

        // run2 is handed an empty ParkingRecord, and its result is cast to Hashtable.
        try {
            sessions =
                (Hashtable)
                ConnectionManager
                    .openConnection
                    (
                        "now-util:getStoredSessions?store=" + StringUtil.encodeText(sessionsCacheKey)
                    )
                    .run2(new ParkingRecord())
                ;
        } catch (Exception e) {
            System.out.println("now-util:getStoredSessions error: " + e);
            e.printStackTrace();
        }

        // Falls back to an empty table when loading failed or returned null, so later calls can
        // use sessions without checks.
        if (sessions == null) {
            sessions = new Hashtable();
        }
    }
    
    /**
     * Makes the cache match records: every record with isNotParking() is stored or replaced by
     * session ID, and every other cached entry is removed. For example, cache {A, B} with records
     * A and C (both not parking) and D (parking) ends as {A, C}.
     */
    public void syncSessions(Vector records) {
        // clone current keys
        final Hashtable oldKeys = new Hashtable();
        // The keys are copied into oldKeys first, because entries are removed only after the loop
        // over records.
        final Enumeration oldEn = sessions.keys();
        while (oldEn.hasMoreElements()) {
            final Object next = oldEn.nextElement();
            oldKeys.put(next, "");
        }
        
        for (int i = 0; i < records.size(); i++) {
            final ParkingRecord rec = (ParkingRecord) records.elementAt(i);
            if (rec.isNotParking()) {
                sessions.put(rec.getSession().sessionID, rec);
                oldKeys.remove(rec.getSession().sessionID);
            }
        }
        final Enumeration keysToRemove = oldKeys.keys();
        while (keysToRemove.hasMoreElements()) {
            sessions.remove(keysToRemove.nextElement());
        }
        persist();
    }

    /**
     * Drops each cached entry whose key is missing from allLots, except the entry for this
     * record's own session, then stores the record and persists.
     */
    public void saveSession(ParkingRecord record, Hashtable allLots) {
        Vector remove = new Vector();
        Enumeration en = sessions.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            if (allLots.get(key) == null) {
                remove.addElement(key);
            }
        }

        for (int i = 0; i < remove.size(); i++) {
            String key = (String)remove.elementAt(i);
            if (!key.equals(record.getSession().sessionID)) {
                sessions.remove(key);
            }            
        }

        sessions.put(record.getSession().sessionID, record);
        persist();
    }

    public ParkingRecord getSession(String sessionId) {
        return (ParkingRecord) sessions.get(sessionId);
    }

    /**
     * Writes the whole table under sessionsCacheKey. It is called after each change.
     */
    private void persist() {
        try {
            ConnectionManager
                .openConnection
                (
                    "now-util:storeSessions?store=" + StringUtil.encodeText(sessionsCacheKey)
                )
                .run2
                (
                    sessions
                );
        } catch (Exception e) {
            System.out.println("now-util:storeSessions error: " + e);
            e.printStackTrace();
        }
    }

}
