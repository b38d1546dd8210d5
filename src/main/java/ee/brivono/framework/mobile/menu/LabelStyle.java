package ee.brivono.framework.mobile.menu;

/**
 * Value holder set once in the constructor. It has no setters.
 */
public class LabelStyle {

    private com.codename1.l.t component;
    private int paddingLeft;
    private int paddingTop;
    private boolean selectable;
    private boolean active;

    public LabelStyle(com.codename1.l.t component, int paddingLeft, int paddingTop, boolean selectable, boolean active) {
        this.component = component;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.selectable = selectable;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public com.codename1.l.t getComponent() {
        return component;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingTop() {
        return paddingTop;
    }
    
}
