/*
 * Loads a popup configuration for a form in the background, then shows it as a list of tappable
 * sightseeing entries. In the callback from createFormListener, doInBackground fetches the named
 * file through the controller's file_get request and parses it into a PopupConfig stored in the
 * callback's popup field. onSuccess then passes that object to showSightseeingDialog on the form
 * thread. The dialog gets a title entry first, one entry per configured item, and an optional Yelp
 * entry last. Each item's tap action uses its URL prefix to decide between dialing, sending email
 * and opening a form.
 */
package com.b.a.c.splash;

import com.parking.app.ParkingController;
import com.parking.app.ui.SightseeingItem;
import com.parking.app.ui.SightseeingSpacer;
import com.parking.app.ui.SightseeingTitleButton;
import com.codename1.l.ai;
import com.codename1.l.d_2;
import com.codename1.l.f.g;
import com.codename1.l.i_2;
import com.codename1.l.m;
import com.codename1.l.n;
import com.codename1.l.r;
import com.codename1.l.t;
import com.codename1.l.a.d;
import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.KeyValue;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;

import java.util.Hashtable;

public class SightseeingDialog {

    public static MobileApp.TaskCallback createFormListener(final ParkingController controller, final MobileApp app, final r form, final String fileName) {
        return new MobileApp.TaskCallback() {
            // Written in doInBackground and read in onSuccess, so both calls must reach this same
            // callback instance in that order.
            private PopupConfig popup;

            @Override
            public void onStart(final MobileApp.CancellableTask task, final Object param) {
                if ("verifyForm".equals(form.bf())) {
                    controller.showLoading(form);
                } else {
                    controller.showLoading(form);
                }
            }

            @Override
            public void doInBackground(final MobileApp.CancellableTask task, final Object param) throws Exception {
                final Hashtable parameters = new Hashtable();
                parameters.put("data", fileName);
                // The response text becomes the parse source. The resolved language_code selects
                // the Header_, Text_, EmailSubject_, EmailText_ and DialogTitle_ keys.
                this.popup = new PopupConfig(controller.requestStringResponse("file_get", parameters), controller.resolve("language_code"));
                // getTextCount forces parsing here on the background thread. Zero means no URL<n>
                // line had a positive index, and the thrown exception sends the task to onError.
                if (this.popup.getTextCount() == 0) {
                    throw new Exception("file_get query error for: " + fileName);
                }
            }

            @Override
            public void onSuccess(final MobileApp.CancellableTask task, final Object result) {
                // Both stopping the loading state and building the dialog run inside this
                // form-thread runnable.
                controller.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        resetState();
                        SightseeingDialog.showSightseeingDialog(form, app, controller, popup);
                    }
                });
            }

            @Override
            public void onError(final MobileApp.CancellableTask task, final Object param, final Exception ex) {
                this.resetState();
                controller.showErrorMessage(controller.buildFormCallback(task), ex);
            }

            private void resetState() {
                if ("verifyForm".equals(form.bf())) {
                    controller.stopLoading();
                } else {
                    controller.stopLoading();
                }
            }
        };
    }

    private static void showSightseeingDialog(final r form, final MobileApp app, final ParkingController controller, final PopupConfig popup) {
        form.v(-2004318072);
        final m dialog = new m();
        dialog.a(new com.codename1.l.d.b_2(2));
        dialog.h("messageBox");
        final i_2 exitCommand = new i_2("dialogExitCommand");
        dialog.d(exitCommand);
        dialog.l(new b_2() {
            @Override
            public void a(final a_2 evt) {
                // Only the exit command is acted on; the event's command is compared by reference
                // with the one added just above.
                if (evt != null && exitCommand == evt.f()) {
                    dialog.bO();
                }
            }
        });
        // With a null popup, no entries are built and nothing after the listener setup runs.
        if (popup != null) {
            final String yelpUrl = popup.getYelpUrl();
            final String yelpAltUrl = popup.getYelpAlternateUrl();
            // Both Yelp URLs must be non-blank after trimming; if either is missing, no Yelp entry
            // is added.
            final boolean hasYelp = yelpUrl != null && yelpUrl.trim().length() > 0 && yelpAltUrl != null && yelpAltUrl.trim().length() > 0;
            final String[] texts = popup.getTexts();
            final String[] urls = popup.getUrls();
            final String[] types = popup.getTypes();
            final String[] headers = popup.getHeaders();
            final String[] emailSubjects = popup.getEmailSubjects();
            final String[] emailTexts = popup.getEmailTexts();
            // Slot 0 holds the title, slots 1 to texts.length hold the items, and the last slot
            // holds the Yelp entry when present. Example: three items plus Yelp gives 5 slots,
            // with Yelp at index 4.
            final d_2[] items = new d_2[1 + texts.length + (hasYelp ? 1 : 0)];
            final ai[] headerLabels = new ai[texts.length];
            final g theme = g.a();

            // The popup's DialogTitle_<language> value is used when present; otherwise the
            // resolved sitesToSeeTitle text is used.
            items[0] = new SightseeingTitleButton(controller.resolve("cancel"), app.loadResource("popup_title_border.png"), (popup.getDialogTitle() != null) ? popup.getDialogTitle() : controller.resolve("sitesToSeeTitle"), theme.a("sightseeingTitleButtonTitle"));
            final t titleCenter =  app.loadResource("popup_title_center.png");
            items[0].e(titleCenter);
            items[0].j(titleCenter.k());
            items[0].a(new b_2() {
                @Override
                public void a(final a_2 evt) {
                    form.v(0);
                    dialog.bO();
                }
            });
            dialog.p(items[0]);
            final t arrowIcon = app.loadResource("enterArrow.png");
            final t arrowPressedIcon = app.loadResource("enterArrowPressed.png");

            // All popup arrays share the length of texts, so headers[i], types[i], urls[i] and the
            // email arrays can be indexed with i.
            for (int i = 0; i < texts.length; ++i) {
                // A header label is added directly before its item, and only when that item has a
                // header.
                if (headers[i] != null) {
                    ai headerLabel =  new ai(headers[i]);
                    headerLabel.c(false);
                    headerLabel.s(false);
                    headerLabel.a_("sigthseeingHeader");
                    dialog.p(headerLabel);
                    headerLabels[i] = headerLabel;
                }
                // Any type other than "info", including a missing one, gets the look icon.
                final String iconName = "info".equals(types[i]) ? "sightseeingInfo.png" : "sightseeingLook.png";
                // The last argument is true only for the final item, and only when no Yelp entry
                // follows it.
                items[i + 1] = new SightseeingItem( texts[i], app.loadResource(iconName), null, null, !hasYelp && i == texts.length - 1);
                final String link = urls[i];
                // A final copy of i is needed because the anonymous listener cannot capture the
                // changing loop variable.
                final int index = i;
                items[i + 1].a(new b_2() {
                    @Override
                    public void a(final a_2 evt) {
                        dialog.bO();
                        // A null URL makes the tap do nothing beyond the dialog call above.
                        if (link != null) {
                            if (link.startsWith("tel:")) {
                                // Everything after "tel:" is passed as the number, so
                                // "tel:5551234" dials "5551234".
                                controller.dialPhone(link.substring(4));
                            }
                            else if (link.startsWith("email:")) {
                                final String subj = emailSubjects[index];
                                String body = emailTexts[index];
                                if (body != null) {
                                    // The config writes line breaks as a backslash followed by n.
                                    // These become real newlines, and %phoneNo is replaced with
                                    // the controller's phone number.
                                    body = StringUtil.replaceAll(StringUtil.replaceAll(body, "\\n", "\n"), "%phoneNo", controller.getPhoneNumber());
                                }
                                try {
                                    // The address is the text after "email:", and a missing
                                    // subject or body is sent as an empty string.
                                    controller.sendEmail(link.substring("email:".length()), (subj == null) ? "" : subj, (body == null) ? "" : body);
                                }
                                catch (Exception ex) {
                                    // A send failure is shown to the user as an info message
                                    // rather than escaping the listener.
                                    controller.showInfoMessage(controller.describeThrowableMessage(ex, null), false);
                                }
                            }
                            else {
                                // Any other non-null URL is opened as a form.
                                controller.openFormInternal(link, (r) null, false);
                            }
                        }
                    }
                });
                styleButton(items[i + 1], arrowIcon, arrowPressedIcon);
                items[i + 1].i(n.d().A());
                dialog.p(items[i + 1]);
            }
            if (hasYelp) {
                items[items.length - 1] = new SightseeingItem(controller.resolve("yelpButtonText"), null, app.loadResource("yelp.png"), app.loadResource("yelpSelected.png"), false);
                items[items.length - 1].a(new b_2() {
                    @Override
                    public void a(final a_2 evt) {
                        dialog.bO();
                        try {
                            // Both Yelp URLs are passed together as one key-value parameter.
                            final KeyValue param = new KeyValue(yelpUrl, yelpAltUrl);
                            ConnectionManager.openConnection("now-ui:yelp").run2(param);
                        }
                        catch (Exception ex) {
                            // Failures are only logged under yelpEx; the user sees no message.
                            ParkingController.logError("yelpEx", ex);
                        }
                    }
                });
                styleButton(items[items.length - 1], arrowIcon, arrowPressedIcon);
                dialog.p(items[items.length - 1]);
            }
            d_2 bottom = new SightseeingSpacer();
            bottom.b("text");
            dialog.p(bottom);
            dialog.a(d.b(1, true, 150));
            dialog.b(d.b(1, false, 150));
            dialog.b("Center", false);
            // Re-apply the display-dependent width to every item when the dialog is resized
            dialog.i(new b_2() {
                @Override
                public void a(final a_2 evt) {
                    // Every slot is filled by this point, including the title and any Yelp entry,
                    // so the loop meets no null element.
                    final int size = n.d().A();
                    for (int i = 0; i < items.length; ++i) {
                        items[i].i(size);
                    }
                    dialog.b("Center", false);
                }
            });
        }
    }

    /**
     * Shared styling for the item entries and the Yelp entry, using the normal and pressed arrow
     * images; the title entry is never passed through it.
     */
    private static void styleButton(final d_2 button, final t icon, final t pressedIcon) {
        button.j(3 * button.aL().l().a());
        button.e(icon);
        button.c(pressedIcon);
        button.b(pressedIcon);
        button.a(pressedIcon);
    }
}
