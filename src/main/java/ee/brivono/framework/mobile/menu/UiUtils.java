/*
 * Static helpers for the UI layer: picker texts and combo-model indexing, text wrapping and
 * drawing, icon scaling, and a few threading and platform calls. The combo helpers share one rule
 * from isSimpleModel. When element 0 of a model is a String and element 1 is not, element 0 is
 * treated as a header row, so counts, offsets and item lookups shift by one. A DualSelectListModel
 * is answered through its own two-group methods instead. Text layout has two stages:
 * wrapTextWithIcons or the appendWrappedText/drawRichTextList family first builds a Vector of
 * lines, and measureBlockHeight and drawLinesRange then size and paint those lines. The only
 * shared state is cachedPlatformType, which getScreenDensity fills on first use.
 */
package ee.brivono.framework.mobile.menu;

import android.app.Activity;

import com.codename1.impl.android.InPlaceEditView;
import com.codename1.l.aj;
import com.codename1.l.c.d;
import com.codename1.l.f.e;
import com.codename1.l.h_2;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.DualSelectListModel;
import ee.brivono.framework.mobile.IdProvider;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair2;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.components.ComponentList;
import ee.brivono.framework.mobile.components.TextMatch;
import ee.brivono.framework.mobile.data.Binding;
import ee.brivono.framework.mobile.overlay.Placement;
import ee.brivono.framework.mobile.overlay.Marker;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Every member is static, and no instance is created here.
 */
public class UiUtils {

    /**
     * -1 means not computed yet. getScreenDensity replaces it with a value from 1 to 4 on its
     * first call and never resets it, so later changes to the reported OS string or d.O() are not
     * seen.
     */
    private static int cachedPlatformType = -1;

