package com.app.payment;

import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;
import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.HtmlBoldParser;
import ee.brivono.framework.mobile.menu.LineBuilder;
import ee.brivono.framework.mobile.menu.TextLine;
import ee.brivono.framework.mobile.menu.TextLines;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Vector;

/**
 * Badge built from corner images, bottom-line images and g.d regions. A wrapped title sits between
 * the top corners and any further lines sit below them. The red or green image set is chosen once,
 * from isError.
 */
public class SessionBadge extends j {

    /** The UI context. */
    private ParkingController context;

    /** The green top corners. */
    private t greenBadgeTopLeft;
    private t greenBadgeTopRight;

    /** The red top corners. */
    private t redBadgeTopLeft;
    private t redBadgeTopRight;
    
    /** The info icon shown inside. */
    private t infoIcon;
    
    /** The two bottom lines. */
    private t bottomLineRedRight;
    private t bottomLineRedLeft;
    private t bottomLineGreenRight;
    private t bottomLineGreenLeft;

    /** The cached width. */
    protected int cachedWidth;

    /** The cached height. */
    protected int cachedHeight;

    /** The cached key. */
    private String cachedKey;

    /** The cached result. */
    private int cachedResult;

    /** The title text. */
    private String titleText;

    /** The body text. */
    private String bodyText;

    /** The body style. */
    private e bodyStyle;

    /** The header style. */
    private e headerStyle;

    /** The title font. */
    private p titleFont;

    /** The subtitle font. */
    private p subtitleFont;

    /** The header font scale. */
    private int fontScale;

    /** Scaled vertical spaces between main text lines. */
    private int scaledLineHeight;

    /** Scaled vertical spaces between subtitle lines. */
    private int scaledSubLineHeight;

    /** Wrapped lines of title text shown between the top corners. */
    private Vector lineItems;

    /** The overflow items. */
    private Vector overflowItems;

    /** The content top. */
    private int contentTop;

    /** The text width. */
    private int textWidth;

    /** The content height. */
    private int contentHeight;

    int bodyHeight;

    /** If special badge style is used for red badge */
    private e redBadgeStyle;
    
    /** Use RED or green styling */
    private boolean useRedBadge; 

    /** Instantiates a new session badge. */
    protected SessionBadge() {
    }

