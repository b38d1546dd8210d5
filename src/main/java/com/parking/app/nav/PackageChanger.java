/*
 * Drives changing the account's package (class ID) against the server. fetchPackages asks
 * account_web_access for a pending service URL and parses the package list from it, and
 * submitPackageChoice posts a chosen class ID to account_store and installs the returned account.
 * openChangeForm tags packageChangeForm with its flow and runs a task that prepares the form
 * through SubscriptionFormBuilder, then shows it or an error. createRegisterCallback submits a
 * choice and, through onChangeSuccess, goes on to funding or home depending on the form's
 * isInRegisterFlow value.
 */
package com.parking.app.nav;

import com.b.permit.response.PackageSelection;
import com.b.permit.response.PendingServiceResponse;
import com.codename1.l.ai;
import com.codename1.l.k;
import com.codename1.l.r;
import com.parking.app.ParkingConfig;
import com.parking.app.ParkingController;
import com.parking.app.SubscriptionFormBuilder;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.items.ItemList;
import ee.brivono.framework.mobile.model.Account2;

import java.util.Hashtable;

public class PackageChanger {
    public static ItemList fetchPackages(ParkingController network) throws Exception {
        final Hashtable cap = network.getParams();
        cap.put("data", "packages");
        // The first request only yields a PendingServiceResponse, and the package list is then
        // fetched from its pendingServiceURL.
        final PendingServiceResponse asu = (PendingServiceResponse) network.requestOperationDefault("account_web_access", cap);

        // Format and language are joined onto pendingServiceURL with '&', and the response goes to
        // the parsePackagesJSON utility, whose result is cast to ItemList.
        return (ItemList) network.invokeUtility(
                asu.pendingServiceURL
                        + "&fmt=ajax&language="
                        + network.resolve("language_code"), "parsePackagesJSON");
    }

    public static void submitPackageChoice(ParkingController network, final String classID) throws Exception {
        final Hashtable cap = network.getParams();
        cap.put("services", "parking");
        // The data value is line-based text: the returnData line with whatever getServiceTypes
        // appends, then a classID line, so for classID A1 it ends with a newline and "classID:A1".
        cap.put("data", new StringBuffer(
                "returnData:wallet,private"
                        + network.getAppConfigLogic().getServiceTypes()
                        + "\nclassID:"
                        + classID));

        // The returned Account2 replaces the stored account, so later getAccountStore calls, such
        // as in isCurrentPackage, read the server's answer.
        network.setAccount((Account2) network
                .requestOperationDefault("account_store", cap));
    }

    public static void showPackageChangeForm(ParkingController network) {
        MobileApp j2s = network.getTranslationManager();
        if (j2s != null) {
            r form = j2s.getForm("packageChangeForm");
            // The flag comes from the form's current value and is passed back in, so reopening
            // keeps the flow the form was opened in; a missing value counts as false.
            openChangeForm(network, isInRegisterFlow(form));
        }
    }

    public static void openChangeForm(final ParkingController network, boolean isInRegisterFlow) {
        final MobileApp j2s = network.getTranslationManager();
        if (j2s != null) {
            final r form = j2s.getForm("packageChangeForm");
            // This is the same key that isInRegisterFlow later queries through e, which
            // onChangeSuccess uses to choose funding or home.
            form.b("isInRegisterFlow",
                    isInRegisterFlow ? Boolean.TRUE : Boolean.FALSE);

            k buttonsPanel = getButtonsPanel(j2s, form);
            if (buttonsPanel != null) {
                buttonsPanel.I();
            }

            ai label = j2s.findList("footerSubtitle", form);
            network.hideComponent(label);
            // The form is shown only from the task's onSuccess, after the background load.
            network.runTask(createChangeCallback(network, j2s, isInRegisterFlow));
        }
    }

    private static MobileApp.TaskCallback createChangeCallback(final ParkingController network, final MobileApp j2s, final boolean isInRegisterFlow) {
        return new MobileApp.TaskCallback() {
            // Starts null and is set by doInBackground; onSuccess treats null as the sign that no
            // package change is possible.
            private String packageMsgXML;

            public void onStart(MobileApp.CancellableTask task, Object parameter) {
                network.showLoading(j2s.getPlatformForm());
            }

            public void doInBackground(MobileApp.CancellableTask task, Object parameter) throws Exception {
                PackageSelection selection = new PackageSelection(
                        packageMsgXML, null);
                String accountName = network.getAccountStore().accountType;
                // The result of loadAccountConfig for the account's accountType and
                // packageChangeForm is kept in packageMsgXML; a null result makes onSuccess show
                // errorPackageChangeNotPossible instead of the form.
                packageMsgXML = SubscriptionFormBuilder.loadAccountConfig(network, j2s,
                        false, null, accountName, "packageChangeForm", null,
                        false, false, selection, true);
            }

            public void onSuccess(MobileApp.CancellableTask task, Object result) {
                network.stopLoading();
                if (packageMsgXML != null) {
                    network.showForm("packageChangeForm");
                } else {
                    network.showInfoMessage(network
                            .resolve("errorPackageChangeNotPossible"), false);
                }
            }

            public void onError(MobileApp.CancellableTask task, Object parameter, Exception error) {
                network.stopLoading();
                network.handleError(task, error);
            }
        };
    }

    /**
     * Submits classId in the background. On success it reports the change and goes on to funding
     * (in registration) or home. On error it stops loading and shows the error.
     */
    public static MobileApp.TaskCallback createRegisterCallback(final r form, final String classId, final ParkingController network) {
        return new MobileApp.TaskCallback() {
            public void onStart(MobileApp.CancellableTask task, Object parameter) {
                network.showLoading(form);
            }

            public void doInBackground(MobileApp.CancellableTask task, Object parameter) throws Exception {
                submitPackageChoice(network, classId);
            }

            public void onSuccess(MobileApp.CancellableTask task, Object result) {
                onChangeSuccess(form, network);
            }

            public void onError(MobileApp.CancellableTask task, Object parameter, Exception error) {
                network.stopLoading();
                network.handleError(task, error);
            }
        };
    }

    /**
     * True only when ParkingConfig.languageMapProperty and the stored account are both present and
     * the property equals the account's classID; otherwise false.
     */
    public static boolean isCurrentPackage(ParkingController network) {
        if (ParkingConfig.languageMapProperty != null) {
            final Account2 account = network.getAccountStore();
            if (account != null) {
                return ParkingConfig.languageMapProperty.equals(account.classID);
            }
        }
        return false;
    }

    private static boolean isInRegisterFlow(r form) {
        if (form == null) {
            return false;
        }
        Boolean b = (Boolean) form.e("isInRegisterFlow");
        return b != null && b.booleanValue();
    }

    /**
     * The value under activeButtonsPanel takes precedence, and the buttonsPanel container is
     * looked up on the form only when that value is null.
     */
    public static k getButtonsPanel(MobileApp j2s, r form) {
        k buttonsPanel = (k) form
                .e("activeButtonsPanel");
        if (buttonsPanel == null) {
            buttonsPanel = j2s.findContainer("buttonsPanel", form);
        }
        return buttonsPanel;
    }

    /**
     * Loading is stopped before the success message, and the next screen is then picked from the
     * form's isInRegisterFlow value.
     */
    private static void onChangeSuccess(r form, ParkingController network) {
        network.stopLoading();
        network.showInfoMessage(network.resolve("packageWasChangedSuccesfully"), true);
        // registration goes on to funding, a change from the settings goes home
        if (isInRegisterFlow(form)) {
            network.navigateFunds();
        } else {
            network.navigateHome();
        }
    }
}
