/*
 * Keeps parking sessions as RouteEntry items, with full ParkingRecord data held in a SessionCache.
 * updateFrom and addSession merge incoming sessions by sessionID. Each insertion or removal is
 * wrapped in a Runnable for runOnFormThread, and refreshView then picks the renderer, badge and
 * titles from the entries. Each enabled entry gets a ScheduledTask at its anticipated stop time
 * plus the valet delay. When the task fires, runAfterSync disables entries whose time is reached
 * and reschedules the rest.
 */
package com.app.payment;

import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import com.codename1.l.e.d;
import com.codename1.l.k;
import com.codename1.l.r;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

public class SessionListModel extends d {

	private MobileApp app;
	private com.codename1.l.w list;
	private ParkingController sessionContext;
	private SessionCache sessionItems;
	/**
	 * This flag is passed to each RouteEntry and to isReached, and it makes scheduleExpiry skip
	 * enforcement sessions.
	 */
	private boolean compactMode;

	public SessionListModel(MobileApp app, ParkingController sessionContext, com.codename1.l.w vlist, boolean compactMode) {
		this.app = app;
		this.sessionContext = sessionContext;
		list = vlist;
		sessionItems = new SessionCache(app, sessionContext);
		this.compactMode = compactMode;
	}

	/**
	 * Entries are compared position by position, so the same sessions in another order count as
	 * changed. Any exception, such as a failed cast or a null sessionID, is also reported as
	 * changed.
	 */
	public boolean hasChangedFrom(Vector sessions) {
		try {
			int count = a();
			if (count != sessions.size()) {
				return true;
			}

			for (int i = 0; i < count; i++) {
				ParkingSession ps1 = ((RouteEntry) a(i)).getItem().getSession();
				ParkingSession ps2 = ((ParkingRecord) sessions.elementAt(i)).getSession();
				if (!ps1.sessionID.equals(ps2.sessionID)) {
					return true;
				}

				if (ps1.recordVersion != ps2.recordVersion) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
	
	
	
	public void updateFrom(Vector sessions) {
		// Maps each current entry's name, matched against sessionID, to its index. Incoming
		// sessions reuse an existing index or are appended, and indexes left in the map are
		// dropped. For example, entries A, B, C merged with B, D reuse index 1 for B, append D,
		// and target indexes 2 and 0 for removal.
		Hashtable<String, Integer> map = new Hashtable<>();
		for (int i = 0; i < a(); i++) {
			String key = ((RouteEntry) a(i)).getName();
			map.put(key, new Integer(i));
		}

		for (int i = 0; i < sessions.size(); i++) {
			ParkingRecord session = (ParkingRecord) sessions.elementAt(i);
			String key = session.getSession().sessionID;
			Integer n = (Integer) map.remove(key);
			insertSession(n, session);
		}

		// indexes of entries that are no longer in the new session list
		Hashtable results = new Hashtable();
		for (Enumeration e = map.elements(); e.hasMoreElements();) {
			Integer n = (Integer) e.nextElement();
			results.put(n, "");
		}

		// Walking from the top index down means removing one index does not shift the lower
		// indexes still waiting.
		for (int i = a(); i >= 0; i--) {
			if (results.get(new Integer(i)) != null) {
				RouteEntry e = (RouteEntry) a(i);
				removeAt(i, e);
			}
		}

		deselectAll();

		sessionItems.syncSessions(sessions);
		refreshView();
	}
	
	public void deselectAll() {
		c(-1);
	}

	private void insertSession(final Integer n, final ParkingRecord session) {
		sessionContext.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				RouteEntry route = new RouteEntry(session, compactMode); 
				// An entry starts disabled when fetchRatingUrl() returns 2 or when the session
				// already counts as reached with the valet delay.
				if (session.getSession().fetchRatingUrl() == 2 || session.getSession().isReached(sessionContext.getValetDelay(), compactMode)) {
					route.setEnabled(false);
				}
				int index;
				if (n == null) {
					a(route);
					index = a() - 1;
				} else {
					a(n.intValue(), route);
					index = n;
				}
				scheduleExpiry(index);
			}
		});
	}

	/**
	 * Reads the cache directly, without checking that the list has a matching entry, unlike
	 * findByName.
	 */
	public ParkingRecord findByKey(String key) {
		return sessionItems.getSession(key);
	}

	public ParkingRecord findByName(String sessionID) {
		for (int i = 0; i < a(); i++) {
			String current = ((RouteEntry) a(i)).getName();
			if (sessionID.equals(current)) {
				return sessionItems.getSession(sessionID);
			}
		}
		return null;
	}

	public Vector getActiveSessions() {
		Vector p = new Vector();
		for (int i = 0; i < a(); i++) {
			RouteEntry route = (RouteEntry) a(i);
			if (route.isEnabled()) {
				p.addElement(route.getItem());
			}
		}
		return p;
	}
	