    /**
     * Instantiates a new session badge.
     *
     * @param context the context
     * @param resources the resources
     * @param smaller whether to use a smaller version
     * @param isError if to use error(red) version
     */
    public SessionBadge(ParkingController context, final MobileApp resources,
        final boolean smaller, boolean isError) {
        this.context = context;
        this.useRedBadge = isError;
        // Every image, style and fontScale is assigned inside this runnable, so ad(), layoutText()
        // and both paint methods depend on it having run first.
        context.runOnFormThread(new Runnable() {
            public void run() {
                SessionBadge self = SessionBadge.this;
                self.greenBadgeTopLeft =
                    resources.loadResource("greenBadgeTopL.png");

                g styleSheet = g.a();
                redBadgeStyle =styleSheet.a("redSessionBadge");
                // Use custom rendering of component
                self.a_("errorBadge" + (smaller ? "Smaller" : ""));
                // The "_small" suffix applies to the corner and info images only; the bottom-line
                // images have a single size.
                String s = "";
                if (smaller) {
                    s = "_small";
                }
                // Replaces the default green top-left image loaded above, only in the smaller
                // variant.
                if (smaller) {
                    self.greenBadgeTopLeft =
                        resources.loadResource("greenBadgeTopL" + s + ".png");
                }

                self.infoIcon = resources.loadResource("greenInfo" + s + ".png");
                self.redBadgeTopLeft =
                    resources.loadResource("redBadgeTopL" + s + ".png");
                self.greenBadgeTopRight =
                    resources.loadResource("greenBadgeTopR" + s + ".png");
                self.redBadgeTopRight =
                    resources.loadResource("redBadgeTopR" + s + ".png");

                self.bottomLineRedRight =
                    resources.loadResource("redSessionBadgeBottomLineR.png");
                self.bottomLineRedLeft =
                    resources.loadResource("redSessionBadgeBottomLineL.png");
                
                self.bottomLineGreenRight =
                    resources.loadResource("greenSessionBadgeBottomLineR.png");
                self.bottomLineGreenLeft =
                    resources.loadResource("greenSessionBadgeBottomLineL.png");
                
                self.headerStyle = styleSheet.a("greenSessionBadgeTitle");
                // Read as a percentage: layoutText divides it by 100, so 100 leaves line heights
                // unchanged and 120 raises them by a fifth.
                self.fontScale =
                    styleSheet.a("NOWSessionFontScale", 100);
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see com.codename1.l.j#ad()
     */
    public int ad() {
        if (titleText == null) {
            // during layout it can be undefined
            return 0;
        }
        // Available width
        e titleStyle = aL();
        int buffers1 = titleStyle.j(1) + titleStyle.j(3);

        k form = af();
        e w = form.aL();
        int available =
            form.V() - buffers1 - w.i(1) -
                w.i(3);

        // In narrow mode, availableEl is the outer container's W() minus its second child's W(),
        // when that container has more than one child. Otherwise it is 0.
        int availableEl;
        boolean hasParentScope = isNarrow();
        if (hasParentScope) {
            j parent = form.af();
            j cnt;
            k sc;
            // Note We need to check if cnt is infact a container since it can be an
            // image sometimes.
            if (parent != null && (cnt = parent.af()) != null && cnt instanceof k
                && (sc = (k) cnt).by() > 1) {
                availableEl = cnt.W() - sc.b(1).W();
            } else {
                availableEl = 0;
            }
            // A zero here makes available 0, so narrow mode returns 0 instead of laying out.
            if (availableEl == 0) {
                available = 0;
            }
        } else {
            availableEl = form.W();
        }
        // Returns before the cache is touched, so cachedWidth stays as it was and paint keeps its
        // previous guard state.
        if (available <= 0) {
            return 0;
        }

        // Height
        int height =
            availableEl - (titleStyle.j(0) + titleStyle.j(2));

        // Refresh cache
        String key = concatKey(titleText, bodyText);
        // Lays out again only when the width or the text pair changed, or the height changed in
        // narrow mode. Outside narrow mode, height is ignored for the cache.
        if (available != cachedWidth || cachedKey == null
            || cachedKey.equals(key) == false
            || (hasParentScope && cachedHeight != height)) {
            cachedKey = key;
            cachedWidth = available;
            cachedHeight = height;
            cachedResult = layoutText(titleText, bodyText, available, height);
        }
        return cachedResult;
    }

    /**
     * Layout text.
     *
     * @param title the title text
     * @param body the body text
     * @param widthRemaining the width remaining
     * @param height the available height
     * @return the int
     */
    protected int layoutText(String title, String body, int widthRemaining, int height) {
        bodyStyle = aL();
        titleFont = headerStyle.l();
        // Both line heights are truncated after scaling. For example, a() of 20 with fontScale 120
        // gives 24.
        double factor = fontScale / 100.0;
        scaledLineHeight =
            (int) ((double) (titleFont.a()) * (factor));
        int bigSpace = titleFont.a(" ");
        subtitleFont = bodyStyle.l();

        scaledSubLineHeight =
            (int) (((double) subtitleFont.a()) * factor);
        int spaceWidth = subtitleFont.a(" ");

        lineItems = new Vector();
        // Keeps the full width; the overflow text width below is derived from it, not from the
        // corner-reduced title width.
        int texts = widthRemaining;

        // The title runs between the corners. For example, width 300 with corner j() values 40 and
        // 30 leaves 230 for the title.
        widthRemaining -= (useRedBadge ? redBadgeTopLeft : greenBadgeTopLeft).j();
        widthRemaining -= (useRedBadge ? redBadgeTopRight : greenBadgeTopRight).j();
        contentTop = (useRedBadge ? redBadgeTopRight : greenBadgeTopRight).k();
        contentTop -= headerStyle.i(2);

        // Number of title lines that fit beside the top-left corner. For example, corner k() 80,
        // contentTop 30 and line height 24 give ceil(50 / 24) = 3.
        int maxLines =
            (int) Math.ceil((double) ((((useRedBadge ? redBadgeTopLeft : greenBadgeTopLeft).k() * 1.0) - contentTop)) /
                ((double) scaledLineHeight));
        textWidth = texts;
        // Overflow lines use the full width minus twice the top-right j(). In the example above:
        // 300 - 60 = 240.
        textWidth -= (useRedBadge ? redBadgeTopRight : greenBadgeTopRight).j() * 2;

        int textColor = bodyStyle.k();

        UiUtils.appendWrappedText(title, titleFont, scaledLineHeight, textColor,
            lineItems, new LineBuilder(titleFont, scaledLineHeight, textColor),
            bigSpace, widthRemaining, true, maxLines, textWidth);
        overflowItems = new Vector();
        boolean bOverflow = false;
        // Title lines that do not fit between the corners move to the overflow
        while (maxLines < lineItems.size()) {
            overflowItems.addElement(lineItems.elementAt(maxLines));
            lineItems.removeElementAt(maxLines);
            bOverflow = true;
        }

        // The body is wrapped with no line limit into overflowItems, after any title lines moved
        // there, so title overflow is drawn first.
        if (body != null && body.length() > 0) {

            boolean isBold = (Object) body instanceof HtmlBoldParser;

            p font = isBold ? titleFont : subtitleFont;
            int lineHeight =
                isBold ? scaledLineHeight : scaledSubLineHeight;
            UiUtils.appendWrappedText(body.toString(), font,
                lineHeight, textColor, overflowItems,
                new LineBuilder(font, lineHeight, textColor),
                isBold ? bigSpace : spaceWidth, textWidth, true, -1, -1);
        }

        // With title overflow, the badge body ends right after the last title line. Otherwise it
        // is at least as tall as the top-left corner.
        if (bOverflow) {
            bodyHeight =
                contentTop + (lineItems.size() * scaledLineHeight);
        } else {
            bodyHeight =
                contentTop + (lineItems.size() * scaledLineHeight) + 
                    headerStyle.i(3);
            t overFlowCorner =
                (useRedBadge ? redBadgeTopLeft : greenBadgeTopLeft);
            bodyHeight =
                overFlowCorner.k() >= bodyHeight ? overFlowCorner.k() : bodyHeight;
            // Badge is a bit small without overflow , let's bump it a bit
            bodyHeight -=
                (subtitleFont.a() - scaledSubLineHeight);

        }

        // Each overflow line adds the height of its tallest part.
        int lines = 0;
        for (int i = 0; i < overflowItems.size(); i++) {
            TextLines vec = (TextLines) overflowItems.elementAt(i);
            Vector v = vec.getLines();
            int maxHeight = 0;
            for (int x = 0; x < v.size(); x++) {
                TextLine tline = (TextLine) v.elementAt(x);
                int xsize = tline.getStart();
                if (xsize > maxHeight) {
                    maxHeight = xsize;
                }
            }
            lines += maxHeight;

        }

        int bottomHeight = bottomLineRedLeft.k();
        contentHeight = bodyHeight + lines + bodyStyle.i(2);

        // This total becomes cachedResult in ad().
        return bottomHeight + contentHeight;
    }

    /**
     * Sets the title and body text.
     *
     * @param titleText the new title text
     * @param bodyText the new body text
     */
    public void setTitleAndBody(String titleText, String bodyText) {
        this.titleText = titleText;
        this.bodyText = bodyText;
        String key = concatKey(titleText, bodyText);
        // cachedKey is not updated here, so the next ad() sees the mismatch and lays out again.
        // aD() runs even when the text is unchanged.
        if (cachedKey == null || cachedKey.equals(key) == false) {
            g(true);
            if (af() != null) {
                af().J();
            }
        }
        aD();
    }

    /**
     * Sets the text.
     *
     * @param text the new text
     */
    public void setText(String text) {
        // Splits only at the first newline, and only when it is neither the first nor the last
        // character. For example, "Paid\n12:30" gives title "Paid" and body "12:30", while
        // "Paid\n" stays whole as the title. A null text throws on indexOf.
        int indexOf = text.indexOf("\n");
        if (indexOf > 0 && indexOf + 1 < text.length()) {
            setTitleAndBody(text.substring(0, indexOf),
                text.substring(indexOf + 1));
        } else {
            setTitleAndBody(text, "");

        }
    }

    /**
     * Concat key.
     *
     * @param text the text
     * @param text2 the second text
     * @return the string
     */
    private String concatKey(String text, String text2) {
        // Plain Java concatenation; a null argument appears as "null" in the key.
        return text + text2;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.codename1.l.j#a(com.codename1.l.s)
     */
    public void a(s g) {
        // The values read here are handed back to g.b before returning; keep that pairing for any
        // new exit path.
        int oldx = g.f();
        int oldy = g.h();
        int oldx2 = g.i();
        int oldy2 = g.j();
        int x = Q();
        int y = R();

        g.a(x, y, V(), W());
        // In this class, cachedWidth becomes positive only in ad(), just before layoutText runs,
        // so lineItems, overflowItems and bodyStyle are set inside this block.
        if (cachedWidth > 0) {
            // And finally text
            g.a(bodyStyle.k());
            for (int i = 0; i < lineItems.size(); i++) {
                TextLines vLines = (TextLines) lineItems.elementAt(i);
                // A single title line is pushed down by half a line height, for example 12 for a
                // line height of 24.
                vLines.draw(g,
                    x + (useRedBadge ? redBadgeTopLeft : greenBadgeTopLeft).j(),
                    (y + contentTop) + (i * scaledLineHeight)
                        + (lineItems.size() == 1 ? (int) ((double) scaledLineHeight *
                        0.5) : 0));
            }

            if (overflowItems.size() > 0) {
                int yPosition = y + bodyHeight;
                for (int i = 0; i < overflowItems.size(); i++) {
                    TextLines vLines = (TextLines) overflowItems.elementAt(i);

                    // Overflow lines are centred in textWidth. For example, textWidth 240 and a
                    // line width of 100 give an offset of 70 past the top-right j().
                    vLines.draw(g,
                        x + (useRedBadge ? redBadgeTopRight : greenBadgeTopRight).j() + ((textWidth -
                            vLines.getWidth()) /
                            2), yPosition);
                    yPosition += vLines.getHeight();
                }

            }
               

        }

        g.b(oldx, oldy, oldx2, oldy2);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.codename1.l.j#k(com.codename1.l.s)
     */
    public void k(s g) {
        // super.k runs first; the badge images and regions are drawn after it.
        super.k(g);
        int oldx = g.f();
        int oldy = g.h();
        int oldx2 = g.i();
        int oldy2 = g.j();

        int x = Q();
        int y = R();

        g.a(x, y, V(), W());
        int h = W();
        if (cachedWidth > 0) {
            t top =
                (useRedBadge ? redBadgeTopLeft : greenBadgeTopLeft);
            t topRight =
                (useRedBadge ? redBadgeTopRight : greenBadgeTopRight );

            // Let's paint badge next
            g.a(top, x, y);
            // Adding an info icon to green badge
            if(!useRedBadge){
                // The icon is offset by the difference between its own j()/k() and the corner's,
                // so it ends where the top-left corner ends.
                g.a(infoIcon, x + top.j() - infoIcon.j(), y + top.k() - infoIcon.k());
            }
            int xpos = x + V() - topRight.j();
            g.a(topRight, xpos, y);

            // Let's draw bottom line
            t bottom =
                useRedBadge ? bottomLineRedLeft : bottomLineGreenLeft;
            int ypos = y + h;
            g.a(bottom, x, ypos - bottomLineRedLeft.k());
            g.a(
                useRedBadge ? bottomLineRedRight : bottomLineGreenRight,
                x + V() - bottomLineRedRight.j(), ypos -
                    bottomLineRedRight.k());

            // Give it border
            e useStyle =
                useRedBadge ? redBadgeStyle : bodyStyle;
            // Red uses redBadgeStyle, green uses bodyStyle, for the regions below.
            g.a(useStyle.c());

            // The four regions are the strip between the top corners, the column under each top
            // corner, and the strip between the bottom images. Heights derive from contentHeight +
            // 1.
            g.d(x + top.j(), y, V() - topRight.j() -
                top.j() + 1, 0 + contentHeight + 1);

            g.d(x, y + top.k(), top.j(), 0 + contentHeight -
                top.k() + 1);
            g.d(xpos, y + topRight.k(), topRight.j(), 0 +
                contentHeight - topRight.k() + 1);

            g.d(x + bottomLineRedLeft.j(), (y + h) -
                bottomLineRedLeft.k(), V() - bottomLineRedLeft.j() -
                bottomLineRedRight.j(), 0 + bottomLineRedLeft.k());

        }

        g.b(oldx, oldy, oldx2, oldy2);
    }

    public j asComponent() {
        return this;
    }

    /**
     * Returning true makes ad() size from the enclosing container and include height in its cache
     * check.
     */
    protected boolean isNarrow() {
        return false;
    }
}
