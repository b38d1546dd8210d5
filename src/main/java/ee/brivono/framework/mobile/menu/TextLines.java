package ee.brivono.framework.mobile.menu;

import ee.brivono.framework.mobile.overlay.Marker;

import java.util.Vector;

/**
 * Ordered run of TextLine pieces drawn left to right. The total width is summed once here, so
 * later changes to the Vector are not reflected in it.
 */
public class TextLines {

    private Vector lines;
    private int textWidth;
    private int maxStart;

    public TextLines(Vector lines) {
        this.lines = lines;
        textWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            textWidth += ((TextLine) lines.elementAt(i)).getTextWidth();
        }
        // -1 marks that the value is not computed yet. getHeight caches it on the first call.
        maxStart = -1;
    }

    /**
     * Never below 0, even when every start is negative.
     */
    public int getHeight() {
        if (maxStart == -1) {
            int result = 0;
            for (int i = 0; i < lines.size(); i++) {
                TextLine line = (TextLine) lines.elementAt(i);
                if (result < line.getStart()) {
                    result = line.getStart();
                }
            }
            maxStart = result;
        }
        return maxStart;
    }

    public Vector getLines() {
        return lines;
    }

    public int getWidth() {
        return textWidth;
    }

    public void draw(com.codename1.l.s g, int x, int y) {
        draw(g, x, y, 0);
    }

    public void setLimit(int limit) {
        for (int i = 0; i < lines.size(); i++) {
            ((TextLine) lines.elementAt(i)).setLimit(limit);
        }
    }

    /**
     * The maximum start is recomputed here rather than taken from the cache. For starts 10 and 4,
     * y2 for the second piece is y + (10 - 4) / 2 = y + 3. y2 is applied to every piece.
     */
    public void draw(com.codename1.l.s g, int x, int y, int limit) {
        int maxStart = 0;
        for (int i = 0; i < lines.size(); i++) {
            TextLine line = (TextLine) lines.elementAt(i);
            if (line.getStart() > maxStart) {
                maxStart = line.getStart();
            }
        }

        for (int i = 0; i < lines.size(); i++) {
            TextLine line = (TextLine) lines.elementAt(i);
            int y2 = y + (maxStart - line.getStart()) / 2;
            g.a(line.getFont());
            if (line instanceof Marker) {
                ((Marker) line).draw(g, x, y2);
            } else {
                g.a(line.getLimit());
                g.a(line.getText(), x, y2, limit);
            }
            // x advances by each piece's width whatever the piece type.
            x += line.getTextWidth();
        }
    }

    /**
     * Reports only the piece count. For example, three pieces give LineOfText3.
     */
    @Override
    public String toString() {
        return "LineOfText" + lines.size();
    }
}
