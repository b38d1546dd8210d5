/*
 * Sets up a form's title bar state and the visibility of its named components through static
 * helpers. buildForm hides three labels and attaches a mode 1 ScreenAction holding the assets. It
 * then lets applyVisibility show or hide components from a CarFlags object, writes the title and
 * background, and builds the asset panel last. The title helpers and setFormFlags pass string keys
 * to form.b that TitleBarHelper.updateTitleBar reads back through form.e, and each title change
 * ends in clearTitlesCache or updateTitleBar so the stored title layout is recomputed.
 */
package com.b.a.g.form;

import com.codename1.l.d_2;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.k;
import com.codename1.l.r;
import com.codename1.l.t;
import com.parking.app.ParkingAssetPanelBuilder;
import com.parking.app.ParkingController;
import com.app.payment.ConnectorUtils;
import com.parking.app.payment.cars.CarModelCatalog;
import com.selvevia.car.CarRegistrationFlow;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.TabBarIcons;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.net.Bounds;

import java.util.Vector;

public class FormBuilder {
    private static int layoutFlags;

    /**
     * One boolean drives both keys: true removes the corner gradient bar in updateTitleBar and
     * switches it to the upperStatusbarTitleLarge and formSubtitleVer2 styles.
     */
    private static void setFormFlags(r form, boolean isChargingForm) {
        form.b("formNoUpperCornerArrow", isChargingForm ? Boolean.TRUE : Boolean.FALSE);
        form.b("formTitleUsesSmallerFont", isChargingForm ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * The action is stored under chargingStartOpenParams after the car buttons are updated on the
     * same form.
     */
    public static void setChargingParams(r form, CarModelCatalog carModelCatalog, MobileApp mainInstance, ParkingController controller, ScreenAction action) {
        CarRegistrationFlow.updateCarButtons(carModelCatalog, form, controller, mainInstance);
        form.b("chargingStartOpenParams", action);
    }

    public static void buildForm(r form, MobileApp mainInstance, ParkingController controller, String name, String title, Vector assets, CarModelCatalog carModelCatalog) {

        controller.hideComponent(mainInstance.findLabel("upperLargeTitle", form));
        controller.hideComponent(mainInstance.findLabel("upperSmallTitleText", form));
        controller.hideComponent(mainInstance.findLabel("lowerSmallText", form));

        ScreenAction outcome = ScreenAction.create(form, assets);
        setChargingParams(form, carModelCatalog, mainInstance, controller, outcome);

        // finishLayout calls enable on this same flags instance, so it has to run before
        // applyVisibility reads the getters.
        CarFlags flags = new CarFlags().lock().markDirty().hideOnUpdate();
        finishLayout(controller, flags);
        applyVisibility(controller, mainInstance, form, flags);

        // vLocTitle is always null here, so the title key receives null and the welcome message
        // built from name becomes the subtitle.
        String vLocTitle = null;
        FormBuilder.setTitle(form, vLocTitle, ConnectorUtils.welcomeMessage(controller, name), mainInstance);
        // With formName Form and wide false, the upper background container gets the
        // upperArrowContainerBlue style.
        FormBuilder.setUpperBackground(form, mainInstance, controller, "Form", false);

        controller.onFormShown(form);
        ParkingAssetPanelBuilder.buildAssetPanel(controller, mainInstance, form, null, assets);
    }

    private static void finishLayout(ParkingController controller, CarFlags flags) {
        flags.enable();
    }

    /**
     * Each flag getter controls one or more named components; the asset select container and its
     * help container share isHidden, and the upper logo is shown only when isHidden is false.
     */
    private static void applyVisibility(ParkingController controller, MobileApp mainInstance, r form, CarFlags flags) {
        controller.setComponentVisible(flags.isItalic(), mainInstance.findContainer("verifyEntryButtons", form));
        controller.setComponentVisible(flags.isShadowed(), mainInstance.findContainer("feedbackContainer", form));
        controller.setComponentVisible(flags.isBordered(), mainInstance.findButton("enterLocationManuallyButton", form));
        controller.setComponentVisible(flags.isDirty(), mainInstance.findContainer("locationDetermineButtonsContainer", form));
        controller.setComponentVisible(flags.isDisabled(), mainInstance.findContainer("buttonsContainer", form));
        controller.setComponentVisible(flags.isHidden(), mainInstance.findContainer("assetSelectContainer", form));
        controller.setComponentVisible(flags.isHidden(), mainInstance.findContainer("assetSelectHelpContainer", form));
        FormBuilder.setUpperLogoVisible(form, !flags.isHidden(), mainInstance);

        controller.setComponentVisible(flags.isSelectable(), mainInstance.findContainer("fastnedErrorShowContainer", form));
        controller.setComponentVisible(flags.isUnderlined(), mainInstance.findContainer("fastnedLocationEntryContainer", form));
        controller.setComponentVisible(flags.isBold(), mainInstance.findContainer("lowerButtons", form));
        // The back button is visible when either the verify entry buttons are shown or the flags
        // are locked.
        setUpperBackButton(flags.isItalic() || flags.isLocked(), controller, mainInstance, form);
        boolean enableUpperVehicleButtons = flags.isEnabled();
        controller.setComponentVisible(enableUpperVehicleButtons, mainInstance.findContainer("upperVehicleSelectButtonsPanel", form));
        // The value that shows the upper vehicle buttons also goes to setFormFlags, so those forms
        // get the smaller title font and no corner arrow.
        setFormFlags(form, enableUpperVehicleButtons);
    }

    /**
     * A form without an upperBackButton is left unchanged; onEventIgnored is called only when the
     * button is about to be shown.
     */
    private static void setUpperBackButton(boolean visible, ParkingController controller, MobileApp mainInstance, r form) {
        d_2 backButton = mainInstance.findButton("upperBackButton", form);
        if (backButton != null) {

            if (visible) {
                UiUtils.onEventIgnored(backButton);
            }
            controller.setComponentVisible(visible, backButton);
        }
    }

    /**
     * Any name other than Form picks a white opaque style and wide adds the 2 suffix, so a form
     * named Pay with wide true gets upperArrowContainerWhiteOpaque2; updateTitleBar then rebuilds
     * the title layout.
     */
    private static void setUpperBackground(r form, MobileApp mainInstance, ParkingController controller, String formName, boolean wide) {
        form.a_(formName);
        k upperBgContainer = mainInstance.findContainer("fastnedUpperBgContainer", form);
        if (upperBgContainer != null) {
            String newStyle;
            if ("Form".equals(formName)) {
                newStyle = wide ? "upperArrowContainerBlue2" : "upperArrowContainerBlue";
            } else {
                newStyle = wide ? "upperArrowContainerWhiteOpaque2" : "upperArrowContainerWhiteOpaque";
            }
            upperBgContainer.a_(newStyle);
        }
        TitleBarHelper.updateTitleBar(controller, form, mainInstance);
    }

    public static void setTitle(r form, String title, MobileApp mainInstance) {
        setTitle(form, title, null, mainInstance);
    }

    public static void setTitle(r form, String title, String subTitle, MobileApp mainInstance) {
        setTitleAndIcon(form, title, subTitle, null, mainInstance);
    }

    /**
     * Every call passes all three keys, including the nulls sent by the shorter overloads, and
     * then clearTitlesCache drops the stored layout so the next paint rebuilds it.
     */
    public static void setTitleAndIcon(r form, String title, String subTitle, t icon, MobileApp mainInstance) {
        form.b("formTitleText", title);
        form.b("formSubtitleText", subTitle);
        form.b("formTitleIcon", icon);
        TitleBarHelper.clearTitlesCache(form, mainInstance);
    }

    /**
     * The key holds the inverse of visible: false writes TRUE to formWithoutUpperLogo, which makes
     * updateTitleBar drop the logo icon.
     */
    public static void setUpperLogoVisible(r form, boolean visible, MobileApp mainInstance) {
        form.b("formWithoutUpperLogo", visible ? Boolean.FALSE : Boolean.TRUE);
        TitleBarHelper.clearTitlesCache(form, mainInstance);
    }

    public static void setTabBarIcons(MobileApp mainInstance) {
        e bigStyle = g.a().a("TabButtonBack");
        e bigStyleSel = g.a().b("TabButtonBack");
        e bigMidStyle = g.a().a("TabButtonSubmit");
        e tabStyle = g.a().b("TabButton");
        int iconHeight = mainInstance.loadResource("tabbarBack.png").k();
        TabBarIcons.setup(iconHeight, bigStyle.c(), bigStyleSel.c(), bigMidStyle.c(), tabStyle.c(), bigStyle.k(), bigMidStyle.k());
    }

    public static Bounds createBrandColor() {
        return new Bounds(86, 187, 235, 229);
    }
}
