package ee.brivono.framework.mobile.menu;

import com.codename1.l.p;
import com.codename1.l.s;

import java.util.Vector;

/**
 * Builds one line from styled LabelStyle parts and plain text. Plain text is held as a pending
 * range [startIndex, endIndex) into the source, with startIndex -1 meaning none. The range is
 * measured as a whole until a styled part or flush turns it into a TextFragment.
 */
public class SegmentBuilder {

    private int startIndex = -1;
    private int endIndex;
    private int width;
    private Vector parts;
    private int pendingPartWidth;

    /**
     * Substring from start to end, or to the end of source when end is not past start. Empty when
     * start is beyond the text.
     */
    private static String slice(String source, int start, int end) {
        if (end > start)
            return source.substring(start, end);
        if (start < source.length())
            return source.substring(start);
        return "";
    }

    public SegmentBuilder() {
        this.parts = new Vector();
        this.width = 0;
        this.pendingPartWidth = 0;
    }

    /**
     * Width if plain text up to end were added. Pending text is remeasured from its start instead
     * of adding pendingPartWidth, so it is counted only once.
     */
    public int measureRange(String source, int start, int end, p font) {
        int effectiveStart = startIndex != -1 ? startIndex : (precededBySpace(source, start) ? start - 1 : start);
        String sub = null;
        if (end > effectiveStart)
            sub = source.substring(effectiveStart, end);
        else if (effectiveStart < source.length())
            sub = source.substring(effectiveStart);
        return sub != null ? width + font.a(sub) : width;
    }

    public int getWidth() {
        return width + pendingPartWidth;
    }

    public int measureText(String source, p font) {
        boolean includeSpace = isSpaceAtEnd(source);
        int pending = includeSpace ? font.a(slice(source, startIndex, endIndex + 1)) : pendingPartWidth;
        return width + pending;
    }

    // A null part extends the pending plain-text range instead of adding a styled part
    void appendPart(LabelStyle part, String source, int start, int end, p font) {
        if (part != null) {
            // A space just after the pending range is pulled into it before flushing, so it is
            // drawn before the styled part.
            if (isSpaceAtEnd(source)) {
                endIndex++;
                pendingPartWidth = font.a(textOf(source));
            }
            flushPending(source);
            parts.addElement(part);
            width += part.getWidth();
            // Flagged punctuation becomes separate fragments, each measured in the given font and
            // added to width.
            if (part.hasPeriod()) {
                String period = ".";
                int w = font.a(period);
                parts.addElement(new TextFragment(period, w));
                width += w;
            }
            if (part.hasComma()) {
                String comma = ", ";
                int w = font.a(comma);
                parts.addElement(new TextFragment(comma, w));
                width += w;
            }
        } else {
            if (startIndex == -1) {
                // A space right after a styled part starts the new range one character earlier,
                // keeping the gap.
                if (precededBySpace(source, start)) start--;
                // A range that would start at or past end adds nothing and leaves no range open.
                if (start >= end) return;
                startIndex = start;
            }
            endIndex = end;
            String part2 = endIndex > startIndex
                    ? source.substring(startIndex, endIndex)
                    : source.substring(startIndex);
            pendingPartWidth = font.a(part2);
        }
    }

    /**
     * True only when no range is open and the last part is styled, with a space before start.
     */
    private boolean precededBySpace(String source, int start) {
        return startIndex == -1 && !parts.isEmpty() && parts.elementAt(parts.size() - 1) instanceof LabelStyle && start > 0 && source.charAt(start - 1) == ' ';
    }

    private boolean isSpaceAtEnd(String source) {
        return startIndex != -1 && endIndex > 0 && endIndex < source.length() && source.charAt(endIndex) == ' ';
    }

    /**
     * A line with no styled part is added as a plain String, with ".." when force is set.
     * Otherwise pending text is flushed and this builder itself is added.
     */
    public void flush(String source, Vector lines, boolean force, p font) {
        if (parts.isEmpty()) {
            String text = endIndex == -1 ? "" : textOf(source);
            lines.addElement(force ? text + ".." : text);
        } else {
            flushPending(source);
            if (force) {
                String dots = "..";
                int w = font.a(dots);
                parts.addElement(new TextFragment(dots, w));
                width += w;
            }
            lines.addElement(this);
        }
    }

    private void flushPending(String source) {
        if (startIndex != -1) {
            String text = textOf(source);
            width += pendingPartWidth;
            parts.addElement(new TextFragment(text, pendingPartWidth));
            startIndex = -1;
            pendingPartWidth = 0;
        }
    }

    public String textOf(String source) {
        return startIndex == -1 ? "" : slice(source, startIndex, endIndex);
    }

    /**
     * Draws parts left to right, advancing x by each stored width rather than measuring again.
     */
    public void draw(s g, int x, int baseline, int lineHeight) {
        for (int q = 0; q < parts.size(); q++) {
            Object obj = parts.elementAt(q);
            if (obj instanceof TextFragment) {
                TextFragment frag = (TextFragment) obj;
                g.a(frag.getText(), x, baseline, lineHeight);
                x += frag.getWidth();
            } else if (obj instanceof LabelStyle) {
                LabelStyle segment = (LabelStyle) obj;
                g.a(segment.getText(), x, baseline, segment.getWidth(), segment.getHeight());
                x += segment.getWidth();
            }
        }
    }

}
