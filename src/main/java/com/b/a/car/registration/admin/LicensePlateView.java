/*
 * Compact license plate: a country label on the west side and the number in the center. An empty
 * country prefix is shown as "##", with a style name that has "PlaceHolder" appended.
 */
package com.b.a.car.registration.admin;

import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.v;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;

public class LicensePlateView extends k {

    public LicensePlateView(final MobileApp app, final String countryPrefix, final String number) {
        a(new com.codename1.l.d.a_2());

        String country = countryPrefix;
        // countryPrefix must not be null, because its length is read directly.
        final boolean showCountryPlaceHolder = country.length() == 0;
        if (showCountryPlaceHolder) {
            country = "##";
        }

        final v countryLabel = new v(country);
        countryLabel.a_("LicensePlateCarCountrySmall" + (showCountryPlaceHolder ? "PlaceHolder" : ""));
        countryLabel.s(4);

        // The padding is measured from a string of three '0' characters using the label's style.
        // The plate width then stays the same whatever the country text is.
        final int westLabelPadding = countryLabel.aL().l().a(StringUtil.repeatChar('0', 3));
        final int countryLabelHeight = app.loadResource("Number_Plate_Small_countryBgBottomL.png").j();

        // Half the background image height is passed here, and the full height is added to the
        // padding on the next line. For example, an image 20 high gives 10 here and padding plus
        // 20 below.
        countryLabel.O().a(1, countryLabelHeight / 2);
        countryLabel.i(westLabelPadding + countryLabelHeight);
        b((Object) "West", (j) countryLabel);

        final v numberLabel = new v(number);
        numberLabel.a_("LicensePlateNumberSmall");
        b((Object) "Center", (j) numberLabel);
    }
}
