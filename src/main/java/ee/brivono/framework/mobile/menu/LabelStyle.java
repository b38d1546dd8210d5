/*
 * Stores a com.codename1.l.t, two ints and two flags given to the constructor and exposes them
 * unchanged.
 */
package ee.brivono.framework.mobile.menu;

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

    /**
     * hasComma returns the active flag and hasPeriod returns the selectable flag; getWidth returns
     * paddingLeft and getHeight returns paddingTop.
     */
    public boolean hasComma() {
        return active;
    }

    public boolean hasPeriod() {
        return selectable;
    }

    public com.codename1.l.t getText() {
        return component;
    }

    public int getWidth() {
        return paddingLeft;
    }

    public int getHeight() {
        return paddingTop;
    }
    
}
