package com.parking.app.widgets.extras;

import ee.brivono.framework.mobile.MobileApp;

/**
 * The popup menu style: the look and feel gets MobileApp.MenuForm, whose menu opens as a dialog,
 * as its menu bar in place of the tab bar that initApp installs.
 */
public class PopupMenuInstaller {

    public static void install(MobileApp app) {
        ((com.codename1.l.f.b_2) com.codename1.l.f.g.a().b()).a(MobileApp.MenuForm.class);
    }
}
