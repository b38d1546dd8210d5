package ee.brivono.framework.mobile.components;

/**
 * A number found in a text by NumberFieldParser: which keyword matched (counted from 1), where the
 * number starts in the text, how many characters it spans there and its digits.
 */
public class TextMatch {

    private int patternIndex;
    private int start;
    private int length;
    private String number;

    public TextMatch(int patternIndex, int start, int length, String number) {
        this.patternIndex = patternIndex;
        this.start = start;
        this.length = length;
        this.number = number;
    }

    public int getPatternIndex() {
        return patternIndex;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public String getNumber() {
        return number;
    }
}
