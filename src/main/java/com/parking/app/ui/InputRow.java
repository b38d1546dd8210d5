package com.parking.app.ui;

import com.codename1.l.aj;

/**
 * <p>Custom InputRow UI for inputs.</p>
 * 
 *
 */
public class InputRow extends aj {
    
    public InputRow() {
        a_("enterRowInput");                
        z(4);
    }
}
