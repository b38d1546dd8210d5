/*
 * Builds one row of a car selection list, with a RadioIcon on the west and a stacked center
 * column. The column holds the name label, an optional auto-charge marker, an optional license
 * plate view and a filler sized to the radio button. The constructor derives the label text and
 * the marker's presence from the CarEntry and its SelectedCar. The public methods forward
 * selection, text and listeners to the radio icon, which holds the row's selection state.
 */
package com.privavo.licenseplate;

import com.parking.app.ParkingController;
import com.parking.app.SubscriptionFormBuilder;
import com.selvevia.car.SelectedCar;
import com.b.a.car.registration.CarEntry;
import com.b.a.car.registration.CarTextUtil;
import com.b.a.car.registration.admin.LicensePlateView;
import com.parking.app.payment.cars.CarModelCatalog;
import com.codename1.l.ai;
import com.codename1.l.d.a_2;
import com.codename1.l.d.b_2;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.t;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.upload.ChargeStatus;

public class LicensePlateRadioButton extends k {

    private RadioIcon radio;
    private int buttonSize;
    private int gap;
    private String text;
    private AutoChargeStatusButton autoCharge;

    public LicensePlateRadioButton(MobileApp engine, ParkingController parent, CarEntry cls, CarModelCatalog modelCatalog) {
        a(new a_2());

        final t ico = engine.loadResource("Radiobutton_Active.png");
        // buttonSize is 90% of the active radio image's k(). It sets the radio's padding, the
        // filler size and the label's width value.
        buttonSize = (int) (ico.k() * 0.9);

        radio = new RadioIcon(engine, buttonSize);
        b((Object) "West", (j) radio);

        k centerArea = new k();
        centerArea.a(new b_2(2));
        b((Object) "Center", (j) centerArea);

        final k decContainer = new k();
        decContainer.a(new a_2());
        centerArea.p(decContainer);

        String countryCodeValue = null;
        boolean autochargeActivated = false;
        boolean autochargeToggleVisible = false;
        if (cls != null) {
            SelectedCar carSelection = cls.getCarSelection();
            if (carSelection != null) {
                // check the autoCharge flag
                boolean inactive = cls.hasRecord();
                // The toggle shows only for an entry whose hasRecord() is true, and then only if
                // the catalog allows auto-charge for the car or the entry is valid. The activated
                // state comes from the saved car and stays false when there is none.
                if (inactive && (modelCatalog.isAutochargeAllowed(carSelection.getCountryCode(), carSelection.getCarId()) || cls.isValid())) {
                    autochargeToggleVisible = true;
                    ChargeStatus savedCar = carSelection.getCar();
                    if (savedCar != null) {
                        autochargeActivated = savedCar.isActivated();
                    }
                }
                String countryCode = carSelection.getCountryCodeValue();
                // Blank or whitespace-only country codes count as absent.
                if (countryCode != null && countryCode.trim().length() > 0) {
                    countryCodeValue = countryCode;
                }
            }
        }
        SelectedCar carSelection = cls != null ? cls.getCarSelection() : null;
        // A non-null entry shows its own name. With no entry, countryCodeValue is also null, so
        // the resolved hint text is used.
        if (cls != null) {
            text = cls.getName();
        } else if (carSelection != null && carSelection.isDontWantToSelect()) {
            text = parent.resolve("dontWantToSelectCarOption");
        } else if (countryCodeValue == null) {
            text = parent.resolve("hint_adminCarForm_carSelectCombo");
        } else {
            text = (cls != null) ? cls.getName() : null;
        }

        gap = (int) (aL().l().a() * 0.1);
        int textWidth = (int) (aL().l().a() * 0.2);
        int textHeight = gap * 2;
        ai label = new ai(text != null ? text : "");
        label.a_("LicensePlateRadioButtonModel");
        // gap is a tenth of the style font's a() and textWidth is a fifth of it. stringWidth is
        // buttonSize minus textWidth, clamped at 0. For example, font 30 and buttonSize 45 give
        // gap 3, textWidth 6, textHeight 6 and stringWidth 39.
        int stringWidth = buttonSize - textWidth;
        if (stringWidth < 0) {
            stringWidth = 0;
        }

        label.O().b(0, stringWidth);
        label.O().a(2, textHeight);

        k labelContainer = new k();
        labelContainer.a(new a_2());
        labelContainer.b((Object) "Center", (j) label);
        labelContainer.o(radio);
        decContainer.b((Object) "Center", (j) labelContainer);

        // autochargeActivated can only become true inside the visibility check, so the marker
        // appears exactly when the toggle is visible. Otherwise autoCharge stays null, which
        // setAutoChargeListener checks.
        if (autochargeActivated || autochargeToggleVisible) {
            autoCharge = new AutoChargeStatusButton(engine, parent.resolve("autoChargeLabel"), autochargeActivated);
            k chargeContainer = new k(new b_2(2));
            chargeContainer.o(autoCharge);
            chargeContainer.p(autoCharge);
            decContainer.b((Object) "East", (j) chargeContainer);
        } else {
            autoCharge = null;
        }

        a_("LicensePlateRadioButton");

        // By Java precedence, this is (entry present with a record) or (debug off, plan flag on,
        // car chosen and not opted out). carSelection is non-null only when cls is, so cls is set
        // inside the block. The plate gets the entry's code and model when it has a record,
        // otherwise empty strings.
        if (cls != null && cls.hasRecord() || !CarTextUtil.debugEnabled && SubscriptionFormBuilder.isPlanFlagEnabled(parent) && carSelection != null && !carSelection.isDontWantToSelect()) {
            String model;
            String code;
            if (cls.hasRecord()) {
                model = cls.getModel();
                code = cls.getCode();
            } else {
                model = "";
                code = "";
            }
            LicensePlateView plate = new LicensePlateView(engine, code, model);
            plate.o(radio);
            centerArea.p(plate);
        }

        final k filler = new k();
        // The filler of buttonSize closes the center column below the plate.
        filler.j(buttonSize);
        filler.o(radio);
        centerArea.p(filler);
    }

    public void setAutoChargeListener(com.codename1.l.b.b_2 cb) {
        // Does nothing when the row has no auto-charge marker.
        if (autoCharge != null) {
            autoCharge.a(cb);
        }
    }

    public void setSelected(boolean val) {
        // Selection, text and action listeners all go to the radio icon rather than to this
        // container.
        radio.E(val);
    }

    public void setText(String text) {
        radio.d(text);
    }

    public void addActionListener(com.codename1.l.b.b_2 l) {
        radio.a(l);
    }

    public boolean isSelected() {
        return radio.G();
    }
}
