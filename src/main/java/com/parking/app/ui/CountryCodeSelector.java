/*
 * A selector that paints the selected entry's flag next to a dropdown arrow at its right edge. For
 * a SerialPair selection, the second value is used in the flag file name. That image is cached
 * until the value changes, and flag_xx.png is drawn when no image applies. loadLabels sets the
 * dialog title and phone hint from controller strings, and d() sizes the control for the
 * placeholder flag, the arrow and their spacings.
 */
package com.parking.app.ui;

import com.codename1.l.h_2;
import com.codename1.l.s;
import com.codename1.l.t;
import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair;

import java.util.Hashtable;

/**
 * Model & view for the country code selector.
 * 
 */
public class CountryCodeSelector extends h_2 {

	private String phoneHint;
	private String lastCountryCode = null;
	private t currentFlag;
	private MobileApp imageLoader;
	private boolean showBorder;
	private t flagIcon;
	private t arrowIcon;
	private int arrowMargin;
	private int flagGap;
	
	public CountryCodeSelector(MobileApp imageLoader, com.codename1.l.e.g model, ParkingController controller, boolean border) {
		super(model);
		this.imageLoader = imageLoader;
		this.showBorder = border;
		this.flagIcon = imageLoader.loadResource("flag_xx.png");
		this.arrowIcon = imageLoader.loadResource("dropdown normal.png");
		// Both spacings are half the arrow's j() value.
		this.arrowMargin = arrowIcon.j()/2;
		this.flagGap = arrowIcon.j()/2;
		loadLabels(controller, null); 
	}
	
	public final void loadLabels(ParkingController controller, Hashtable hashtable) {
		this.b("comboDialogKey", controller.requestString("phoneCountrySelectTitle", hashtable));
		this.phoneHint = controller.requestString("internationalPhoneNoHint", hashtable);
	}
	
	public String getPhoneHint() {
		return this.phoneHint;
	}
	
	@Override
	public void a(s g) {
		t flag = null;
		Object sel = this.H();
		if (sel instanceof SerialPair) {
			SerialPair kv = (SerialPair)sel;
			// A second value of "-" is skipped, which leaves the placeholder flag.
			if (!"-".equals(kv.getSecond())) {
				
				// The image is reloaded only when the value differs from the last one. If loading
				// gives null, the value is still remembered, so the load is not repeated on every
				// paint.
				if (lastCountryCode==null || !lastCountryCode.equals(kv.getSecond())) {
					currentFlag = this.imageLoader.loadResource("flag_" + kv.getSecond() + ".png");
					lastCountryCode = kv.getSecond();
				}
				if (currentFlag!=null) flag=currentFlag;
			}
		}
		boolean drawBorder = true;
		if (flag==null) {
			flag=flagIcon;
			// The placeholder is never given the grey border.
			drawBorder = false;
					
		}
		// Example: Q() 0, V() 200 and an arrow j() of 20 give a margin of 10 and x1 170; a flag
		// with j() 30 then sits at x 170 - 10 - 30 = 130.
		int x1 = this.Q()+this.V()-arrowIcon.j()-arrowMargin;
		int x = x1 - flagGap -flag.j();
		int y = this.R() + (this.W()-flag.k())/2;
		if (this.showBorder && drawBorder) {
			g.a(0xDCDCDC);
			// The border rectangle extends one pixel beyond the flag on every side.
			g.d(x-1, y-1, flag.j()+2, flag.k()+2);
		}
		g.a(flag, x, y);
		g.a(arrowIcon, x1, this.R() + (this.W()-arrowIcon.k())/2);
	}
	
	
	@Override
	protected com.codename1.l.c.a_2 d() {
		
		
		
		com.codename1.l.f.e s = this.aL();
        // The size comes from flag_xx.png, not the flag currently shown. Height adds aL().i(0)
        // twice to the placeholder's k().
        return new com.codename1.l.c.a_2(flagIcon.j()+flagGap+arrowIcon.j()+arrowMargin+s.i(1), flagIcon.k()+ s.i(0) + s.i(0));
    }
}
