package ee.brivono.framework.mobile.menu;

import com.codename1.l.p;
import ee.brivono.framework.mobile.overlay.Marker;
import ee.brivono.framework.mobile.overlay.Placement;

import java.util.Vector;

/**
 * Builds rows from TextLine and Marker pieces. lines holds the closed pieces of the current row
 * and pendingWidth their summed width, so getWidth is that plus the open line.
 */
public class LineBuilder {

    private TextLine current;
    private int pendingWidth;
    private Vector lines = new Vector();

    public LineBuilder(p font, int start, int limit) {
        this.pendingWidth = 0;
        this.current = new TextLine(font, start, limit);
    }

    // Returns true when the last allowed line has been filled
    public boolean addOrBreak(int start, int limit, Placement placement, Vector grpLines, p font, int width, int height) {
        boolean overflow = false;
        // A row is closed only when it has content, so an over-wide first piece still lands on a
        // line.
        if (getWidth() + start + limit > placement.left && this.hasContent()) {
            // On the last line before the count in placement.width, with top == -1, ".." is
            // appended to mark the cut.
            if (placement.top == -1 && placement.width == grpLines.size() + 1)
                this.appendToCurrent(font, width, height, limit, "..");
            grpLines.addElement(this.finish(font, width, height));
            // Once grpLines reaches placement.width, top becomes the new left limit. With no top,
            // the caller is told to stop.
            if (placement.width == grpLines.size())
                if (placement.top != -1)
                    placement.left = placement.top;
                else overflow = true;
        }

        return overflow;
    }

    public boolean hasContent() {
        return this.current.getTextWidth() > 0 || !this.lines.isEmpty();
    }

    /**
     * Returns the row's pieces plus the open line if it has text, and never an empty list: an
     * empty row yields one blank line. Resets the builder for the next row.
     */
    public TextLines finish(p font, int width, int height) {
        Vector earlier = new Vector();
        for (int i = 0; i < this.lines.size(); ++i)
            earlier.addElement(this.lines.elementAt(i));
        if (this.current.getTextWidth() > 0) {
            earlier.addElement(this.current);
        }
        this.lines.removeAllElements();
        this.pendingWidth = 0;
        this.current = new TextLine(font, width, height);
        if (earlier.isEmpty()) {
            earlier.addElement(new TextLine(font, width, height));
        }
        TextLines text = new TextLines(earlier);
        return text;
    }

    public Marker addSegment(Marker s, p font, int width, int height) {
        startLine(font, width, height);
        lines.addElement(s);

        pendingWidth = pendingWidth + s.getTextWidth();
        return s;
    }

    /**
     * A change of font or limit closes the open line, so each TextLine keeps one style.
     */
    public void appendToCurrent(p font, int start, int limit, int width, String word) {
        if (this.current.getFont() != font || this.current.getLimit() != limit) {
            startLine(font, start, limit);
        }
        this.current.appendWord(width, word, font);
    }

    private void startLine(p font, int width, int height) {
        lines.addElement(current);
        pendingWidth = pendingWidth + current.getTextWidth();
        current = new TextLine(font, width, height);
    }

    public void appendSpace() {
        current.appendText(" ", current.getFont());
    }

    public int getWidth() {
        return current.getTextWidth() + pendingWidth;
    }

}
