package ee.brivono.framework.mobile.menu;

import com.codename1.l.p;

/**
 * One line of text in a single font. textWidth is the measured width of the whole buffer and is
 * recomputed on every append.
 */
public class TextLine {

    private StringBuffer text;
    private int start;
    private int limit;

    private p font;
    private int textWidth;

    public TextLine(p font, int start, int limit) {
        this.text = new StringBuffer();
        this.textWidth = 0;
        this.font = font;
        this.start = start;
        this.limit = limit;
    }

    public int getStart() {
        return this.start;
    }

    public int getTextWidth() {
        return this.textWidth;
    }

    public int getLimit() {
        return this.limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public p getFont() {
        return this.font;
    }

    public String getText() {
        return text.toString();
    }

    public void appendText(String text, p font) {
        this.text.append(text);
        this.textWidth = font.a(this.text.toString());
    }

    /**
     * Words are joined by one space, which is added only when the line already has text.
     */
    public void appendWord(int newCharCount, String word, p font) {
        if (this.text.length() > 0)
            text.append(" ");
        appendText(word, font);
    }

    public TextLine(p font, String text, int limit) {
        this(font, font.a(), limit);
        appendWord(0, text, font);
    }

}
