/*
 * Contract for strategies that paint one cell into a target image and report the height they need.
 */
package ee.brivono.framework.mobile.s.painting;

import com.codename1.l.t;

import ee.brivono.framework.mobile.menu.GraphicsBridge;

public interface Painter {
    public int getHeight();

    public void paint(GraphicsBridge g, Object img, t clip, int x, int y, int width, int height, int fontColor, String icon, Object font, String iconName, t iconClip, Object iconTint, int background);
}
