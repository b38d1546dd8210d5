/*
 * Lets the user switch the payment class of the account's subscribing partner when that partner
 * offers several. openPaymentTypeAdmin loads the package selection and app config in a background
 * task, filters the partner's PaymentSource list into combo options and works out the label of the
 * current choice. On the form thread it then puts the label, the combo and any denial message onto
 * paymentTypeAdminForm. Picking an option, after an optional balance confirmation, runs
 * confirmSelection, which submits through PackageChanger and reopens the whole flow.
 * refreshOptionsList attaches the list's tap handling once per form and looks up the combo and
 * message kept here.
 */
package com.parking.app.style;

import com.app.payment.LanguageCodes;
import com.app.payment.PairListener;
import com.parking.app.payment.funds.FundOrders;
import com.b.permit.response.PackageSelection;
import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;
import com.codename1.l.e.d;
import com.codename1.l.e.g;
import com.codename1.l.h_2;
import com.codename1.l.r;
import com.codename1.l.w;
import com.parking.app.ParkingController;
import com.parking.app.nav.PackageChanger;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.menu.ComboboxOpener;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.Account2;

import java.util.Vector;

/**
 * UI dialog for choosing among multiple payment subtypes.
 */
public class PaymentTypeAdmin {
    /** Reload the app config when a payment source partner is set */
    public static void refreshPaymentSource(ParkingController network) throws Exception {
        // getAppConfig is called only for its effect and its result is discarded; without a
        // partner ID nothing happens.
        String partnerId = getPaymentSourceId(network);
        if (partnerId != null) {
            network.getAppConfig();
        }
    }

    /** Whether payment source control has available some options */
    public static boolean hasPaymentSource(ParkingController network) {
        return findPaymentSubscription(network) != null;
    }

    /** Find subscription with multiple payment options */
    private static SubscribingPartner findPaymentSubscription(ParkingController network) {
        // Four conditions must all hold: a partner ID on the account, a cached app config, a
        // partner found for the current language code, and hasMultiplePaymentTypes true. If any
        // one fails, the result is null.
        String partnerId = getPaymentSourceId(network);
        if (partnerId != null) {
            MapStore appConfig = network.getCachedAppConfig();
            if(appConfig != null) {
                SubscribingPartner subscribingPartner = SubscribingPartner.findPartner(
                        appConfig, partnerId, LanguageCodes.getLanguageCode(network));
                if (subscribingPartner != null &&
                        subscribingPartner.hasMultiplePaymentTypes()) {
                    return subscribingPartner;
                }
            }
        }
        return null;
    }

    /** Get current payment source partner ID */
    private static String getPaymentSourceId(ParkingController network) {
        Account2 account = network.getAccountStore();
        if (account != null) {
            return account.subscribingPartnerID;
        }
        return null;
    }

