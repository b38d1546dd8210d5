/*
 * Builds a form's title bar layout and installs painters that draw it. updateTitleBar reads title,
 * subtitle, icon, initials and style flags from the form under the keys FormBuilder writes,
 * combines them into a ListItemLayout and stores it as titlesPrecalcInfo on the top upper
 * container when present, otherwise on the regular one. clearTitlesCache resets that entry on the
 * upper containers. Painters fetch it through getTitlesPrecalc, which calls updateTitleBar again
 * when it is null, so a changed title is laid out on the next paint.
 */
package com.b.a.g.form;

import com.codename1.l.c.d;
import com.codename1.l.d_2;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.k;
import com.codename1.l.r;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.z;
import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.s.systembar.SystemBarMetrics;

public class TitleBarHelper {
    /**
     * With a null mainInstance no container is touched; names missing from the form are skipped.
     */
    public static void clearTitlesCache(final r form, final MobileApp mainInstance) {
        String[] upperBgTitleNames = {
                "fastnedUpperBgContainerTop",
                "fastnedUpperBgContainer",
                "fastnedUpperBgContainerLowerDecor"};
        for (int i = 0; i < upperBgTitleNames.length; i++) {
            if (mainInstance != null) {
                k upperBgNode = mainInstance.findContainer(upperBgTitleNames[i], form);
                if (upperBgNode != null) {
                    upperBgNode.b("titlesPrecalcInfo", (Object) null);
                }
            }
        }
    }

    public static void updateTitleBar(final ParkingController controller, final r form, final MobileApp mainInstance) {
        k topUpperBgContainer = mainInstance.findContainer("fastnedUpperBgContainerTop", form);
        k upperBgContainer = mainInstance.findContainer("fastnedUpperBgContainer", form);
        if (topUpperBgContainer != null || upperBgContainer != null) {
            g theme = g.a();
            String title = (String) form.e("formTitleText");
            String subTitle = (String) form.e("formSubtitleText");
            boolean plainSubtitle = subTitle == null || subTitle.indexOf("<b>") == -1;
            // a title together with a subtitle always uses the bold style
            boolean largeTitle = !(title != null && subTitle != null) && plainSubtitle;
            Boolean userVariableSize = (Boolean) form.e("formTitleUsesSmallerFont");
            // The smaller font flag wins over everything; otherwise a title alone or a subtitle
            // without <b> gives formStatusBarLargeTitle, while both together or a subtitle with
            // <b> give formStatusBarLargeTitleBold.
            e titlesStyle = theme.a(userVariableSize != null && userVariableSize.booleanValue() ? "upperStatusbarTitleLarge" : (largeTitle ? "formStatusBarLargeTitle" : "formStatusBarLargeTitleBold"));
            int upperBarHeight = getUpperBarHeight();
            t logoIcon = mainInstance.loadResource("fastnedUpperA.png");
            t upperLowerGradientBar = mainInstance.loadResource("upperTitleCenterLowerDecorator.png");
            e subTitleStyle = null;
            e upperSmallerTitleStyle = null;
            Boolean boolSize = (Boolean) form.e("dynamicFormTitleSize");
            // Unless dynamicFormTitleSize is TRUE, both extra styles stay null and the layout gets
            // null for them.
            if (boolSize != null && boolSize.booleanValue()) {
                upperSmallerTitleStyle = theme.a("upperStatusbarTitle2");
                subTitleStyle = theme.a("formSubtitle");
            }
            Boolean forceNoImage = (Boolean) form.e("formWithoutUpperLogo");
            if (forceNoImage != null && forceNoImage.booleanValue()) {
                logoIcon = null;
            }
            InitialsBadge badge = null;
            String initials = (String) form.e("titleInitials");
            if (initials != null && initials.length() > 0) {
                badge = new InitialsBadge(theme.a("formTitleInitials"), initials, mainInstance.loadResource("Oval_Profile.png"));
                // Initials take the logo's place, even when formWithoutUpperLogo is not set.
                logoIcon = null;
            }
            t titleIcon = (t) form.e("formTitleIcon");
            boolean hasUpperGradientBar = true;
            Boolean noUpperCornerArrow = (Boolean) form.e("formNoUpperCornerArrow");
            if (noUpperCornerArrow != null && noUpperCornerArrow.booleanValue()) {
                hasUpperGradientBar = false;
            }
            e bodyTextStyle = theme.a(userVariableSize != null && userVariableSize.booleanValue() ? "formSubtitleVer2" : "formSubtitle");
            // The lower gradient image goes into this layout only when there is no top container;
            // with one, it is given to the lower decor layout instead.
            final ListItemLayout info = new ListItemLayout(upperBarHeight, logoIcon, topUpperBgContainer == null && hasUpperGradientBar ? upperLowerGradientBar : null, titlesStyle,
                    bodyTextStyle,
                    title,
                    subTitle,
                    titleIcon,
                    (boolSize != null && boolSize.booleanValue() ? upperSmallerTitleStyle : null),
                    (boolSize != null && boolSize.booleanValue() ? subTitleStyle : null),
                    badge);

            if (topUpperBgContainer != null) {
                k bg = mainInstance.findContainer("statusbarBgContainer", topUpperBgContainer);
                if (bg != null) {
                    bg.j(upperBarHeight);
                }
                d_2 back = mainInstance.findButton("upperBackButton", topUpperBgContainer);
                if (back != null) {
                    back.b("");
                }
                d_2 edit = mainInstance.findButton("upperEditButton", topUpperBgContainer);
                if (edit != null) {
                    edit.b("");
                }
                topUpperBgContainer.j(1);
                topUpperBgContainer.b("titlesPrecalcInfo", info);
                // The painter is bound to the top container, so it reads the layout stored just
                // above.
                topUpperBgContainer.aL().a(createTitlePainter(controller, mainInstance, form, topUpperBgContainer));

                final k upperBgContainerFinal = mainInstance.findContainer("fastnedUpperBgContainerLowerDecor", form);
                if (upperBgContainerFinal != null) {
                    // The lower decor gets its own layout from the gradient image and the top
                    // container, drawn by a separate painter added to the form.
                    final ListItemLayout lowerInfo = new ListItemLayout(hasUpperGradientBar ? upperLowerGradientBar : null, topUpperBgContainer);
                    upperBgContainerFinal.b("titlesPrecalcInfo", lowerInfo);

                    form.a(new z() {
                        @Override
                        public void a(s g, d info2) {
                            lowerInfo.paint(g, info2, upperBgContainerFinal, form, mainInstance);
                        }
                    });
                }

            } else {
                // upperBgContainer is non-null here because the check above needs at least one
                // container and the top one is null.
                upperBgContainer.j(1);
                upperBgContainer.b("titlesPrecalcInfo", info);
                z uiUpdater = createTitlePainter(controller, mainInstance, form);
                form.a(uiUpdater);
            }
        }
    }

