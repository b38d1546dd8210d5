/*
 * Command bar for the tab bar that draws a count badge on the sessions tab. initBadge must run
 * first: it fills the static font, renderer, range, style bridge and size fields that all
 * instances share. Until then BadgeRenderer paints nothing, because it checks the renderer and
 * style bridge for null. setBadgeCount stores the count in that shared state and then makes a call
 * on the current form. getBadgeText turns the count into the label, and createComponent wraps each
 * menu item in a BadgeRenderer.
 */
package com.app.payment;

import com.codename1.l.d_2;
import com.codename1.l.f.g;
import com.codename1.l.h.d;
import com.codename1.l.i_2;
import com.codename1.l.p;
import com.codename1.l.r;
import com.codename1.l.s;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.data.Range;
import ee.brivono.framework.mobile.data.TokenHolder;
import ee.brivono.framework.mobile.menu.CommandBar;
import ee.brivono.framework.mobile.menu.DefaultGraphicsBridge;
import ee.brivono.framework.mobile.s.systembar.SystemBarMetrics;
import ee.brivono.framework.mobile.s.tabbar.MenuConfig;
import ee.brivono.framework.mobile.s.tabbar.ResourceLookup;
import ee.brivono.framework.mobile.s.tabbar.TabbarMenuRenderer;

public class TabBarBadge extends CommandBar {
    /**
     * Shared by every instance. Zero or a negative value means no badge text.
     */
    private static int badgeCount;
    private static p badgeFont;
    /**
     * Defaults to 21 when the configuration has no badgeFontYFixRatio entry. It is passed on to
     * the menu config.
     */
    private static int badgeFontYFixRatio;
    private static DefaultGraphicsBridge tabBarStyle;
    private static int badgeHeight;
    private static int tabbarBackHeight;
    private static TabbarMenuRenderer menuRenderer;
    private static Range menuRange;

    @Override
    protected void a(r form) {
        super.a(form);
        // Runs after the superclass setup. badgeHeight is 0 until initBadge has run.
        O().a(2, badgeHeight);
    }

    @Override
    public int getSelectedWidth() {
        // Sum of two values captured by initBadge. Before initBadge runs, both are 0, so this
        // returns 0.
        return tabbarBackHeight + badgeHeight;
    }

    /**
     * The count changes for all instances at once, not only for this form. currentForm must not be
     * null.
     */
    public static void setBadgeCount(int i, r currentForm) {
        badgeCount = i;
        currentForm.cH().aD();
    }

    public static void initBadge(final d resources, boolean tripVisible, int currentIndex, boolean shouldBreak, MobileApp context) {
        g config = g.a();
        // The font name comes from the NOWBadgeFont configuration key and falls back to BadgeFont.
        String str = config.b("NOWBadgeFont", "BadgeFont");
        badgeFontYFixRatio = config.a("badgeFontYFixRatio", 21);
        int badgeFontXFixRatio = config.a("badgeFontXFixRatio", 0);
        badgeFont = resources.g(str);
        // The renderer resolves its resource lookups against the same resources object passed to
        // initBadge.
        menuRenderer = new TabbarMenuRenderer(new ResourceLookup() {
            @Override
            public Object load(String str) {
                return resources.e(str);
            }
        }, badgeFont, new MenuConfig(badgeFontYFixRatio, badgeFontXFixRatio, tripVisible, currentIndex, shouldBreak, new TokenHolder(badgeFont)));
        // Reads a value from the tabbarBack.png resource into tabbarBackHeight, which
        // getSelectedWidth adds to badgeHeight.
        tabbarBackHeight = context.loadResource("tabbarBack.png").k();
        badgeHeight = SystemBarMetrics.getBottomPadding();
        // Needs the renderer and badgeHeight set just above, so it must stay after them.
        menuRange = new Range(menuRenderer, 2, badgeHeight);
        tabBarStyle = DefaultGraphicsBridge.getInstance();
    }

    @Override
    protected d_2 createComponent(i_2 item) {
        return new BadgeRenderer(item);
    }

    @Override
    public Range getRange() {
        return menuRange;
    }

    @Override
    public String getName() {
        return getBadgeText();
    }

    /**
     * A count of 3 gives "3". A count of 0 or -1 gives null, so no badge text is produced.
     */
    public static String getBadgeText() {
        if (badgeCount > 0) {
            return String.valueOf(badgeCount);
        }
        return null;
    }

    public static class BadgeRenderer extends MobileApp.MenuForm.MenuButton {
        private String command;

        public BadgeRenderer(i_2 item) {
            super(item);
            // The value read from the item is kept as command and later compared against
            // sessionsCommand.
            command = item.b();
        }

        @Override
        public void a(s graphics) {
            // Draws nothing until initBadge has set both the renderer and the style bridge.
            if (TabBarBadge.menuRenderer != null && TabBarBadge.tabBarStyle != null) {
                // only the sessions tab shows the badge count
                String text = "sessionsCommand".equals(command) ? TabBarBadge.getBadgeText() : null;
                paintButton(TabBarBadge.menuRenderer, TabBarBadge.tabBarStyle, graphics, text);
            }
        }
    }
}
