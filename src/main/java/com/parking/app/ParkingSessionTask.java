/*
 * Reloads parking sessions in the background and then decides what to open. onStart records the
 * page index and shows a loading state, and doInBackground may query the location, send a
 * "parking_cancel" request, then call processSessions. The default listener leads into
 * completeRequest, which runs afterAction, opens the session with its stop mode, falls back to
 * openSessionOrForm, or does nothing if the page changed meanwhile. onError stops loading and
 * passes the failure to handleError.
 */
package com.parking.app;

import com.codename1.l.r;
import com.parking.app.config.ConfigBuilder;
import com.app.payment.SelectionListener2;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;

import java.util.Hashtable;
import java.util.Vector;

class ParkingSessionTask implements TaskCallback {
    final ParkingController controller;

    /**
     * The session id that the task cancels, reuses or reopens; null means no specific session.
     */
    final String payload;

    final boolean cancelRemote;

    final Runnable afterAction;

    final String formName;

    /**
     * Used as the stop mode of the opened session and to decide if the id is kept (values 1, 2 and
     * 3).
     */
    final int action;

    final SelectionListener2 listener;

    final int mode;

    final Vector parkingList;

    final boolean forceForm;

    final boolean forceReload;

    /**
     * Page index at onStart; completeRequest opens nothing if controller.pageIndex differs from it
     * by then.
     */
    private int startRevision;

    /**
     * Set from the listener's cached flag just before completeRequest runs.
     */
    boolean usedCache;

    ParkingSessionTask(ParkingController parent,
                       String customerId, boolean cancelRemote, Runnable afterAction, String formName, int createMode,
                       SelectionListener2 listener,
                       int mode, Vector parkingList, boolean forceForm, boolean forceReload)
    {
        this.controller = parent;
        this.payload = customerId;
        this.cancelRemote = cancelRemote;
        this.afterAction = afterAction;
        this.formName = formName;
        this.action = createMode;
        this.listener = listener;
        this.mode = mode;
        this.parkingList = parkingList;
        this.forceForm = forceForm;
        this.forceReload = forceReload;
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * ee.brivono.framework.mobile.MobileApp.TaskCallback#onError(ee.brivono.
     * ee.brivono.framework.mobile.MobileApp.CancellableTask, java.lang.Object,
     * java.lang.Exception)
     */
    @Override
    public void onError(CancellableTask arg0, Object arg1, Exception cause) {
        controller.stopLoading();
        controller.handleError(arg0, cause);
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * ee.brivono.framework.mobile.MobileApp.TaskCallback#onStart(ee.brivono
     * .framework.mobile.MobileApp.CancellableTask, java.lang.Object)
     */
    @Override
    public void onStart(CancellableTask arg0, Object arg1) {
        startRevision = controller.pageIndex;
        r form = controller.formManager.getPlatformForm();
        controller.applyFormLoading(form, controller.statusLabel);
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * ee.brivono.framework.mobile.MobileApp.TaskCallback#onSuccess(ee.brivono
     * .framework.mobile.MobileApp.CancellableTask, java.lang.Object)
     */
    @Override
    public void onSuccess(CancellableTask arg0, Object arg1) {
    }


    /* (non-Javadoc)
     * @see ee.brivono.framework.mobile.MobileApp.TaskCallback#doInBackground(ee.brivono.framework.mobile.MobileApp.CancellableTask, java.lang.Object)
     */
    @Override
    public void doInBackground(CancellableTask task, Object obj) throws Exception {

        // With no session id, a locked controller and an empty session manager, the location is
        // queried before sessions load.
        if ( payload == null && controller.isLocked() && controller.sessionManager != null && controller.sessionManager.size() == 0 )
            ParkingLocator.queryLocation( controller );
        
        // A failed cancel is only logged; the session reload still runs.
        if (cancelRemote && payload != null) {
            Hashtable payload2 = controller.getParams();
            payload2.put("data", payload);

            try {
                controller.requestOperationDefault("parking_cancel", payload2);
            }
            catch (Exception cause) {
                ParkingController.logError("tryAgainParkingCancel", cause);
            }
        }

        ParkingInfo info0;
        // Cached info is reused only for a plain refresh of the active session: no afterAction, no
        // formName, and a payload equal to its session id.
        if (payload != null && afterAction == null && formName == null && controller.activeSession != null && payload.equals(controller.activeSession.getSession().sessionID)) {
            info0 = controller.activeSession.getInfo();
        }
        else {
            info0 = null;
        }

        // actions 1, 2 and 3 keep the referenced session id
        boolean useSession = info0 != null || !(payload == null || action != 2 && action != 1 && action != 3);
        
        controller.processSessions(
            true,
            useSession ? payload : null,
            info0,
            listener != null ? listener : new SelectionListener2() {
                @Override
                public void onSelected(ParkingRecord activeSession, boolean cached, ParkingSession session, ParkingInfo info, int timeoutSeconds) {
                    usedCache = cached;
                    completeRequest(activeSession, info, session, timeoutSeconds);
                }
            },
            mode,
            parkingList);
    }

    final void completeRequest(final ParkingRecord activeSession, final ParkingInfo info, final ParkingSession session,
        final int timeoutSeconds) {

        // Cached results with a formName show the info message, independent of the branch taken
        // below.
        if (usedCache && formName != null) {
            controller.showInfoMessage(formName, true);
        }

        // afterAction runs only for fresh results; with usedCache true it is skipped and the
        // checks below decide.
        if (!usedCache && afterAction != null) {
            controller.runOnFormThread(afterAction);
        }
        else if (startRevision != controller.pageIndex) {
           // the page has changed since the task started, open nothing
        }
        else if (session != null && info != null) {
            controller.runOnFormThread(new Runnable() {
                public void run() {
                    // A new record combines the listener's record, session, info and timeout, and
                    // the stop mode comes from action.
                    ParkingRecord activeSession2 = new ParkingRecord(activeSession, session, info, timeoutSeconds);
                    controller.openWithConfig(new ConfigBuilder(activeSession2).setStopMode(action));
                }
            });
        }
        else {
            // Used when session or info is null.
            controller.openSessionOrForm(payload, action, forceForm, forceReload);
        }
    }
}