    /** Open a controller of payment types */
    public static void openPaymentTypeAdmin(final ParkingController network) {
        network.runTask(new MobileApp.TaskCallback() {
            // doInBackground writes these fields and onSuccess reads them; each
            // openPaymentTypeAdmin call creates a fresh callback, so they start null.
            private d<PaymentSource> options;
            private String selected, message;
            public void onStart(MobileApp.CancellableTask task, Object o) {
                MobileApp j2s = network.getTranslationManager();
                if(j2s != null) {
                    network.showLoading(j2s.getPlatformForm());
                }
            }

            public void doInBackground(MobileApp.CancellableTask task, Object o) throws Exception {
                Account2 account = network.getAccountStore();
                PackageSelection packageSelection = new PackageSelection(
                        account != null ? account.classID : null,
                        PackageChanger.fetchPackages(network));
                MapStore appConfig = network.getAppConfig();
                Vector opts = collectOptions(network, appConfig);
                options = new d<PaymentSource>();
                selected = null;
                // fundId comes from FundOrders.getFundId and is used below as the parkId of the
                // denied-system lookup; without an account it is null and no option is blocked.
                String fundId = FundOrders.getFundId(network);
                for (int i = 0; i < opts.size(); i++) {
                    PaymentSource paymentSource = (PaymentSource) opts.elementAt(i);
                    boolean isBlocked = false;
                    // Check blocked payment systems
                    if (fundId != null && !packageSelection.isSelected(paymentSource.getClassId())) {
                        String denied = paymentSource.getDeniedPaymentSystem(network.getAppConfig(), LanguageCodes.getLanguageCode(network), fundId);
                        if (denied != null) {
                            message = denied;
                            isBlocked = true;
                        }
                    }
                    if(!isBlocked) {
                        // Unblocked options are offered only when the package list marks them
                        // available, and the selected one also sets the label from its name.
                        if (packageSelection.isAvailable(paymentSource.getClassId())) {
                            options.a(paymentSource);
                            if (packageSelection.isSelected(paymentSource.getClassId())) {
                                options.c(options.a() - 1);
                                selected = paymentSource.toString();
                            }
                        }
                    }
                }
                // If the selected class was not among the offered options, the label is searched
                // across all partner types, then taken from the package list's name, then from the
                // raw id. Example: selected id X with no match in opts and getName giving null
                // shows X. If every step yields null, the form shows "?".
                if(selected == null){
                    String selectedId = packageSelection.getSelectedId();
                    for (int i = 0; i < opts.size(); i++) {
                        PaymentSource paymentSource = (PaymentSource) opts.elementAt(i);
                        if(paymentSource.getClassId().equals(selectedId)){
                            selected = paymentSource.toString();
                        }
                    }
                    if(selected == null) {
                        selected = packageSelection.getName(selectedId);
                        if (selected == null) {
                            selected = selectedId;
                        }
                    }
                }
            }

            public void onSuccess(MobileApp.CancellableTask task, Object o) {
                // The UI work is moved onto the form thread once the background load has finished.
                network.runOnFormThread(new Runnable() {
                    public void run() {
                        network.stopLoading();
                        final MobileApp j2s = network.getTranslationManager();
                        if(j2s != null) {
                            r form = j2s.getForm("paymentTypeAdminForm");
                            final g list = j2s.findFormList("optionsList", form)
                                    .I();
                            while (list.a() > 0) {
                                list.b(0);
                            }
                            list.a(selected != null ? selected : "?");
                            final h_2 combo = new h_2<PaymentSource>(options);
                            combo.b("comboDialogKey", network.resolve("hint_paymentTypeAdminForm_combo"));
                            UiUtils.setActionListener(combo, new b_2() {
                                public void a(a_2 evt) {
                                    Object selected = combo.H();
                                    if (selected instanceof PaymentSource) {
                                        final PaymentSource source = (PaymentSource) selected;
                                        final String confirmMessage = source.getConfirmMessage();
                                        // Confirmation applies only to classes with a confirm
                                        // message, and only while the account's availableFunds is
                                        // above zero. "%s" is replaced by availableFundsText, so
                                        // "Keep %s?" with 5.00 becomes "Keep 5.00?".
                                        if (confirmMessage != null) {
                                            Account2 account = network.getAccountStore();
                                            if (account != null && (account.availableFunds > 0.0)) {
                                                String message = StringUtil.replaceAll(confirmMessage, "%s", account.availableFundsText);
                                                network.showConfirmRun(network.resolve("pleaseConfirmTitle"),
                                                        message,
                                                        network.resolve("yes"),
                                                        network.resolve("no"), new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                confirmSelection(source, network);
                                                            }
                                                        });
                                                // Returning here means confirmSelection runs only
                                                // from the Runnable passed to showConfirmRun.
                                                return;
                                            }
                                        }
                                        confirmSelection(source, network);
                                    }
                                }
                            });
                            // editCombo and paymentSourceAddMessage are the keys
                            // refreshOptionsList looks up when the list is tapped.
                            form.b("editCombo", (Object) combo);
                            form.b("paymentSourceAddMessage", message);
                            network.showForm("paymentTypeAdminForm");
                        }
                    }
                });
            }

            public void onError(MobileApp.CancellableTask task, Object context, Exception error) {
                network.stopLoading();
                network.handleError(task, error);
            }
        });
    }

    private static void confirmSelection(final PaymentSource source, final ParkingController network) {
        // Whether the submit succeeds or fails, openPaymentTypeAdmin runs again, so the form is
        // rebuilt from fresh packages and config; on error, handleError is called before the
        // rebuild.
        network.runTask(new MobileApp.TaskCallback(){
            public void onStart(MobileApp.CancellableTask task, Object o) {
                MobileApp platform = network.getTranslationManager();
                if(platform != null) {
                    network.showLoading(platform.getPlatformForm());
                }
            }

            public void doInBackground(MobileApp.CancellableTask task, Object o) throws Exception {
                // submitPackageChoice also replaces the stored account with the server's answer,
                // which the rebuilt form then reads.
                PackageChanger.submitPackageChoice(network, source.getClassId());
            }

            public void onSuccess(MobileApp.CancellableTask task, Object o) {
                network.stopLoading();
                openPaymentTypeAdmin(network);
            }

            public void onError(MobileApp.CancellableTask task, Object o, Exception error) {
                network.stopLoading();
                network.handleError(task, error);
                openPaymentTypeAdmin(network);
            }
        });
    }

    /**
     * signalObj only gates the lookup: when it is null the result is empty. The partner itself is
     * found from the cached config through findPaymentSubscription, and each of its payment types
     * is copied into a new Vector.
     */
    private static Vector collectOptions(ParkingController network,
                                         MapStore signalObj) {
        Vector options = new Vector();
        if (signalObj != null) {
            SubscribingPartner partner = findPaymentSubscription(network);
            if (partner != null) {
                Vector paymentTypes = partner.getPaymentTypes();
                for (int i = 0; i < paymentTypes.size(); i++) {
                    PaymentSource item = (PaymentSource) paymentTypes.elementAt(i);
                    options.addElement(item);
                }
            }
        }
        return options;
    }

    public static void refreshOptionsList(final r form, final ParkingController network, final MobileApp j2s) {
        network.showForm(form);
        // The handler and the disabled combo are set up only on the first showing; markFormSetUp
        // keeps later calls from adding a second listener.
        if(network.isFormNotSetUp(form)) {
            final w list = j2s.findFormList("optionsList", form);
            list.a(new b_2() {
                public void a(a_2 evt) {
                    String paymentSourceAddMessage = (String) form.e("paymentSourceAddMessage");
                    // A denial message from the last load makes the tap ask first. When the
                    // reply's first value is true, the paymentTypeAdminForm content is shown;
                    // otherwise the existing options are offered as if no message were set.
                    if (paymentSourceAddMessage != null) {
                        // Ask for confirmation first
                        network.showConfirm(network.resolve("pleaseConfirmTitle"), paymentSourceAddMessage,
                                network.resolve("yes"), network.resolve("no"), null, new PairListener() {

                                    public void onPairChanged(final boolean first, boolean second) {
                                        network.runOnFormThread(new Runnable() {
                                            public void run() {
                                                if (first) {
                                                    network.showFormContent(j2s.getForm("paymentTypeAdminForm"));
                                                } else {
                                                    selectExisting();
                                                }
                                            }
                                        });
                                    }
                                });
                    } else {
                        selectExisting();
                    }
                }

                private void selectExisting() {
                    h_2 combo = (h_2) form.e("editCombo");
                    // When combo.I().a() is not positive, the notPossibleToChangePaymentType text
                    // is shown instead of laying out the combobox on the list.
                    if (combo.I().a() > 0) {
                        ComboboxOpener.layoutCombobox(combo, list, 0);
                    } else {
                        network.showInfoMessage(network
                                .resolve("notPossibleToChangePaymentType"), true);
                    }
                }
            });
            network.setComboEnabled(list, false);
            network.markFormSetUp(form);
        }
    }

    /**
     * Leaving this form goes to the funds screen in every case.
     */
    public static void closeForm(ParkingController network) {
        network.navigateFunds();
    }
}
