/*
 * Opens a map request either on mapShowForm or in a web view. openMap builds a Query and wraps it
 * with the task in an Envelope. Then, on the form thread, it either places the Envelope on
 * mapShowForm under mapShowOpenParam and shows that form, or opens the web view at once.
 * openPendingMap later looks up that parameter on a form and dispatches by its type. Web view
 * failures are reported through showErrorMessage and are not thrown.
 */
package com.parking.app.payment.map;

import com.b.a.ticket.TripInfo;
import com.codename1.l.n;
import com.codename1.l.r;
import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.ComponentTask;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.MenuBuilder;
import ee.brivono.framework.mobile.message.Envelope;
import ee.brivono.framework.mobile.message.Query;

/**
 * Controls displaying of the map
 */
public class MapOpener {
    /** If a map was requested for the given form, open it */
    public static void openPendingMap(r ui, final ParkingController network){
        final Object mapShowOpenParam = ui.e("mapShowOpenParam");
        if (mapShowOpenParam != null){
            ui.b("mapShowOpenParam", (Object) null);
            // A TripInfo runs the map listener task and an Envelope goes to the web view; a value
            // of any other type is dropped.
            if (mapShowOpenParam instanceof TripInfo){
                network.runTask(network.buildMapListener((TripInfo) mapShowOpenParam));
            } else if (mapShowOpenParam instanceof Envelope){
                openWebView((Envelope) mapShowOpenParam, network);
            }
        }
    }

    private static void openWebView(final Envelope envelope, final ParkingController network) {
        try {
            ConnectionManager.openConnection("now-webview:").run2(envelope);
        } catch (Exception e){
            final String description = network.describeErrorWithCause(null, e);
            network.showErrorMessage(description, e);
        }
    }

    /** Open the map, either on the map form or in a web view */
    public static void openMap(final boolean showMapForm, ComponentTask task, MenuBuilder selection, final ParkingController network) throws Exception {
        // The Query and Envelope are built on the calling thread, and only the form handling below
        // runs through runOnFormThread.
        final Query query = new Query(network.createMapRequest(), selection.createItemRecord(n.d()), network.getSessionToken());
        final Envelope envelope = new Envelope(query, task);
        network.runOnFormThread(new Runnable() {
            public void run() {
                if(showMapForm){
                    MobileApp j2s = network.getTranslationManager();
                    if (j2s != null) {
                        r form = j2s.getForm("mapShowForm");
                        form.b("mapShowOpenParam", envelope);
                        j2s.showForm(form);
                    }
                } else {
                    openWebView(envelope, network);
                }
            }
        });
    }
}
