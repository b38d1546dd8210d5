/*
 * Shows a message dialog through the parking controller, with fixed text and an optional channel.
 */
package com.b.a.ticket;

import com.parking.app.ParkingController;

public class Notifier {
    private String channel;
    private String text;

    public Notifier(String text) {
        // The single-argument form leaves the channel null.
        this(null, text);
    }

    public Notifier(String channel, String text) {
        this.channel = channel;
        this.text = text;
    }

    public void fire(ParkingController controller) {
        fire(controller, null);
    }

    public void fire(final ParkingController controller, final Runnable callback) {
        // A given callback is wrapped so that, when the dialog invokes it, it is handed to
        // runOnFormThread. Without a callback, null is passed.
        controller.showMessageDialog(text, null, callback != null ? new Runnable() {
            @Override
            public void run() {
                controller.runOnFormThread((Runnable) callback);
            }
        } : null, true, channel);
    }
}
