/*
 * Extends MenuForm so that adding a command while initialized is false passes a width to j, and a
 * removal that leaves bK() at 0 resets j to 0. When com.codename1.l.n.d().N() returns 4, g builds
 * each command's component through the subclass's createComponent instead of the superclass. The
 * static drawItem centres an icon and an optional caption inside a cell through a GraphicsBridge.
 */
package ee.brivono.framework.mobile.menu;

import com.codename1.l.i_2;

import ee.brivono.framework.mobile.data.Range;
import ee.brivono.framework.mobile.MobileApp.MenuForm;

public abstract class CommandBar extends MenuForm {

    private boolean initialized = false;

    public CommandBar() {
    }

    @Override
    protected void a(com.codename1.l.r parent) {
        super.a(parent);
    }

    @Override
    protected void a(i_2 command, int index) {
        super.a(command, index);
        if (!initialized) {
            // A width of 0, which getSelectedWidth returns when aL().d() is null, leaves j
            // unchanged.
            int border = getSelectedWidth();
            if (border > 0) {
                j(border);
            }
        }
    }

    public int getSelectedWidth() {
        com.codename1.l.t selected = aL().d();
        if (selected != null) {
            return selected.k();
        } else {
            return 0;
        }
    }

    @Override
    protected void f(i_2 command) {
        super.f(command);
        // j is reset only when bK() is 0 after the removal; other removals keep the earlier value.
        if (bK() == 0) {
            j(0);
        }
    }

    @Override
    protected com.codename1.l.d_2 g(i_2 command) {
        // only command behaviour 4 gets the custom "TouchCommand" component
        if (com.codename1.l.n.d().N() == 4) {
            com.codename1.l.d_2 result = createComponent(command);
            result.u(true);
            result.t(2);
            result.A(false);
            // The "TouchCommand" string matches the name CommandMenu looks up in the theme.
            result.a_("TouchCommand");
            return result;
        } else {
            return super.g(command);
        }
    }

    @Override
    public boolean be(){
        // With bK() at 0, be returns false without asking the superclass.
        if(bK() == 0){
            return false;
        }
        return super.be();
    }

    public static void drawItem(GraphicsBridge bridge, Object g, int x, int y, int width, int height, String string, int color, Object normalBarItemFont, Object icon, int padding, int right, int gap) {
        int imageHeight = bridge.getHeight(icon);
        // Example: height 60, padding 4, right 4, icon 20, gap 2 and font 12 give top = (60 - 42)
        // / 2 = 9, so the icon is drawn at y + 13 and the text at y + 35; an empty string drops
        // the font height from the sum and skips drawText.
        int top = (height - (padding + right + imageHeight + gap + (string.length() == 0 ? 0 : bridge.getFontHeight(normalBarItemFont)))) / 2;
        bridge.drawImage(g, icon, (width - bridge.getWidth(icon)) / 2 + x, y + padding + top);
        if (string.length()> 0) {
            bridge.drawText(g, color, normalBarItemFont, string, x + (width - bridge.getStringWidth(normalBarItemFont, string)) / 2, y + padding + top + imageHeight + gap);
        }
    }

    public abstract Range getRange();

    public abstract String getName();

    protected abstract com.codename1.l.d_2 createComponent(i_2 command);
}
