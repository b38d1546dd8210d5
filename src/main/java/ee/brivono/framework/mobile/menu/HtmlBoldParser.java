package ee.brivono.framework.mobile.menu;

import java.util.Vector;

public class HtmlBoldParser {

    private String text;

    // Splits input into plain strings and HtmlBoldParser parts for <b>...</b> runs
    public static Vector parse(String input) {
        Vector parts = new Vector();
        int cursor = 0;
        while (cursor < input.length()) {
            int openIdx = input.indexOf("<b>", cursor);
            if (openIdx == -1) {
                parts.addElement(input.substring(cursor));
                break;
            }
            if (openIdx > cursor) {
                parts.addElement(input.substring(cursor, openIdx));
            }
            int closeIdx = input.indexOf("</b>", openIdx);
            // With no closing tag after openIdx, parsing ends and the rest is kept as plain text.
            if (closeIdx <= openIdx) {
                parts.addElement(input.substring(openIdx));
                break;
            }
            String content = input.substring(openIdx + 3, closeIdx);
            // Bold text gets a trailing space. E.g. "a<b>x</b>y" gives "a", bold "x ", "y". Tags
            // are not nested, and empty input gives an empty Vector.
            parts.addElement(new HtmlBoldParser(content + " "));
            cursor = closeIdx + 4;
        }
        return parts;
    }

    public HtmlBoldParser(String s) {
        this.text = s;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