	/**
	 * The code is upper-cased and compared exactly with accessCode, only for payable entries; the
	 * first match wins.
	 */
	public ParkingRecord findByCode(String code) {
		code = code.toUpperCase();
		for (int i = 0; i < a(); i++) {
			RouteEntry route = (RouteEntry) a(i);
			if (route.getItem().isPayable() && code.equals(route.getItem().getSession().accessCode)) {
				return route.getItem();
			}
		}
		return null;
	}

	public ParkingRecord findMatching(ParkingZoneParser match, String plate) {
		for (int i = 0; i < a(); i++) {

			RouteEntry route = (RouteEntry) a(i);

			if (!route.isEnabled() || route.getItem().getSession().startTime <= 0) {
				continue;
			}

			ParkingSession item = route.getItem().getSession();
			// startTime is in seconds: a start of 1000 with a valet delay of 60 gives 1,060,001
			// ms. Only sessions whose end is now or earlier are checked further.
			Date historyEnd = new Date(item.startTime * 1000l + sessionContext.getValetDelay() * 1000l + 1);
			long now = System.currentTimeMillis();

			if (historyEnd.getTime() <= now) {
				boolean ok = true;

				// Partner names must match. Then the asset owner id decides if the match sets one,
				// else the asset id, else the zone id, each needing equal non-null values.
				if (match.partnerName != null && route.getItem().getPartnerName() != null && match.partnerName.equals(route.getItem().getPartnerName())) {
					if (match.locationInfo.assetOwnerId != null && match.locationInfo.assetOwnerId.length() > 0) {
						if (item.assetOwnerUniqueID != null && match.locationInfo.assetOwnerId.equals(item.assetOwnerUniqueID)) {
							ok = true;
						} else {
							ok = false;
						}

					} else if (match.locationInfo.assetUniqueId != null && match.locationInfo.assetUniqueId.length() > 0) {
						if (item.assetUniqueID != null && match.locationInfo.assetUniqueId.equals(item.assetUniqueID)) {
							ok = true;
						} else {
							ok = false;
						}
					} else {
						if (match.zoneId != null && match.zoneId.length() > 0 && item.zoneID != null && match.zoneId.equals(item.zoneID)) {
							ok = true;
						} else {
							ok = false;
						}
					}
				} else {
					ok = false;
				}

				if (ok && plate.length() > 0) {

					// The plate is upper-cased and stripped of spaces before comparison with
					// subject, so "ab 123" matches "AB123". An empty plate skips this test.
					String plateChk = StringUtil.replaceAll(plate.toUpperCase(), " ", "");
					if (plateChk.equals(item.subject)) {
						ok = true;
					} else {
						ok = false;
					}
				}

				if (ok) {
					return route.getItem();
				}

			}
		}
		return null;
	}

	public Hashtable collectKeys() {
		Hashtable list = new Hashtable();
		for (int i = 0; i < a(); i++) {
			RouteEntry entry = (RouteEntry) a(i);
			list.put(entry.getName(), "");
		}
		return list;
	}

	public Hashtable collectTimes() {
		Hashtable list = new Hashtable();
		for (int i = 0; i < a(); i++) {
			RouteEntry entry = (RouteEntry) a(i);
			list.put(entry.getName(), new Integer(entry.getItem().getSession().getStopTime()));
		}
		return list;
	}

