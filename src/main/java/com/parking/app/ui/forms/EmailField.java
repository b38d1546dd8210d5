package com.parking.app.ui.forms;

import com.codename1.l.aj;
import com.codename1.l.h_2;
import com.codename1.l.r;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair;

/**
 * Reads the e-mail address a form holds. Where the form shows the emailSelectCombo (filled by
 * RegistrationFormHelper.buildEmailOptions), a chosen address is taken from it; the "OTHER" entry,
 * the prompt or no combo at all means the address typed into emailField.
 */
public class EmailField {

    /**
     * The typed address is trimmed. Returns null when neither source holds an address.
     */
    public static String read(MobileApp app, r form) {
        h_2 combo = app.findScroll("emailSelectCombo", form);
        if (combo != null && app.isNotReplaced(combo)) {
            Object selected = combo.H();
            if (selected instanceof SerialPair && !"OTHER".equals(((SerialPair) selected).getSecond())) {
                return ((SerialPair) selected).getSecond();
            }
        }
        aj field = app.findTextField("emailField", form);
        if (field == null) {
            return null;
        }
        String email = field.v().trim();
        return email.length() > 0 ? email : null;
    }
}