    /**
     * Prefers the regular upper container and then the lower decor one, returning null when the
     * form has neither; the top container is not looked up here.
     */
    public static z createTitlePainter(final ParkingController controller, final MobileApp mainInstance, final r form) {
        k upperBgContainer = mainInstance.findContainer("fastnedUpperBgContainer", form);
        if (upperBgContainer != null) {
            return createTitlePainter(controller, mainInstance, form, upperBgContainer);
        } else {
            upperBgContainer = mainInstance.findContainer("fastnedUpperBgContainerLowerDecor", form);
            if (upperBgContainer != null) {
                return createTitlePainter(controller, mainInstance, form, upperBgContainer);
            }
        }
        return null;

    }

    private static z createTitlePainter(final ParkingController controller, final MobileApp mainInstance, final r form, final k upperBgContainer) {
        return new z() {
            @Override
            public void a(s g, d info) {
                // The layout is looked up on every paint, so a cleared cache is rebuilt here; a
                // null result draws nothing.
                ListItemLayout titlesObj = TitleBarHelper.getTitlesPrecalc(controller, form, mainInstance, upperBgContainer);
                if (titlesObj != null) {
                    titlesObj.paint(g, info, upperBgContainer, form, mainInstance);
                }
            }
        };
    }

    /**
     * After a rebuild the entry is read again; for a container that updateTitleBar never fills,
     * such as a lower decor container on a form without top or regular upper containers, it stays
     * null.
     */
    public static ListItemLayout getTitlesPrecalc(final ParkingController controller, final r form, final MobileApp mainInstance, k upperBgContainer) {
        ListItemLayout precalcInfo = (ListItemLayout) upperBgContainer.e("titlesPrecalcInfo");
        if (precalcInfo == null) {
            updateTitleBar(controller, form, mainInstance);
            form.J();
            return (ListItemLayout) upperBgContainer.e("titlesPrecalcInfo");
        }
        return precalcInfo;
    }

    public static int getUpperBarHeight() {
        int h = SystemBarMetrics.getStatusBarHeight();
        return h;
    }
}
