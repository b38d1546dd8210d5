package ee.brivono.framework.mobile.menu;

/**
 * Menu item size
 */
public class MenuItemSize extends MenuEntry {

    private com.codename1.l.t first;
    private com.codename1.l.t second;
    private com.codename1.l.t third;
    private com.codename1.l.t fourth;

    public MenuItemSize(com.codename1.l.t first, com.codename1.l.t second, com.codename1.l.t third, com.codename1.l.t fourth, String info, int height, int width) {
        super(info, height, width);
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * The height comes from first alone, or is 0 when first is null. second, third and fourth do
     * not affect it.
     */
    @Override
    public int getHeight() {
        if (first == null) {
            return 0;
        }
        return first.k();
    }

}
