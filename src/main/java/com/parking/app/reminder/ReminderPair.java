/*
 * Pairs a successful Reply from a calendar sync with the SessionReminder entry it answers.
 */
package com.parking.app.reminder;

import ee.brivono.framework.mobile.Reply;

class ReminderPair {

    private SessionReminder entry;
    private Reply response;

    public ReminderPair(Reply response, SessionReminder
            entry) {
        this.response = response;
        this.entry = entry;
    }
}
