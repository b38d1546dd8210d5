/*
 * One parsed mask group: how many characters it takes, and whether the separator written before it
 * is '-' rather than ' '.
 */
package ee.brivono.framework.mobile.s.text;

public class MaskSegment {
    private boolean hyphen;
    private int length;

    public MaskSegment(boolean hyphen, int length) {
        this.hyphen = hyphen;
        this.length = length;
    }

    public boolean getHyphen() {
        return hyphen;
    }

    public int getLength() {
        return length;
    }
}
