/*
 * Holds one menu item's two fonts, two icons, title, subtitle, painter and size exactly as passed
 * to the constructor; nothing in the class changes them afterwards.
 */
package ee.brivono.framework.mobile.menu;

import com.codename1.l.f.e;
import ee.brivono.framework.mobile.s.painting.Painter;

public class MenuItemInfo {

    private e normalFont;
    private e selectedFont;
    private com.codename1.l.t normalIcon;
    private String title;
    private Painter painter;
    private String subtitle;
    private com.codename1.l.t selectedIcon;
    private int width;
    private int height;

    /**
     * References are stored as given, so the getters return the same objects the caller passed,
     * nulls included.
     */
    public MenuItemInfo(e normalFont, e selectedFont, com.codename1.l.t normalIcon, String title, Painter painter, String subtitle, com.codename1.l.t selectedIcon, int width, int height) {
        this.normalFont = normalFont;
        this.selectedFont = selectedFont;
        this.normalIcon = normalIcon;
        this.title = title;
        this.painter = painter;
        this.subtitle = subtitle;
        this.selectedIcon = selectedIcon;
        this.width = width;
        this.height = height;
    }

    public com.codename1.l.t getSelectedIcon() {
        return selectedIcon;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Painter getPainter() {
        return painter;
    }

    public e getNormalFont() {
        return normalFont;
    }

    public e getSelectedFont() {
        return selectedFont;
    }

    public com.codename1.l.t getNormalIcon() {
        return normalIcon;
    }

    public String getTitle() {
        return title;
    }


}