	/**
	 * Writes one "id-version," pair per entry with a trailing comma, for example "S1-3,S2-1,".
	 */
	public String serialize() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a(); i++) {
			RouteEntry entry = (RouteEntry) a(i);
			sb.append(entry.getItem().getSession().sessionID + "-" + entry.getItem().getSession().recordVersion + ",");
		}
		return sb.toString();
	}

	public void addSession(final ParkingRecord session) {
		// The cache is updated with the current names before the list changes. Every entry whose
		// name matches gets the new record, and the record is appended only when none matches.
		sessionItems.saveSession(session, collectKeys());
		boolean found = false;
		for (int i = 0; i < a(); i++) {
			RouteEntry route = (RouteEntry) a(i);
			if (session.getSession().sessionID.equals(route.getName())) {
				insertSession(new Integer(i), session);
				found = true;
			}
		}
		if (!found) {
			insertSession(null, session);
		}
		refreshView();
	}

	public void removeSession(String sessionNo) {
		for (int i = 0; i < a(); i++) {
			RouteEntry e = (RouteEntry) a(i);
			if (sessionNo.equals(e.getName())) {
				removeAt(i, e);
				// Steps back so the same index is checked again, since a completed removal moves
				// the next entry into it.
				i--;
			}
		}
		refreshView();
	}

	private void removeAt(final int index, final RouteEntry vroute) {
		sessionContext.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				b(index);
				TimerTask task = vroute.getTimerTask();
				// Cancelling the timer keeps an expiry callback from firing for an entry that is
				// no longer in the list.
				if (task != null) {
					task.cancel();
				}
			}
		});
	}

	public ParkingRecord getSingleSession() {
		if (a() == 1) {
			return ((RouteEntry) a(0)).getItem();
		}
		return null;
	}

	/**
	 * The session of the only entry, or null when there are none or several.
	 */
	public ParkingSession getActive() {
		ParkingRecord single = getSingleSession();
		return single != null ? single.getSession() : null;
	}

	public int size() {
		return a();
	}

	private void refreshView() {
		int active = 0;
		for (int i = 0; i < a(); i++) {
			RouteEntry route = (RouteEntry) a(i);
			if (route.isEnabled()) {
				active++;
			}
		}
		final int yellowEntries = active;
		sessionContext.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				int count = a();
				// Above two entries SmallSessionRenderer is used, otherwise SessionListRow. A new
				// renderer is created only when list.M() is not already an instance of it.
				if (count > 2 && !(list.M() instanceof SmallSessionRenderer)) {
					list.a(new SmallSessionRenderer(app, sessionContext));
				} else
				if (count <= 2 && !(list.M() instanceof SessionListRow)) {
					list.a(new SessionListRow(app, sessionContext));
				}

				TabBarBadge.setBadgeCount(yellowEntries, app.getPlatformForm());

				r stopForm = app.getForm("stopForm");
				com.codename1.l.d_2 titleButton = app.findButton("titleButton", stopForm);

				boolean showTitleCancel = a() > 1;
				if (sessionContext.isAlternateStyle()) {
					showTitleCancel = false;
				}
				FormUtils.updateTitleStyle(app, sessionContext, stopForm, titleButton, showTitleCancel);
				
				r sessionsForm = app.getForm("sessionsForm");
				com.codename1.l.ai titleText = app.findTextArea("formTitelText", sessionsForm);
				k lowerButtons = app.findContainer("lowerButtons", sessionsForm);
				if (a() > 0) {
					// With entries present, the title is "activeSessionsTitle" when every entry is
					// enabled and "sessionsListTitle" otherwise. For example, three entries with
					// two enabled give a badge of 2 and the list title.
					titleText.b(sessionContext.resolve(yellowEntries == a() ? "activeSessionsTitle"  : "sessionsListTitle"));
					sessionContext.hideComponent(lowerButtons);
					sessionContext.showComponent(app.findContainer("sessionsListContainer", sessionsForm));
				} else {
					titleText.b(sessionContext.resolve("noActiveSessionsTitle"));
					sessionContext.showComponent(lowerButtons);
					sessionContext.hideComponent(app.findContainer("sessionsListContainer", sessionsForm));
				}
				stopForm.J();
			}
		});
	}

	/**
	 * The sweep in runAfterSync always runs before r is run or handed on.
	 */
	public void runOnUi(final Runnable r) {
		runAfterSync(r);
	}
	

	private void scheduleExpiry(int n) {
		final RouteEntry entry = (RouteEntry) a(n);
		
		if (compactMode && entry.getItem().getSession().isEnforcement()) {
			return;
		}
		
		// Uses the same rule as findMatching but from anticipatedStopTime: 1000 s and a delay of
		// 60 s give 1,060,001 ms.
		Date historyEnd = new Date(entry.getItem().getSession().anticipatedStopTime * 1000l + sessionContext.getValetDelay() * 1000l + 1);
		long now = System.currentTimeMillis();

		// Only enabled entries with a future end are scheduled. An older task is cancelled through
		// runOnUiThreadSafe before its replacement is stored on the entry.
		if (historyEnd.getTime() > now && entry.isEnabled()) {
			final TimerTask timerTask = entry.getTimerTask();
			if (timerTask != null) {
				UiUtils.runOnUiThreadSafe(new Runnable() {
					@Override
					public void run() {
						timerTask.cancel();
					}
				});
			}
			ScheduledTask scheduledTask = new ScheduledTask(sessionContext) {
				@Override
				public void execute() {
					// The task does nothing beyond the sweep, which disables reached entries and
					// refreshes the view.
					runAfterSync(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			};
			entry.setTimerTask(scheduledTask);
			sessionContext.fireDateEvent(scheduledTask, historyEnd);
		}
	}

	// disables entries whose time has passed, then runs the given action
	private void runAfterSync(final Runnable runAfter) {
		boolean changed = false;
		// Enabled entries that are reached get disabled. Every other entry goes back through
		// scheduleExpiry, which returns early for disabled ones.
		for (int i = 0; i < a(); i++) {
			RouteEntry entry = (RouteEntry) a(i);
			if (entry.isEnabled() && entry.getItem().getSession().isReached(sessionContext.getValetDelay(), compactMode)) {
				entry.setEnabled(false);
				changed = true;
			} else {
				scheduleExpiry(i);
			}
		}

		if (!changed) {
			runAfter.run();
			return;
		}
		refreshView();

		// When isEndReminderOption1 is true, runAfter is not run here. Instead it is handed to
		// applyZoneFilter on the form thread, together with every entry, enabled or not.
		if (!sessionContext.isEndReminderOption1()) {
			runAfter.run();
			return;
		}

		final Vector sessions = new Vector();
		for (int i = 0; i < a(); i++) {
			RouteEntry entry = (RouteEntry) a(i);
			sessions.addElement(entry.getItem());
		}
		sessionContext.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				sessionContext.applyZoneFilter(sessions, false, runAfter, 4);
			}
		});
	}


}
