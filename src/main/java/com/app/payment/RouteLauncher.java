/*
 * Opens the route planner. The work is posted to the form thread, which starts a background task.
 * onStart shows loading, and doInBackground looks up "routePlannerUrl_" plus the resolved language
 * code in the app config and appends "&sourceNaviApp=1". onSuccess stops loading and opens that
 * URL in a web view. A missing key throws; onError then stops loading, reports the error and sends
 * key event 18.
 */
package com.app.payment;

import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.collections.MapStore;

public class RouteLauncher {


    public static void launchRoute(final ParkingController controller,
            final MobileApp context) {
        controller.runOnFormThread(new Runnable() {
            public void run() {
                // fetch in background
                controller.runTask(createRouteCallback(controller, context));
            }
        });
    }

    private static MobileApp.TaskCallback createRouteCallback(
            final ParkingController controller, final MobileApp context) {

        return new MobileApp.TaskCallback() {

            // Written in doInBackground and read in onSuccess; each launch builds a new callback,
            // so launches do not share this value.
            private String ret;

            public void onStart(MobileApp.CancellableTask task,
                    Object input) {
                controller.showLoading(context.getPlatformForm());
            }

            public void doInBackground(MobileApp.CancellableTask task,
                    Object inputData) throws Exception {
                MapStore props = controller.getAppConfig();
                String ctry = controller.resolve("language_code");
                String key = "routePlannerUrl_" + ctry;
                ret = (String) props.get(key);
                if (ret == null) {
                    throw new Exception("Please define '" + key
                            + "' in app_config.json");
                }
                // add parameters
                ret += "&sourceNaviApp=1";
            }

            public void onSuccess(MobileApp.CancellableTask task,
                    Object data) {
                controller.stopLoading();
                controller.openWebView(true, ret, 18,
                        "routePlannerCommand", true);
            }

            public void onError(MobileApp.CancellableTask task, Object data,
                    Exception x) {
                controller.stopLoading();
                controller.handleError(task, x);
                controller.onKeyEvent(18);
            }

        };
    }


}
