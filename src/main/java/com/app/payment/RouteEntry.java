/*
 * Wraps a ParkingRecord for list display, caching each derived string on first request and never
 * refreshing it. compact is set only when the enforcement flag is passed and the record's session
 * reports isEnforcement. The enabled flag also governs an optional TimerTask: disabling cancels
 * it, and enabling does not restart it.
 */
package com.app.payment;

import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.ParkingRecord;

import java.util.TimerTask;

public class RouteEntry {

    private ParkingRecord item;
    private boolean enabled = true;
    private TimerTask timerTask;
    private boolean compact;
    private String cachedName;
    private String cachedStartTime;
    private String cachedEndTime;
    private String cachedEndDate;
    private String cachedTitle;

    public RouteEntry(ParkingRecord route, boolean enforcement) {
        this.item = route;
        this.compact = enforcement && route.getSession().isEnforcement();
    }

    public boolean isCompact() {
        return compact;
    }

    public String getName() {
        return item.getSession().sessionID;
    }

    public ParkingRecord getItem() {
        return item;
    }

    public String getItemKey(ParkingController controller) {
        return item.getPartnerName();
    }

    public String getDisplayName(ParkingController controller) {
        if (cachedName == null) {
            cachedName = controller.requestRating(item);
        }
        return cachedName;
    }

    public String getTitle(ParkingController controller) {
        if (cachedTitle == null) {
            // A compact entry shows only the left part of startTimeText. Otherwise a separator
            // follows: "  -  " when the start time is longer than the date part, else " - ", so a
            // 10-character date with a 5-character time gets " - ".
            String startDate = StringUtil.leftPart(item.getSession().startTimeText);
            if (compact) {
                cachedTitle = startDate;
            } else {
                cachedTitle = startDate + (getStartTime(controller).length() > startDate.length() ? "  -  " : " - ");
            }
        }
        return cachedTitle;
    }

    public String getStartTime(ParkingController controller) {
        if (cachedStartTime == null) {
            cachedStartTime = StringUtil.rightPart(item.getSession().startTimeText);
        }
        return cachedStartTime;
    }


    public String getEndTime(ParkingController controller) {
        if (cachedEndTime == null) {
            // End time and end date are the right and left parts of the session's getSubject, each
            // cached separately.
            cachedEndTime = StringUtil.rightPart(item.getSession().getSubject());
        }
        return cachedEndTime;
    }

    public String getEndDate(ParkingController controller) {
        if (cachedEndDate == null) {
            cachedEndDate = StringUtil.leftPart(item.getSession().getSubject());
        }
        return cachedEndDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled && timerTask != null) {
            // Cancelling keeps the reference, so getTimerTask still returns the cancelled task.
            timerTask.cancel();
        }
    }

    public TimerTask getTimerTask() {
        return timerTask;
    }

    public void setTimerTask(TimerTask timerTask) {
        this.timerTask = timerTask;
    }

}
