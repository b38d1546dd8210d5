package ee.brivono.framework.mobile.components;

import ee.brivono.framework.mobile.net.SelectionItem;

import java.util.Vector;

public class NumberFieldParser {

    private Vector keywords;

    // Collects digits from start, skipping '-' and ' ', up to the first other character
    private static SelectionItem getNumber(String text, int start) {
        StringBuffer buffer = new StringBuffer();
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '-' || c == ' ')
                continue;
            if (c < '0' || c > '9')
                return new SelectionItem(buffer.toString(), i - start);
            buffer.append(c);
        }
        return new SelectionItem(buffer.toString(), text.length() - start);
    }

    public NumberFieldParser(Vector keywords) {
        this.keywords = keywords;
    }

    /**
     * Tries keywords in order and returns on the first that is followed by at least three digits.
     * Only the first occurrence of each keyword is checked. Digits are read from one character
     * after the keyword, e.g. "tel 555-12" reads from index 4 and yields "55512" with length 6.
     * Returns null when nothing matches.
     */
    public TextMatch findNumber(String text) {
        for (int i = 0; i < keywords.size(); i++) {
            String keyword = (String) keywords.elementAt(i);
            int index = text.indexOf(keyword);
            if (index >= 0) {
                int from = index + keyword.length() + 1;
                SelectionItem num = getNumber(text, from);
                if (num.getText().length() > 2)
                    return new TextMatch(((i++) + 1), from,
                            num.getLength(), num.getText());
            }
        }
        return null;
    }

}
