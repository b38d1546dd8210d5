package com.parking.app.forms.feedback;

import com.codename1.l.ai;
import com.codename1.l.r;
import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.MobileApp;

/**
 * The help feedback form (helpFeedbackForm), opened from adminForm. Its message is sent by
 * ParkingController.submitHelpFeedback.
 */
public class FeedbackForm {

    /**
     * Sets the form's title like every other form and starts each visit with an empty message.
     */
    public static void prepare(r form, ParkingController controller, MobileApp app) {
        controller.showForm(form);
        ai commentBox = app.findTextArea("commentBox", form);
        if (commentBox != null) {
            commentBox.b("");
        }
    }
}
