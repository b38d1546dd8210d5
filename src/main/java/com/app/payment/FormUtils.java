package com.app.payment;

import com.codename1.d.d;
import com.codename1.l.ai;
import com.codename1.l.d_2;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.r;
import com.codename1.l.v;
import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;

/**
 * Common code blocks to handle various situations.
 */
public class FormUtils {

    /**
     * Add or remove the title command and switch the title style to match.
     *
     * @param app		mobile application.
     * @param controller	controller.
     * @param form		form containing the title.
     * @param titleCmp	title command, can be {@code null}.
     * @param activated	true if the command should be shown.
     */
    public static void updateTitleStyle (MobileApp app, ParkingController controller,
	    r form, d_2 titleCmp, boolean activated) {
	// When a subject picker exists, neither the command nor the title style is touched.
	if (!controller.hasSubjectPicker ()) {
	    // The command is added or removed only when its state differs, so repeated calls never add
	    // it twice.
	    if ((titleCmp != null) && (activated != controller.hasTitleCommand (titleCmp))) {
		if (activated) {
		    controller.addTitleCommand (titleCmp);
		} else {
		    controller.removeTitleCommand (titleCmp);
		}
	    }
	    k titleBar = app.findContainer ("titleContent", form);
	    if (titleBar != null) {
		// The title style is changed only when it differs, and is updated even when titleCmp is
		// null.
		if (activated && !"formTitleWithButton".equals (titleBar.ae ())) {
		    titleBar.a_ ("formTitleWithButton");
		} else if (!activated && !"formTitle".equals (titleBar.ae ())) {
		    titleBar.a_ ("formTitle");
		}
	    }
	}
    }

    /**
     * Refresh the current form after a short delay.
     *
     * @param controller top-level controller that handles events.
     */
    public static void refreshLater (final ParkingController controller) {
	// The delay runs on a separate thread so the caller is not blocked. The refresh is then passed
	// to the form thread.
	new Thread () {
	    @Override
	    public void run () {
		// An interrupted sleep is ignored, so the refresh happens early instead of being dropped.
		try {
		    Thread.sleep (500);
		} catch (Exception ex) { }
		controller.runOnFormThread (new Runnable () {
		    @Override
		    public void run () {
			MobileApp activeParkingMEnuController = controller.getTranslationManager ();
			// Without an active translation manager there is nothing to refresh.
			if (activeParkingMEnuController != null) {
			    activeParkingMEnuController.getPlatformForm ().J ();
			}
		    }
		});
	    }
	}.start ();
    }

    public static void setTextOfComponent (MobileApp app, String id, r form, String txtFound) {
	j cmp = app.findComponent (id, (k) form);
	// An unknown id, or a component of any other type, leaves the form unchanged.
	if (cmp != null) {
	    if (cmp instanceof d) {
		((d) cmp).c (txtFound);
	    } else if (cmp instanceof v) {
		((v) cmp).b (txtFound);
	    } else if (cmp instanceof ai) {
		((ai) cmp).b (txtFound);
	    }
	}
    }

    public static void matchPreferredHeight (k cmp1, k cmp2) {
	cmp1.j (cmp1.aL ().d ().k ());
	cmp2.j (cmp2.aL ().d ().k ());
    }
}
