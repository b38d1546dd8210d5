/*
 * Renders one payment-source row from a ScreenBinding by building its title and handing it, with
 * the binding's error state, to bindValues from PaymentSourceRowBase.
 */
package com.app.payment;

import com.codename1.l.j;
import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;

public class ItemRenderer extends PaymentSourceRowBase {

    public ItemRenderer(MobileApp context, ParkingController controller) {
        super(context, controller, false);
    }

    @Override
    public j a(com.codename1.l.w tableModel, Object value, int row, boolean selected) {
        // Without a component the title is methodName plus a space, then the description if
        // present; with one, only the description. A null value skips binding and returns this as
        // is.
        ScreenBinding t = (ScreenBinding) value;
        if (t != null) {
            com.codename1.l.t component = t.getComponent();
            String title = component == null ? t.getBinding().methodName + " " : "";
            title += t.getBinding().description != null ? t.getBinding().description : "";
            bindValues(tableModel, selected, component, title,
                    null, t.getBinding().hasError());
        }
        return this;
    }

}
