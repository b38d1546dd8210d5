package ee.brivono.framework.mobile.net;

/**
 * A text with a number: a combo entry (label and id) or a parsed piece of text (text and length).
 */
public class SelectionItem {

    private String label;
    private int id;

    public SelectionItem(String label, int id) {
        this.label = label;
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return label;
    }

    public String getKey() {
        return label;
    }

    public int getId() {
        return id;
    }

    public int getLength() {
        return id;
    }

    public int getValue() {
        return id;
    }

    public String toString() {
        return label;
    }
}
