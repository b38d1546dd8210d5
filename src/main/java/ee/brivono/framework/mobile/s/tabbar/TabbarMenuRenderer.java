/*
 * Renders one tab bar item: a filler background, edge and separator images chosen by the item's
 * position, the item itself through CommandBar.drawItem, and an optional count badge. In render,
 * textColor serves as the item index and pressedIcon as the item count; config supplies the title
 * toggle, the fallback fill color and two divisors for placing the badge text.
 */
package ee.brivono.framework.mobile.s.tabbar;

import ee.brivono.framework.mobile.menu.CommandBar;
import ee.brivono.framework.mobile.menu.GraphicsBridge;
import ee.brivono.framework.mobile.menu.MenuRenderer;

public class TabbarMenuRenderer extends MenuRenderer {
    private Object menuBackLeft;
    private Object menuBackLeftSepar;
    private Object menuBackMidSepar;
    private Object menuBackRightSepar;
    private Object menuBackFiller;
    private Object font;
    private Object badgeTopPadding;
    private Object badgeMiddle;
    private Object badgeRight;
    private Object badgeLeft;
    private MenuConfig config;

    public TabbarMenuRenderer(ResourceLookup resourceLookup, Object font, MenuConfig config) {
        menuBackLeft = resourceLookup.load("menuBackLeft.png");
        menuBackLeftSepar = resourceLookup.load("menuBackLeftSepar.png");
        menuBackMidSepar = resourceLookup.load("menuBackMidSepar.png");
        menuBackRightSepar = resourceLookup.load("menuBackRightSepar.png");
        menuBackFiller = resourceLookup.load("menuBackFiller.png");
        this.config = config;
        // Without badge visibility this image stays null, so render uses a top padding of 0 and
        // the width of badgeLeft for the badge shift.
        if (config.getBadgeVisible()) {
            badgeTopPadding = resourceLookup.load("badgeTopPadding.png");
        } else {
            badgeTopPadding = null;
        }

        badgeLeft = resourceLookup.load("badgeLeft.png");
        badgeRight = resourceLookup.load("badgeRight.png");
        badgeMiddle = resourceLookup.load("badgeMiddle.png");
        this.font = font;
    }

    public MenuConfig getConfig() {
        return config;
    }

    @Override
    public void attach(Object targetComponent, Object data) {
    }

    @Override
    public void render(GraphicsBridge g, Object nativeGraphics, int x, int y, int width, int height, String title, int icon, Object iconImage, Object font, int focusColor, int defaultColor, int textDecoration, int textColor, int pressedIcon, boolean selected, boolean alternate, boolean oppositePressed, String hungaryCount) {
        // A negative index draws nothing.
        if (textColor>-1) {
            if (!config.getTitleVisible()) {
                title = "";
            }

            if (menuBackLeft == null || menuBackLeftSepar == null || menuBackMidSepar == null || menuBackRightSepar == null) {
                System.out.println("Error: a TabbarMenu back image is null, you should call LWUITUtil.PopupMenu.initWithResources");
            }

            if (menuBackFiller != null) {
                g.drawImageScaled(nativeGraphics, menuBackFiller, x, y, width, height);
            } else {
                // The fallback fill uses the iconWidth setting as its color.
                g.fillRect(nativeGraphics, config.getIconWidth(), x, y - 1, width, height + 1);
            }

            if (textColor == 0) {
                g.drawImage(nativeGraphics, menuBackLeft, x, y);
            }


            // Index 0 puts the left separator at its right edge (x + width) and index 1 at its
            // left edge x, both shifted left by the image width divided by 3.5.
            if (textColor == 0 || textColor == 1) {
                g.drawImage(nativeGraphics, menuBackLeftSepar,
                        x + (1-textColor) * width - (int)(g.getWidth(menuBackLeftSepar)/ 3.5),
                        y);
            }

            // Item n draws a mid separator at its right edge when 1 <= n <= count-3 and at its
            // left edge when n-1 is in that range; e.g. with count 5, item 1 gets the right one,
            // item 2 both and item 3 the left one.
            for (int i = 1; i < pressedIcon - 2; i++) {
                if (i == textColor ||  i == textColor - 1) {
                    g.drawImage(nativeGraphics, menuBackMidSepar,
                            x + (i != textColor - 1 ? width : 0) - g.getWidth(menuBackMidSepar)/ 6,
                            y);
                }
            }

            // Item count-2 draws the right separator at its right edge, and item count-1 draws it
            // at its left edge.
            if (textColor == pressedIcon - 1 || textColor == pressedIcon - 2) {
                g.drawImage(nativeGraphics, menuBackRightSepar,
                        x + (textColor == pressedIcon - 2 ? width : 0) - g.getWidth(menuBackRightSepar)/ 15,
                        y);
            }

            CommandBar.drawItem(g, nativeGraphics, x, y, width, height, title, icon,
                    iconImage, font, focusColor, defaultColor, textDecoration);

            if (hungaryCount != null) {
                int diff = 1;

                // Badge coordinates below are relative to the item's origin until the matching
                // translate back.
                g.translate(nativeGraphics, x, y);

                int iconTopPadding = 0;

                if (badgeTopPadding != null) {
                    iconTopPadding = g.getHeight(badgeTopPadding);
                }

                int textWidth = g.getStringWidth(this.font, hungaryCount);

                // The middle piece stays 1 px wide until the text reaches 27 px and then becomes
                // textWidth - 20; e.g. 30 px of text gives 10.
                if (textWidth >= 27) {
                    diff = textWidth - 20;
                }

                int iconWidth = diff + g.getWidth(badgeLeft) + g.getWidth(badgeRight);

                // The badge starts at the item's center, moved right by the width of the top
                // padding image, or by the width of badgeLeft when that image is null.
                int startPosX = width / 2;

                startPosX += g.getWidth(badgeTopPadding != null
                        ? badgeTopPadding : badgeLeft);

                g.drawImage(nativeGraphics, badgeLeft, startPosX, iconTopPadding);
                g.drawImageScaled(nativeGraphics, badgeMiddle,
                        startPosX + g.getWidth(badgeLeft), iconTopPadding, diff, g.getHeight(badgeMiddle));

                g.drawImage(nativeGraphics, badgeRight, startPosX + diff + g.getWidth(badgeLeft), iconTopPadding);

                int cPosY = g.getHeight(badgeLeft) / 2 - g.getFontHeight(this.font) / 2;

                // A zero tabCount skips this shift instead of dividing by zero.
                if (config.getTabCount() != 0) {
                    cPosY = cPosY + g.getFontHeight(this.font) / config.getTabCount();
                }

                int differenceWidthIcon = iconWidth - textWidth;

                // The left gap is half the spare width, rounded down; e.g. a 31 px badge with 12
                // px text gives left 9 and right 10, so the offset adds 1 to balance them.
                differenceWidthIcon = differenceWidthIcon / 2;

                int end = iconWidth - (differenceWidthIcon + textWidth);

                // extra shift when the space right of the text is larger than on the left
                int offset = 0;

                if (end > differenceWidthIcon) {
                    offset = end - differenceWidthIcon;
                }

                if (config.getSpacing() != 0) {
                    offset += textWidth / config.getSpacing();
                }

                g.drawText(nativeGraphics, 0xffffff, this.font, hungaryCount,
                        startPosX + differenceWidthIcon + offset,
                        iconTopPadding + cPosY);

                g.translate(nativeGraphics, -x, -y);
            }
        }
    }
}
