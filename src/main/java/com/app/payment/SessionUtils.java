/*
 * Static helpers for session lists. One searches ParkingRecord vectors by session id, and one
 * counts a response's sessions. resolveSession reuses a record cached in SessionListModel when it
 * still matches a SessionInfo reference, and otherwise fetches fresh data through the controller.
 */
package com.app.payment;

import com.parking.app.ParkingController;
import com.b.permit.response.PackageAmount;
import com.b.permit.response.SessionList;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.api.SessionInfo;

import java.util.Vector;

public class SessionUtils {

	public static ParkingSession findDataById(Vector sessions, String sessionId) {
		if (sessions == null || sessionId == null) {
			return null;
		}
		for (int i = 0; i < sessions.size(); i++) {
			Object entry = sessions.elementAt(i);
			// Nulls, non-ParkingRecord elements and records without a session are skipped rather
			// than failing; the first matching id is returned.
			if (entry == null || !(entry instanceof ParkingRecord)) {
				continue;
			}
			ParkingRecord p = (ParkingRecord) entry;
			ParkingSession s = p.getSession();
			if (s == null) {
				continue;
			}
			if (sessionId.equals(s.sessionID)) {
				return s;
			}
		}
		return null;
	}

	public static int countItems(ParkingController sessionContext, Account2 accounts, SessionList response, boolean paged) {

	
		int count = response.sessions.size();
		
		return count;

	}

	public static ParkingRecord resolveSession(SessionListModel sessions, SessionInfo ref, ParkingController sessionContext) throws Exception {
		ParkingRecord current = sessions.findByKey(ref.sessionId);
		PackageAmount av = null;
		ParkingZoneParser part = null;
		// Reuse requires matching version, start, stop and anticipated stop times, subject and
		// owner. Product info is then refreshed only if its duration is missing, and part stays
		// null when passed to handleActiveSession.
		if ((current != null) && (current.getSession().recordVersion == ref.recordVersion) && (current.getSession().stopTime == ref.stopTime) && (current.getSession().startTime == ref.startTime)
				&& (current.getSession().anticipatedStopTime == ref.anticipatedStopTime) && (StringUtil.equalStrings(current.getSession().subject, ref.subject)) 
				&& (StringUtil.equalStrings(current.getSession().ownerPartnerID, ref.owner))) {

			if (current.getInfo().isDurationMissing()) {
				current.setInfo(sessionContext.resolveSession(current.getSession()).getProduct());
			}

		} else {
		
			av = sessionContext.checkParking(ref.sessionId, current);
			part = av.getAmount();
			current = av.getPurchase();

		}

		// A true result from handleActiveSession makes the method return null instead of the
		// record.
		boolean invalidOpts = sessionContext.handleActiveSession(current.getSession(), part);
		return invalidOpts ? null : current;
	
	}
}
