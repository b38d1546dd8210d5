/*
 * Abstract item painter: CommandMenu calls attach once from its PageState constructor, then calls
 * render for each item from paintItem.
 */
package ee.brivono.framework.mobile.menu;

/**
 * Renderer for menu
 */
public abstract class MenuRenderer {

    public abstract void render(GraphicsBridge bridge, Object g, int x, int y, int w, int h, String title, int width, Object token, Object icon, int x1, int x2, int height, int index, int size, boolean selected, boolean two, boolean enabled, String reason);

    public abstract void attach(Object top, Object bottom);
    
}
