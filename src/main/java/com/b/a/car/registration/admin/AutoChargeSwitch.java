/*
 * Builds the auto-charge row inside a form's "onOffSwitchContainer": a label, a question icon and
 * a switch that starts in the given state. Subclasses supply getAutoChargeStatus. Tapping the icon
 * puts that status into the "autoChargeInfoDialog" text and shows it through a Notifier. The
 * constructor hands the switch to the container under "autoChargeSwitch". The static
 * isAutoChargeOn later reads that same key for the same form, so it returns false when no switch
 * was built there. The other static helpers work without an instance.
 */
package com.b.a.car.registration.admin;

import com.codename1.l.d_2;
import com.codename1.l.k;
import com.codename1.l.r;
import com.parking.app.ParkingController;
import com.b.a.ticket.Notifier;
import com.parking.app.ui.OffsetLabel;
import com.parking.app.ui.RunnableHelper;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;

public abstract class AutoChargeSwitch {

    public static String getActivatedInfoMessage(ParkingController ctrl) {
        return ctrl.resolve("autoChargeActivatedInfoMessage");
    }

    /**
     * autoChargeCollectionEnabled only sets the switch's starting state. Reading it back later
     * goes through isAutoChargeOn.
     */
    public AutoChargeSwitch(final MobileApp app, final ParkingController ctrl, r form, boolean autoChargeCollectionEnabled) {
        final k onOffSwitchContainer = app.findContainer("onOffSwitchContainer", form);
        onOffSwitchContainer.I();
        onOffSwitchContainer.p(new OffsetLabel(ctrl.resolve("autoChargeLabel"), "visibleLabel", 1.3));
        final com.codename1.l.t questionIconSrc = app.loadResource("question_hover.png");
        final d_2 questionIcon = new d_2(app.loadResource("question.png"));
        questionIcon.a_("PaddedImageOnlyButton");
        questionIcon.c(questionIconSrc);
        questionIcon.s(4);
        questionIcon.a(new com.codename1.l.b.b_2() {
            @Override
            public void a(com.codename1.l.b.a_2 event) {
                // The status is read when the icon is tapped, not when the row is built, so a
                // subclass can return a value that changes over time. A null status becomes an
                // empty string before it is substituted for "%s".
                final String status = StringUtil.nullToEmpty(AutoChargeSwitch.this.getAutoChargeStatus());
                final String infoDialog = StringUtil.replaceAll(ctrl.resolve("autoChargeInfoDialog"), "%s", status);
                (new Notifier(infoDialog)).fire(ctrl);
            }
        });
        onOffSwitchContainer.p(questionIcon);
        final com.codename1.d.b_2 autoChargeSwitch = new com.codename1.d.b_2();
        autoChargeSwitch.a_(autoChargeCollectionEnabled);
        // The key "autoChargeSwitch" has to match the one isAutoChargeOn reads.
        onOffSwitchContainer.b("autoChargeSwitch", (Object) autoChargeSwitch);
        onOffSwitchContainer.p(autoChargeSwitch);
    }

    public abstract String getAutoChargeStatus();

    public static boolean isAutoChargeOn(final MobileApp app, r form) {
        final com.codename1.d.b_2 autoChargeSwitch = (com.codename1.d.b_2) app.findContainer("onOffSwitchContainer", form).e("autoChargeSwitch");
        // When no switch was registered for this form, the result is false rather than an
        // exception.
        return autoChargeSwitch != null ? autoChargeSwitch.a_() : false;
    }

    public static void setOuterVisibility(final MobileApp app, final ParkingController ctrl, boolean on, r form) {
        ctrl.setComponentVisible(on, app.findContainer("onOffSwitchContainerOuter", form));
    }

    /**
     * A null message runs runOnBinding right away, on the caller's path. Any other message goes
     * through RunnableHelper.runWithMessage.
     */
    public static void runWithOptionalMessage(ParkingController ctrl, String message, Runnable runOnBinding) {
        if (message != null) {
            RunnableHelper.runWithMessage(ctrl, message, runOnBinding);
        } else {
            runOnBinding.run();
        }
    }
}
