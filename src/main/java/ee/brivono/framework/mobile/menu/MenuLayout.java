/*
 * Exposes eight stored values through getters and provides two static sizing helpers, iconOffset
 * and iconRowWidth, which depend only on their arguments.
 */
package ee.brivono.framework.mobile.menu;

public class MenuLayout {

    private com.codename1.l.v container;
    private com.codename1.l.af layout;
    private com.codename1.l.d_2 label;
    private com.codename1.l.t first;
    private com.codename1.l.t second;
    private com.codename1.l.t third;
    private com.codename1.l.t fourth;
    private com.codename1.l.t fifth;
    private int padding;

    public com.codename1.l.v getTitleLabel() {
        return container;
    }

    public com.codename1.l.t getArrowImage() {
        return first;
    }

    public com.codename1.l.t getArrowPressedImage() {
        return second;
    }

    public com.codename1.l.t getTrackImage() {
        return third;
    }

    public com.codename1.l.t getIndicatorImage() {
        return fourth;
    }

    public com.codename1.l.t getActiveIndicatorImage() {
        return fifth;
    }

    public com.codename1.l.af getIndicatorRow() {
        return layout;
    }

    public com.codename1.l.d_2 getArrowComponent() {
        return label;
    }

    // Offset of item number add when i items of size half are spread evenly over width; the last one ends at the edge
    public static int iconOffset(int width, int i, int add, int half) {
        // Example: width 100, i 4 and half 10 give offsets 0, 30, 60 and 90, since (100 - 40) / 3
        // + 10 = 30. With i of 1 the first test already matches add 0, so the only item goes to
        // width - half.
        return (add == i - 1) ? width - half : (add == 0) ? 0 : ((width - i * half) / (i - 1) + half) * add;
    }

    public static int iconRowWidth(int height) {
        // The product is truncated toward zero, so height 50 gives 37.
        return (int) (0.75 * height);
    }

    public int getIndicatorCount() {
        return padding;
    }
    
}
