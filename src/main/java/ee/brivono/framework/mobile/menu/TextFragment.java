package ee.brivono.framework.mobile.menu;

/**
 * A piece of plain text of a SegmentBuilder line with its width, measured once when it is made.
 */
public class TextFragment {

    private String text;
    private int width;

    public TextFragment(String text, int width) {
        this.text = text;
        this.width = width;
    }

    public String getText() {
        return text;
    }

    public int getWidth() {
        return width;
    }
}
