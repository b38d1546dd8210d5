/*
 * Builds a row with a checkmark image and either a plain text area or, when a listener is given, a
 * link button with the same text. green chooses the image file and the value 0 or 4 passed to both
 * the icon layout and the icon label.
 */
package com.parking.app.ui;

import com.codename1.l.ai;
import com.codename1.l.b.b_2;
import com.codename1.l.d.c;
import com.codename1.l.d_2;
import com.codename1.l.k;
import com.codename1.l.v;

import ee.brivono.framework.mobile.MobileApp;

public class CheckmarkRow extends k {
	
	public CheckmarkRow(MobileApp app, String text, String UIID, boolean green) {
		this(app, text, UIID, green, null);
	}
	
	/**
	 * 
	 * @param link if not null, the text is shown as a button with this listener.
	 */
	public CheckmarkRow(MobileApp app, String text, String UIID, boolean green, b_2 link) {
		super(new com.codename1.l.d.b_2(1));
		c layout = new c();
		layout.a(green? 0 : 4);
		k iconRow = new k(layout);
		v check = new v(app.loadResource(green? "greenCheckmark.png" : "greenCheckmarkCenterBullet.png"));
		check.s(green? 0 : 4);
		iconRow.p(check);
		p(iconRow);
        if (link!=null) {
        	// link
        	d_2 linkButton = new d_2(text);
	        linkButton.a_(UIID + "Link");
	        linkButton.a(link);
	        p(linkButton);
        } else {
        	// normal text
        	ai textArea = new ai(text + " ");
            textArea.a_(UIID);
        	
        	textArea.c(false);
        	textArea.e(false);
            p(textArea);
        }
        
        
        // The UIID argument is the base for all parts: it is used as is for the text, with a Link
        // suffix for the link and a Container suffix for the row.
        a_(UIID + "Container");
	}

	
}