    /**
     * Reads the Activity cached under "appClassInstance" in StringUtil and posts
     * InPlaceEditView.b(true) to its UI thread. When nothing is cached under that key, the call
     * does nothing.
     */
    public static void enableInPlaceEdit() {
        final Activity activity = (Activity) StringUtil.cacheGet("appClassInstance");
        if (activity != null) {
            // Android's runOnUiThread runs the Runnable at once when already on the UI thread, and
            // otherwise queues it.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    InPlaceEditView.b(true);
                }
            });
        }
    }

    /**
     * Builds one SerialPair2 per slot reported by frames.a(), but only when img is a
     * com.codename1.l.a.g. Each pair holds frame.k() minus frame.j() together with the Binding
     * loaded for that slot. The result is null for any other img type, or when any slot's Binding
     * cannot be loaded, so callers get either a full array or none.
     */
    public static SerialPair2[] createSpinners(com.codename1.l.t img, String path, MobileApp app) {
        SerialPair2[] textImages = null;
        if (img instanceof com.codename1.l.a.g) {
            com.codename1.l.a.g frames = (com.codename1.l.a.g) img;
            textImages = new SerialPair2[frames.a()];
            boolean matched = true;
            for (int i = 0; i < textImages.length; i++) {
                com.codename1.l.a.b_2 frame = frames.f(i);
                // File names are 1-based: with path "spin", slot 0 asks for "spin1.png" and slot 2
                // for "spin3.png".
                String fileName = path + (i + 1) + ".png";
                Binding b = app.loadSkin(fileName);
                if (b == null) {
                    // The fallback name is tried only when the path-based load returned null.
                    b = app.loadSkin("invwait" + (i + 1) + ".png" + (i > 3 ? ".png" : ""));
                }
                if (b == null) {
                    // The loop continues after a miss, so every slot is still attempted, but the
                    // whole array is dropped at the end.
                    matched = false;
                } else {
                    textImages[i] = new SerialPair2(frame.k() - frame.j(),
                            b);
                }
            }
            if (!matched) {
                textImages = null;
            }
        }
        return textImages;
    }

    private static boolean initialized = false;

    /**
     * Computes a code on the first call and caches it. Any OS value that is null or does not start
     * with "Android" gives 1; otherwise the code is picked from d.O(). Later calls return the
     * cached code without querying again.
     */
    public static int getScreenDensity() {
        if (cachedPlatformType == -1) {
            com.codename1.l.n d = com.codename1.l.n.d();
            String os = d.a("OS", null);
            if (os != null && os.startsWith("Android")) {
                // map the reported category to a platform type
                int platformType = d.O();
                // Worked cases: 10, 20 and 30 give 2; 40 gives 3; 50 and 60 give 4; any other
                // value, such as 45, falls to the default of 3.
                switch (platformType) {
                    case 10:
                    case 20:
                        cachedPlatformType = 2;
                        break;
                    case 30:
                        cachedPlatformType = 2;
                        break;
                    case 40:
                        cachedPlatformType = 3;
                        break;
                    case 50:
                    case 60:
                        cachedPlatformType = 4;
                        break;
                    default:
                        cachedPlatformType = 3;
                        break;
                }

            } else {
                cachedPlatformType = 1;
            }
        }
        return cachedPlatformType;
    }

    /**
     * Returns the value cmp.e gives for "okTextKey" when it is not null, and otherwise the
     * localized "select" label. A non-String value under that key fails the cast.
     */
    public static String getOkButtonText(h_2 cmp) {
        String okText = (String) cmp.e("okTextKey");
        if (okText == null) {
            return localize("select");
        }
        return okText;

    }

    /**
     * Same pattern as getOkButtonText, using the "cancelTextKey" value or the localized
     * "closePickerDialog" label.
     */
    public static String getCancelButtonText(h_2 cmp) {
        String cancelText = (String) cmp.e("cancelTextKey");
        if (cancelText == null) {
            return localize("closePickerDialog");
        }
        return cancelText;
    }

    /**
     * Picks the text in priority order. First comes the "comboDialogKey" value. Otherwise
     * sel.bw(), or "" when sel or its bw() is null, is used, but a non-blank localized hint for
     * the owner and component replaces it. If the result is still blank, cmp.bo() is used when it
     * is not null.
     */
    public static String getComboDialogText(h_2 cmp) {
        String text = (String) cmp.e("comboDialogKey");
        if (text != null) {
            return text;
        }
        com.codename1.l.v sel = cmp.aj();
        if (sel != null && sel.bw() != null) {
            text = sel.bw();
        } else {
            text = "";
        }
        com.codename1.l.r owner = findParentForm((com.codename1.l.j) cmp);

        if (owner != null) {
            String frm = owner.bf();
            // Every owner whose bf() starts with "startForm" shares one hint prefix: owner
            // "startForm2" with cmp.bf() "city" looks up "hint_startForm_city". owner.bf() must
            // not be null here.
            if (frm.startsWith("startForm")) {
                frm = "startForm";
            }
            frm = "hint_" + frm + "_" + cmp.bf();
            // The default "" means a missing hint is handled like a blank one and leaves text as
            // it was.
            String hint = com.codename1.l.f.g.a().c(frm, "");
            if (hint != null && hint.trim().length() > 0) {
                text = hint;
            }
        }

        if (text == null || text.trim().length() == 0) {
            if (cmp.bo() != null) {
                text = cmp.bo();
            }
        }
        return text;

    }

    /**
     * Recurses up through src.af() until it reaches a com.codename1.l.r, which is returned. It
     * returns null when the chain ends without one.
     */
    public static com.codename1.l.r findParentForm(com.codename1.l.j src) {
        com.codename1.l.k prnt = src.af();
        if (prnt instanceof com.codename1.l.r) {
            return (com.codename1.l.r) prnt;
        }
        if (prnt == null) {
            return null;
        } else {
            return findParentForm((com.codename1.l.j) prnt);
        }
    }

    /**
     * Translate string
     * @param key localization key
     * @return localized label, or the key when there is none
     */
    public static String localize(String key) {
        return com.codename1.l.f.g.a().c(key, key);
    }

    /**
     * DualSelectListModel answers for the given selectedIndex. A simple model returns model.a(),
     * and a header model returns model.a() minus 1, so the header row is not counted. Example:
     * model.a() = 3 with a String at 0 and a non-String at 1 gives 2.
     */
    public static int getSelectableCount(com.codename1.l.e.g model, int selectedIndex) {
        if (model instanceof DualSelectListModel) {
            DualSelectListModel m = (DualSelectListModel) model;
            return m.getComboSize(selectedIndex);
        }
        if (isSimpleModel(model)) {
            return model.a();
        }
        return model.a() - 1;
    }

    /**
     * Reports a header row only when model.a() exceeds 1, element 0 is a String and element 1 is
     * not. Models of all Strings, or with model.a() of 0 or 1, count as simple.
     */
    private static boolean isSimpleModel(com.codename1.l.e.g model) {
        if (model.a() > 1) {
            if ((model.a(0) instanceof String) && !(model.a(1) instanceof String)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the collected elements in child order and returns the first one whose G() is true, or
     * null if none is.
     */
    public static com.codename1.l.ac findFirstCheckable(com.codename1.l.k split) {
        Vector items = collectCheckables(split);
        for (int iter = 0; iter < items.size(); iter++) {
            com.codename1.l.ac ck = (com.codename1.l.ac) items.elementAt(iter);
            if(ck.G()) {
                return ck;
            }
        }
        return null;
    }

    /**
     * A child that is a com.codename1.l.k with by() > 0 is replaced by its b(0) before the test,
     * so only one level is unwrapped. Only com.codename1.l.ac elements whose be() is true are
     * kept, in child order.
     */
    public static Vector collectCheckables(com.codename1.l.k split) {
        Vector items = new Vector();
        for (int iter = 0; iter < split.by(); iter++) {
            com.codename1.l.j c = split.b(iter);
            if (c instanceof com.codename1.l.k) {
                com.codename1.l.k sp = (com.codename1.l.k) c;
                if (sp.by() > 0) {
                    c = sp.b(0);
                }
            }
            if (c instanceof com.codename1.l.ac) {
                com.codename1.l.ac ck = (com.codename1.l.ac) c;
                if (ck.be()) {
                    items.addElement(ck);
                }
            }
        }
        return items;
    }

    /**
     * Returns 2 for a DualSelectListModel and 1 for any other model.
     */
    public static int getComboColumns(com.codename1.l.e.g model) {
        if (model instanceof DualSelectListModel) {
            return 2;
        }
        return 1;
    }

    /**
     * For a header model, b() = 0 returns getId() if the model is an IdProvider. Otherwise a
     * DualSelectListModel returns getSelectedIndex(0), and any other model returns b() - 1, so b()
     * = 3 gives 2 and b() = 0 gives -1. A simple model returns b() unchanged.
     */
    public static int getSelectedOffset(com.codename1.l.e.g model) {
        if (!isSimpleModel(model)) {
            if (model.b() == 0 && (model instanceof IdProvider)) {
                IdProvider p = (IdProvider) model;
                return p.getId();
            }
            if (model instanceof DualSelectListModel) {
                DualSelectListModel m = (DualSelectListModel) model;
                return m.getSelectedIndex(0);
            }
            return model.b() - 1;
        }
        return model.b();
    }

    /**
     * DualSelectListModel resolves group and index itself. Other models ignore group and skip the
     * header row by adding one, so index 0 reads model.a(1) in a header model.
     */
    public static String getComboItemText(com.codename1.l.e.g model, int group, int index) {
        if (model instanceof DualSelectListModel) {
            DualSelectListModel m = (DualSelectListModel) model;
            return m.getComboValueAt(group, index);
        }
        if (!isSimpleModel(model)) {
            ++index;
        }
        return model.a(index).toString();
    }

    public static int getDualIndex(DualSelectListModel m, int group, int index) {
        return m.getComboIndex(group, index);
    }

    /**
     * Group 0 goes through getSelectedOffset. Any other group requires a DualSelectListModel; for
     * any other model the message is printed and a RuntimeException is thrown. When model.b() is
     * 0, getSelectedCount() is returned instead of getSelectedIndex(group).
     */
    public static int getComboSelectedIndex(com.codename1.l.e.g model, int group) {
        if (group == 0) {
            return getSelectedOffset(model);
        } else {
            if (!(model instanceof DualSelectListModel)) {
                String err = "illegal param for getComboSelectedIndex, expecting DualSelectListModel, but is " + model;
                System.out.println(err);
                throw new RuntimeException(err);
            }
            DualSelectListModel m = (DualSelectListModel) model;
            if (model.b() == 0) {
                return m.getSelectedCount();
            }
            return m.getSelectedIndex(group);
        }
    }

    public static String getCancelLabel() {
        return localize("cancel");
    }

    /**
     * Converts a picker index to a model index by adding one for header models, so 0 becomes 1.
     * Simple models return the index unchanged.
     */
    public static int toModelIndex(com.codename1.l.e.g model, int index) {
        if (!isSimpleModel(model)) {
            ++index;
        }
        return index;
    }

    
    /**
     * Draws the text, truncated with an ellipsis so that it fits the given width
     */
    public static int drawTruncatedLine(com.codename1.l.s g, String text, e style, int width, int xPos, int yPos, int lineSpaceHeight) {
        // Uses style.l() as the font and delegates to the overload below.
        com.codename1.l.p font = style.l();
        return drawTruncatedLine(g, text, style, width, xPos, yPos, lineSpaceHeight, font);
    }

    /**
     * Draws the text with the given font, truncated with an ellipsis so that it fits the given width
     */
    public static int drawTruncatedLine(com.codename1.l.s g, String text, e style, int width, int xPos, int yPos, int lineSpaceHeight, com.codename1.l.p font) {
        // When text is wider than width, the loop grows cut while canFitChars accepts cut
        // characters in width minus the "..." width. The kept prefix is cut - 1 characters, but at
        // least 1. Example: if 6 characters fit and 7 do not, the loop stops at cut = 7, so 6
        // characters plus "..." are drawn.
        g.a(font);
        int tw = font.a(text);
        if (tw > width) {
            int charw = font.a('W');
            int ellipsisw = font.a("...");
            int cut = 1;
            for (; canFitChars(text, cut, width - ellipsisw, charw, font) && cut < text.length(); cut++) {
            }
            text = text.substring(0, Math.min(text.length(), Math.max(1, cut - 1))) + "...";
            tw = font.a(text);
        }
        // With style.m() equal to 3, x is moved so the text ends at xPos + width. The return value
        // is still the x just past the drawn text.
        if (style.m() == 3) {
            xPos += width - tw;
        }
        // Offsets y by half the gap between lineSpaceHeight and font.a(): 30 and 20 draw at yPos +
        // 5.
        g.a(text, xPos, yPos + (lineSpaceHeight - font.a()) / 2, style.n());

        return xPos + tw;
    }

    /**
     * Returns contentX + (padding - font.a()) / 2 + font.a(). With contentX 100, padding 40 and
     * font.a() 16, that is 100 + 12 + 16 = 128.
     */
    public static int computeTextBaseline(int contentX, int padding, e style) {
        com.codename1.l.p font = style.l();
        return contentX + (padding - font.a()) / 2 + font.a();
    }

    /**
     * Limits the height to the image's own height and shrinks it so that the
     * scaled width stays within maxWidth
     */
    public static int scaleToFit(int max, int maxWidth, com.codename1.l.t img) {
        // A null image gives 1, so callers never receive 0 from this path.
        if (img == null) {
            return 1;
        }

        if (max > img.k()) {
            max = img.k();
        }
        // Keeps max at least 1 so the division below never divides by zero.
        if (max == 0) {
            max = 1;
        }
        // Example: img.k() 100, img.j() 300, max 50, maxWidth 120. Then w = 2 and initW = 150,
        // which exceeds 120, so max becomes (int)(100 / (300 / 120.0)) = 40.
        double w = img.k() / max;
        int initW = (int) ((double) img.j() / (w * 1.0));
        if (initW > maxWidth) {
            double h = img.k();
            double imgWidth = img.j();
            double desiredWidth = maxWidth;
            max = (int) (h / (imgWidth * 1.0 / desiredWidth));
        }
        return max;
    }

    /**
     * Accepts without measuring when cc times the 'W' width passed in as charw is below width.
     * Otherwise it measures the first cc characters of text and requires them to be strictly
     * narrower than width.
     */
    private static boolean canFitChars(String text, int cc, int width, int charw, com.codename1.l.p font) {
        // quick accept when cc of the wide reference character fit
        if (charw * cc < width) {
            return true;
        }

        return font.a(text, 0, Math.min(text.length(), cc)) < width;
    }

    /**
     * Returns 40 when com.codename1.l.n.d().B() exceeds 460 and 20 otherwise, so 480 gives 40 and
     * 460 gives 20.
     */
    public static int getDialogPadding() {
        return com.codename1.l.n.d().B() > 460 ? 40 : 20;
    }

    

    /**
     * Calls g.a twice, with style.k() and then style.l(). Callers such as drawRightAligned rely on
     * this before drawing.
     */
    public static void applyStyle(com.codename1.l.s g, e style) {
        g.a(style.k());
        g.a(style.l());
    }

    /**
     * centered maps to halign 4 and otherwise to 0, and valign is fixed at 1.
     */
    public static int drawTextLine(int offsetY, com.codename1.l.s page, String title, com.codename1.l.p titleFont, int x, int y, int width, int height, boolean centered, double lineSpacing) {
        return drawTextLine(offsetY, page, title, titleFont, x, y, width, height, centered ? 4 : 0, 1, lineSpacing);
    }

    /**
     * Main text drawing routine
     */

    public static int drawTextLine(int offsetY, com.codename1.l.s page, String title, com.codename1.l.p titleFont, int x, int y, int width, int height, int halign, int valign, double lineSpacing) {
        return drawTextLine(offsetY, page, title, titleFont, x, y, width, height, halign, valign, lineSpacing, null);
    }

    /**
     * Wraps title to width with height as the wrap limit and the images table for inline icons. It
     * then measures the block and draws it, passing valign as the line alignment. halign 4 with
     * height 100 and a block of 40 starts at y + 30. The block height is returned.
     */
    public static int drawTextLine(int offsetY, com.codename1.l.s page, String title, com.codename1.l.p titleFont, int x, int y, int width, int height, int halign, int valign, double lineSpacing, Hashtable images) {
        Vector v = wrapTextWithIcons(title, titleFont, width, height, images);
        int blockHeight = measureBlockHeight(v, titleFont, lineSpacing);
        // halign 4 centres the block vertically within height
        drawLinesFromVector(v, offsetY, page, titleFont, x, halign == 4 ? y + (height - blockHeight) / 2 : y, width, valign, lineSpacing);
        return blockHeight;
    }

    
    /**
     * Sets lbl.j to a size from scaleToFit, using pad as the upper bound and lbl.af().V() minus
     * style.j(3) and style.j(1) as the width cap. It then passes lbl.aL().a an object whose a(g,
     * component) draws img at that size, centred horizontally. Nothing is drawn when
     * component.c().b() is 0 or less, or when img is null.
     */
    public static void centerIcon(int pad, final com.codename1.l.t img, com.codename1.l.v lbl) {
        e style = lbl.aL();
        int sizeD = scaleToFit(pad, lbl.af().V() - style.j(3) - style.j(1), img);
        lbl.j(sizeD);
        lbl.aL().a(new com.codename1.l.z() {
            public void a(com.codename1.l.s g, d component) {
                int sizeDesired = component.c().b();
                if (sizeDesired > 0 && img != null) {
                    if (sizeDesired > img.k()) {
                        sizeDesired = img.k();
                    }
                    // Width keeps img's ratio: img.j() 200, img.k() 100 and sizeDesired 50 give h
                    // = 2 and a width of 100. With component.c().a() at 300, relX is 100.
                    double w = sizeDesired;
                    double h = (double) img.k() / w;
                    int desiredWidth = (int) ((double) img.j() / h);
                    int relX = (component.c().a() - desiredWidth) / 2;
                    g.a(img, component.e() + relX, component.f(), desiredWidth, sizeDesired);
                }
            }
        });
    }

    /**
     * Draws title centred in maxWidth from padX, at top = padY + style.j(0), and returns the next
     * top. Example: padY 10, j(0) 4, l().a() 20 and j(2) 6 return 40. A title wider than maxWidth
     * gets a negative offset and starts left of padX.
     */
    public static int drawText(com.codename1.l.s g, String title, e style, int padX, int padY, int maxWidth) {
        int top = padY + style.j(0);
        com.codename1.l.p fnt = style.l();

        g.a(style.l());
        g.a(style.k());
        int xOff = padX + (maxWidth - fnt.a(title)) / 2;
        g.a(title, xOff, top);
        int gap = style.j(2);
        int nextTop = top + style.l().a() + gap;
        return nextTop;
    }

    /**
     * Passes style.k() as drawAlignedRow's color. width must be the measured width of title for
     * the centring to land correctly.
     */
    public static int drawAlignedText(com.codename1.l.s g, String title, int width, e style, int padX, int padY, int maxWidth) {
        return drawAlignedRow(g, style.k(), title, width, style, padX, padY, maxWidth);
    }

    public static int drawTextLine(com.codename1.l.s g, String text, com.codename1.l.p font, int x, int y, int width, int height, boolean centered) {
        return drawTextLine(0, g, text, font, x, y, width, height, centered, 1.0);
    }

    /**
     * Draws the rows left-aligned from top with contentY 0.
     */
    public static void drawRows(com.codename1.l.s g, Vector rows, int left, int top) {
        drawRows(g, rows, left, top, 0);
    }

    public static void drawRows(com.codename1.l.s g, Vector rows, int left, int top, int contentY) {
        drawRowsInRange(g, rows, left, top, contentY, 1, -1);
    }

    /**
     * Stacks each TextLines at y, advancing by getHeight(). With align 4 each row is centred in
     * width by its getWidth(); any other align keeps x at left. Returns the y below the last row,
     * or top for an empty vector. Every element must be a TextLines or the cast fails.
     */
    public static int drawRowsInRange(com.codename1.l.s g, Vector rows, int left, int top, int contentY, int align, int width) {
        int y = top;
        for (int i = 0; i < rows.size(); i++) {
            TextLines tl = (TextLines) rows.elementAt(i);
            int x = left;
            if (align == 4) {
                int w = tl.getWidth();
                x = (width - w) / 2 + left;
            }
            tl.draw(g, x, y, contentY);
            y += tl.getHeight();
        }
        return y;
    }

    /**
     * Calls setLimit(width) on every row; each element must be a TextLines.
     */
    public static void applyToRows(Vector rows, int width) {
        for (int i = 0; i < rows.size(); i++) {
            TextLines tl = (TextLines) rows.elementAt(i);
            tl.setLimit(width);
        }
    }

    /**
     * Draws text so it ends at anchorX and returns its start x. Null text only prints a warning
     * and returns anchorX unchanged.
     */
    public static int drawRightAligned(com.codename1.l.s g, e style, String text, int anchorX, int baselineY) {
        if (text != null) {
            com.codename1.l.p font = style.l();
            int width = font.a(text);
            applyStyle(g, style);
            int x = anchorX - width;
            g.a(text, x, baselineY);
            return x;
        } else {
            System.out.println("warning: null text for drawRightAligned");
            return anchorX;
        }
    }

    /**
     * Draws the title centered within maxWidth in the style's colour.
     */
    public static void drawCenteredLine(com.codename1.l.s g, String title, e style, int padX, int padY, int maxWidth) {
        // Measures title with style.l() so the centring done in drawAlignedRow uses the real
        // width.
        com.codename1.l.p fnt = style.l();
        int width = fnt.a(title);
        drawAlignedText(g, title, width, style, padX, padY, maxWidth);
    }

    /**
     * Parameterized drawing routine
     */
    public static int drawAlignedRow(com.codename1.l.s g, int color, String title, int width, e style, int padX, int padY, int maxWidth) {
        // The y is padY + style.j(0) - style.j(1). With padY 10, j(0) 8 and j(1) 3 this gives 15,
        // and the method returns 15 + style.l().a().
        padY = padY + style.j(0);
        padY -= style.j(1);

        g.a(style.l());
        g.a(color);
        g.a(title, padX + (maxWidth - width) / 2, padY);
        return padY + style.l().a();
    }

    /**
     * Reads four values from g (the origClip fields), calls g.a with the target rectangle and
     * draws img through g.b. It then writes the saved four values back through g.b, so those
     * values match what they were before the call.
     */
    public static void drawWithSavedState(com.codename1.l.s g, com.codename1.l.t img, int xPos, int yPos, int w, int h) {
        int origClipX = g.f();
        int origClipY = g.h();
        int origClipWidth = g.i();
        int origClipHeight = g.j();
        g.a(xPos, yPos, w, h);
        g.b(img, xPos, yPos, w, h);
        g.b(origClipX, origClipY, origClipWidth, origClipHeight);
    }

    /**
     * Truncates font.a() × spacing × wrapped.size(), so 18 × 1.2 × 3 = 64.8 gives 64.
     */
    public static int measureTextHeight(Vector wrapped, com.codename1.l.p font, double spacing) {
        return (int) (((double) font.a()) * spacing * ((double) wrapped.size()));
    }

    /**
     * Always returns 0.
     */
    public static int getDefaultValue() {
        return 0;
    }

    /**
     * Returns true when addOrBreak reports a stop, in which case nothing is added. Otherwise phr
     * becomes a Marker of width charWidth plus its measured width; it is added to the current line
     * and registered with list under replacement. The method then returns false.
     */
    private static boolean tryAddSegment(LineBuilder segmentBuilder, int charWidth, String phr, com.codename1.l.p font, Placement placement, Vector dest, int maxWidth, int limit, ComponentList list, String replacement) {
        int w = font.a(phr);
        if (segmentBuilder.addOrBreak(w, charWidth, placement, dest, font, maxWidth, limit)) {
            return true;
        }

        Marker segment = new Marker(font, phr, charWidth + w);
        segmentBuilder.addSegment(segment, font, maxWidth, limit);
        list.addItem(segment, font, replacement);
        return false;
    }

    /**
     * Splits part on spaces and feeds each token to segmentBuilder. It returns true as soon as
     * addOrBreak reports a stop, leaving later tokens unprocessed, and false once every token is
     * appended.
     */
    private static boolean appendWords(String part, com.codename1.l.p font, LineBuilder segmentBuilder, int charWidth, Vector dest, int maxWidth, int limit, Placement placement) {
        String[] wordList = StringUtil.splitTokens(part, " ");
        for (int iter = 0; iter < wordList.length; iter++) {
            String token = wordList[iter];
            int tokenW = font.a(token);
            if (segmentBuilder.addOrBreak(tokenW, charWidth, placement, dest, font, maxWidth, limit)) {
                return true;
            }
            segmentBuilder.appendToCurrent(font, maxWidth, limit, charWidth, token);
        }
        return false;
    }

    /**
     * Plain wrapping: no height limit (-1) and no icon table.
     */
    public static Vector wrapText(String text, com.codename1.l.p fnt, int width) {
        return wrapTextWithIcons(text, fnt, width, -1, null);
    }

    
    /**
     * Wrap lines supporting small images. Words found in icons are measured
     * as images scaled to the font height.
     *  
     * @param text
     * @param fnt
     * @param width
     * @param limit maximum height, or -1 for none
     * @param icons
     * @return wrapped lines
     */
    public static Vector wrapTextWithIcons(String text, com.codename1.l.p fnt, int width, int limit, Hashtable icons) {
        // done ends the loop once a flushed line crosses the height limit, and start is the index
        // of the next unread token. An empty text returns an empty Vector.
        boolean done = false;
        Vector lst = new Vector();
        SegmentBuilder segmentBuilder = new SegmentBuilder();
        int start = 0;

        // Total of fnt.a() added for each line emitted so far; it feeds the limit check.
        int accumulated = 0;
        while (!done && start < text.length()) {
            int pos = text.indexOf(' ', start);
            int lb = text.indexOf('\n', start);
            // A newline ends the token when it comes before the next space or when no space
            // remains; with neither, the token runs to the end of the text.
            if (lb >= 0 && (pos < 0 || lb < pos)) {
                pos = lb;
            }
            if (pos < 0) {
                pos = text.length();
            }
            LabelStyle ls = null;
            // The whole token is the lookup key, so a trailing "." or "," must be part of the key.
            // A match is sized to fnt.a() in height with its ratio kept: j() 40, k() 20 and
            // fnt.a() 16 give width 32.
            if (icons != null) {
                String itxt;
                if (pos > 0) {
                    itxt = text.substring(start, pos);
                } else {
                    itxt = text.substring(start);
                }
                com.codename1.l.t icon = (com.codename1.l.t) icons.get(itxt);
                if (icon != null) {
                    int newHeight = fnt.a();
                    int newW = (icon.j() * newHeight) / icon.k();
                    boolean dot = itxt.endsWith(".");
                    boolean comma = itxt.endsWith(",");
                    ls = new LabelStyle(icon, newW, newHeight, dot, comma);
                }
            }
            int currentWidth;
            if (ls != null) {
                // Width the current line would have with this token: the builder's measureText
                // plus the icon width, or measureRange over start..pos for plain text.
                currentWidth = segmentBuilder.measureText(text, fnt) + ls.getWidth();
            } else {
                currentWidth = segmentBuilder.measureRange(text, start, pos, fnt);
            }
            // The token overflows width. stop becomes true when a limit is set and two times
            // fnt.a() plus accumulated exceeds it: fnt.a() 20, accumulated 50 and limit 80 give 90
            // > 80.
            if (currentWidth > width) {
                boolean stop;
                if (limit != -1) {
                    int desiredW = fnt.a() * 2 + accumulated;
                    stop = desiredW > limit;
                } else {
                    stop = false;
                }
                // An empty line takes the oversized token alone and is flushed at once, so a word
                // wider than width still gets a line of its own.
                if (segmentBuilder.getWidth() == 0) {
                    segmentBuilder.appendPart(ls, text, start, pos, fnt);
                    segmentBuilder.flush(text, lst, stop, fnt);
                    segmentBuilder = new SegmentBuilder();
                } else {
                    // Otherwise the current line is flushed and the token opens a new line. If the
                    // token ended at a newline, that line is flushed as well, after redoing the
                    // height check with the flushed line counted.
                    segmentBuilder.flush(text, lst, stop, fnt);
                    segmentBuilder = new SegmentBuilder();
                    segmentBuilder.appendPart(ls, text, start, pos, fnt);
                    if (!stop && pos < text.length() && text.charAt(pos) == '\n') {
                        accumulated += fnt.a();
                        if (limit != -1) {
                            int desiredW = fnt.a() * 2 + accumulated;
                            stop = desiredW > limit;
                        } else {
                            stop = false;
                        }
                        segmentBuilder.flush(text, lst, stop, fnt);
                        segmentBuilder = new SegmentBuilder();
                    }
                }
                if (stop) {
                    done = true;
                }
                // Skips the delimiter, and the line flushed in this branch is counted in
                // accumulated.
                start = pos + 1;
                accumulated += fnt.a();
            } else {
                // The token fits. At a newline the line is flushed with the same height check and
                // a fresh builder is started.
                segmentBuilder.appendPart(ls, text, start, pos, fnt);
                if (pos < text.length() && text.charAt(pos) == '\n') {
                    boolean stop;
                    if (limit != -1) {
                        int desiredW = fnt.a() * 2 + accumulated;
                        stop = desiredW > limit;
                    } else {
                        stop = false;
                    }
                    segmentBuilder.flush(text, lst, stop, fnt);
                    if (stop) {
                        done = true;
                    }
                    segmentBuilder = new SegmentBuilder();
                    accumulated += fnt.a();
                }
                start = pos + 1;
            }
        }
        // Flushes the remaining partial line, except when the loop stopped because the limit was
        // reached.
        if (!done && segmentBuilder.getWidth() > 0) {
            segmentBuilder.flush(text, lst, false, fnt);
        }
        return lst;
    }


    /**
     * Appends the wrapped lines of text to lst using the given line builder.
     */
    public static void appendWrappedText(String text, com.codename1.l.p fnt, int width, int limit, Vector lst, LineBuilder segmentBuilder, int posX, int posY, boolean paint, int transferredTextStart, int transferredTextEnd) {
        // Builds a Placement from posY, paint and the two transferred positions, and passes no
        // list.
        appendWrappedText(text, fnt, width, limit, lst, segmentBuilder, posX, new Placement(posY, paint, transferredTextStart, transferredTextEnd), null);
    }

    
    /**
     * Appends the wrapped lines of text to lst. When a list is given, the part
     * of each line matched by its listener is added as a separate segment.
     */
    public static void appendWrappedText(String text, com.codename1.l.p fnt, int width, int limit, Vector lst, LineBuilder segmentBuilder, int posX, Placement placement, ComponentList list) {
        // Before every part but the first, the current line is finished into lst. When
        // placement.width then equals lst.size(), placement.left takes placement.top.
        String[] parts = StringUtil.splitTokens(text, "\n");
        for (int iter = 0; iter < parts.length; iter++) {
            if (iter > 0) {
                lst.addElement(segmentBuilder.finish(fnt, width, limit));
                if (placement.width == lst.size()) {
                    placement.left = placement.top;
                }
            }
            String part = parts[iter];
            if (list != null) {
                // Only the first findNumber match in a part is split out. The words before it go
                // in, then the match as its own segment, then the remaining text as words. Any
                // stop returns at once without finishing the current line.
                TextMatch segment = list.getListener().findNumber(part);
                if (segment != null) {
                    if (segment.getStart() > 0) {
                        String phr = part.substring(0, segment.getStart());
                        if (appendWords(phr, fnt, segmentBuilder, posX, lst, width, limit, placement)) {
                            return;
                        }
                    }
                    String phr = part.substring(segment.getStart(), segment.getStart() + segment.getLength());
                    if (tryAddSegment(segmentBuilder, posX, phr, fnt, placement, lst, width, limit, list, segment.getNumber())) {
                        return;
                    }
                    int after = segment.getStart() + segment.getLength();
                    if (after < part.length()) {
                        part = part.substring(after);
                    } else {
                        part = null;
                    }
                }
            }
            if (part != null) {
                if (appendWords(part, fnt, segmentBuilder, posX, lst, width, limit, placement)) {
                    return;
                }
            }
        }

        // The trailing line is added only when placement.visible is set and the builder holds
        // content.
        if (placement.visible) {
            if (segmentBuilder.hasContent()) {
                lst.addElement(segmentBuilder.finish(fnt, width, limit));
            }
        }
    }

    public static void bindListener(aj comp, final com.codename1.l.b.b_2 listener) {
        comp.b(listener);
    }

    public static void setActionListener(h_2 btn, com.codename1.l.b.b_2 l) {
        // Hands l to btn.a and also to btn.b under "theActionListener", so replacing the listener
        // means updating both.
        btn.a(l);
        btn.b("theActionListener", l);
    }

    /**
     * Runs r at once when disp.h() is true and otherwise hands it to disp.c. When
     * com.codename1.l.n.d() is null, r is dropped without running.
     */
    public static void runOnUiThreadSafe(Runnable r) {
        com.codename1.l.n disp = com.codename1.l.n.d();
        if (disp != null) {
            if (disp.h()) {
                r.run();
            } else {
                disp.c(r);
            }
        }
    }

    /**
     * Runs the "now-ui:isDialSupported" connection with the cached appClassInstance. Any
     * exception, including a failed cast or a null result being unboxed, is printed and the method
     * returns false.
     */
    public static boolean isDialSupported() {
        try {
            return (Boolean) ConnectionManager.openConnection("now-ui:isDialSupported").run2(StringUtil.cacheGet("appClassInstance"));

        } catch (Exception ex) {
            System.out.println("isDialSupported failed" + ex);
            ex.printStackTrace();
        }
        return false;

    }

    /**
     * Parses source with HtmlBoldParser and precomputes each font's a() and space width. It
     * narrows maxWidth by style.j(1) and style.j(3), then appends the built lines to rstCol;
     * nothing is painted here.
     */
    public static void drawTextWithSeparator(Vector rstCol, String source, com.codename1.l.p boldFont, com.codename1.l.p plainFont, e style, int maxWidth) {
        Vector options = HtmlBoldParser.parse(source);
        int h1 = boldFont.a();
        int h2 = plainFont.a();
        int w1 = boldFont.a(" ");
        int w2 = plainFont.a(" ");
        int maxW = maxWidth - style.j(1) - style.j(3);
        drawRichTextList(rstCol, options, boldFont, plainFont, h1, h2, style.k(), w1, w2, maxW);
    }

    /**
     * Accepts its arguments and does nothing.
     */
    public static void bindNoOp(aj motion, ee.brivono.framework.mobile.net.Marker commandsListener) {
    }

    /**
     * Starts a thread that sleeps one second and then queues com.codename1.l.n.d().y().J() through
     * MobileApp.callSerially. Exceptions in either stage, including an interrupted sleep, are
     * swallowed.
     */
    public static void refreshAfterDelay() {
        new Thread() {
            public void run() {
                try {
                    sleep(1000);
                    MobileApp.callSerially(new Runnable() {
                        public void run() {
                            try {
                                com.codename1.l.n.d().y().J();
                            } catch (Exception e) {

                            }
                        }
                    });
                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * Sums, over all rows, the largest start value of the row's items
     */
    public static int totalRowHeight(Vector result) {
        // Example: rows whose items start at {0, 12, 7} and {5} give 12 + 5 = 17, and a row with
        // no items adds 0.
        int maxX = 0;
        for (int i = 0; i < result.size(); i++) {
            TextLines line = (TextLines) result.elementAt(i);
            Vector lines = line.getLines();
            int width = 0;
            for (int j = 0; j < lines.size(); j++) {
                TextLine tline = (TextLine) lines.elementAt(j);
                int tstart = tline.getStart();
                if (tstart > width) {
                    width = tstart;
                }
            }
            maxX += width;
        }
        return maxX;
    }

     
    /**
     * Wraps bold and plain text parts into rich text lines
     */
    public static void drawRichTextList(Vector result, Vector options, com.codename1.l.p boldFont, com.codename1.l.p normalFont, int boldH, int normalH, int GrayColor, int w1, int w2, int width) {
        drawRichTextList(result, options, boldFont, normalFont, boldH, normalH, GrayColor, w1, w2, width, null);
    }

    /**
     * One LineBuilder, created from the first option's font, spans all options, so bold and plain
     * runs share lines. An option is bold when it is itself an HtmlBoldParser, and its toString()
     * is the text. The Placement's second argument is true only for the last option.
     */
    public static void drawRichTextList(Vector result, Vector options, com.codename1.l.p boldFont, com.codename1.l.p normalFont, int boldH, int normalH, int GrayColor, int w1, int w2, int width, ComponentList list) {
        LineBuilder segmentBuilder = null;
        for (int i = 0; i < options.size(); i++) {
            Object obj = options.elementAt(i);
            boolean bold = obj instanceof HtmlBoldParser;
            com.codename1.l.p fnt = bold ? boldFont : normalFont;
            int height = bold ? boldH : normalH;
            if (segmentBuilder == null) {
                segmentBuilder = new LineBuilder(fnt, height, GrayColor);
            }
            String desc = obj.toString();
            appendWrappedText(desc, fnt, height, GrayColor, result, segmentBuilder, bold ? w1 : w2, new Placement(width, i == options.size() - 1, -1, -1), list);
        }
    }

    /**
     * Height of the given lines in the given font, scaled by the line spacing.
     */
    public static int measureBlockHeight(Vector result, com.codename1.l.p font, double lineSpacing) {
        // Truncates (lines × font.a()) × lineSpacing, so 3 lines, 20 and 1.5 give 90.
        return (int) ((double) (result.size() * font.a()) * lineSpacing);
    }

    public static int drawLinesFromVector(Vector result, int baselineOffset, com.codename1.l.s g, com.codename1.l.p font, int textX, int textY, int w2, int allign, double lineSpacing) {
        // An empty vector gives start 0 and end -1, so textY is returned and nothing is drawn.
        return drawLinesRange(result, baselineOffset, g, font, textX, textY, w2, allign, lineSpacing, 0, result.size() - 1);
    }

    public static int drawLinesRange(Vector result, int baselineOffset, com.codename1.l.s g, com.codename1.l.p font, int textX, int textY, int w2, int allign, double lineSpacing, int start, int end) {
        if (start > end) {
            return textY;
        }
        g.a(font);
        for (int i = start; i <= end; i++) {
            Object line = result.elementAt(i);
            // Elements must be SegmentBuilder or String; anything else fails the cast. Strings
            // honour both 3 and 4 alignment, while SegmentBuilder handles only 3.
            if (line instanceof SegmentBuilder) {
                SegmentBuilder text = (SegmentBuilder) line;
                int x = textX;
                if (allign == 3) {
                    x = textX + w2 - text.getWidth();
                }
                text.draw(g, x, textY, baselineOffset);
            } else {
                String str = (String) line;
                if (allign == 3) {
                    g.a(str, textX + w2 - font.a(str), textY, baselineOffset);
                } else if (allign == 4) {
                    int w = font.a(str);
                    g.a(str, textX + (w2 - w) / 2, textY, baselineOffset);
                } else {
                    g.a(str, textX, textY, baselineOffset);
                }
            }
            // The compound assignment casts the double sum back to int, so each step drops its
            // fraction: 1.2 × 18 = 21.6 advances 21. The returned y is below the last drawn line.
            textY += lineSpacing * (double) font.a();

        }
        return textY;
    }

    /**
     * Returns the widest String in result measured with bodyFont, or 0 for an empty vector. Every
     * element must be a String or the cast fails.
     */
    public static int maxTextWidth(Vector result, com.codename1.l.p bodyFont) {
        int max = 0;

        for (int i = 0; i < result.size(); i++) {
            String line = (String) result.elementAt(i);
            int tmpW = bodyFont.a(line);
            if (tmpW > max) {
                max = tmpW;
            }
        }
        return max;
    }

    /**
     * Ignores the event.
     */
    public static void onEventIgnored(com.codename1.l.d_2 ev) {
    }
}
