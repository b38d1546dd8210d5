/*
 * Supplies shared picker dialog settings: it stores the localized title, select and close texts on
 * the dialog under fixed keys. It also picks a style, which is the brand color when charging is
 * enabled and a fixed Bounds otherwise.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.b.a.g.form.FormBuilder;

import ee.brivono.framework.mobile.net.Bounds;

import java.util.Hashtable;

public class PickerDialogs {

	public static void setComboDialogKeys(h_2 cdialog, String labelKey, Hashtable params, ParkingController owner) {
		cdialog.b("comboDialogKey", owner.requestString(labelKey, params));
		cdialog.b("okTextKey", owner.requestString("select", params));
		cdialog.b("cancelTextKey", owner.requestString("closePickerDialog", params));
	}

	public static Bounds getPickerStyle(ParkingController owner) {
		Bounds style;
		if (owner.isChargingEnabled()) {
			style = FormBuilder.createBrandColor();
		} else {
			style = new Bounds(77, 78, 83, 211);
		}
		return style;
	}
}
