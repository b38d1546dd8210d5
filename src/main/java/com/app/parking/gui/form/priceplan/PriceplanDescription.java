/*
 * Paints a price plan row: a bubble beside wrapped main, description and tiny texts, an optional
 * PriceplanStatus marker at the right edge, and an optional footnote under the main content. ad()
 * measures and wraps everything, reading settings looked up by key through e(...). It caches the
 * results by available width in lastWidth. a(s) paints only from those cached fields, so it
 * depends on ad() having run for the current width. measureDescHeight is also shared with
 * PriceLabel for aligning its parts.
 */
package com.app.parking.gui.form.priceplan;

import com.b.a.g.form.PriceplanStatus;
import com.codename1.l.ac;
import com.codename1.l.p;
import com.codename1.l.s;

import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Vector;

public class PriceplanDescription extends ac {

    private Drawable2 bubble;
    // the height is recalculated when the available width changes
    private int lastWidth;
    private int preferredHeight;
    private p tinyFont;
    private p tinyFont2;
    private double descScale;
    private String description;
    private String tinyText;
    private String footnote;
    private String tinyLabelText;
    private int tinyLabelWidth;
    private com.codename1.l.f.e priceStyle;
    private int priceHeight;
    private int descOffset;
    /**
     * Height of the main content without the footnote. Paint centers the bubble within it and
     * starts the footnote right below it.
     */
    private int contentHeight;
    private int textHeight;
    private Vector mainLines;

    private PriceplanStatus textBelow;
    private int textBelowGap;
    private Vector descriptionLines;

    private Vector tinyDescLines;
    private Vector tinyTextLines;
    private Vector footnoteLines;
    private boolean bubbleRight;
    private boolean uiidLocked;
    private int maxLineWidth;

    public PriceplanDescription() {
    }

    // the UIID is only changed while it is not locked
    @Override
    public void a_(String uiid) {
        if (!uiidLocked) {
            super.a_(uiid);
        }
    }

    @Override
    public int ad() {
        // The available width is af().V() minus twice Q(). Any change to it triggers a full
        // remeasure.
        int iWidth = af().V() - Q() * 2;
        if (lastWidth != iWidth) {
            lastWidth = iWidth;

            // The baseline height is the bubble's getWidth(). If iWidth is 0 or less, no text is
            // measured and only the margins below are added to it.
            preferredHeight = bubble.getWidth();
            com.codename1.l.f.e style = aL();
            if (iWidth > 0) {
                p styleFont = style.l();
                String bwt = (String) e("textBelowDesc");
                if (bwt != null) {
                    // The marker is rebuilt on each width change from the textBelowDesc value and
                    // sized with a quarter of the style font's a().
                    textBelow = new PriceplanStatus(bwt, measureDescHeight(styleFont));
                } else {
                    textBelow = null;
                }
                textHeight = 0;
                Double tfact = (Double) e("descScaleFactor");
                // A missing descScaleFactor means 1, which also makes descOffset 0.
                descScale = tfact != null ? tfact.doubleValue() : 1;
                int defaultTextWidth = iWidth - style.i(1) - style.i(3); // left and right cell margins
                textBelowGap = style.i(3) / 2;
                // bwBorderGap reserves room for the marker plus half of the right margin, so
                // wrapped text can be kept clear of it.
                int bwBorderGap = textBelowGap + (textBelow != null ? textBelow.getWidth() : 0);
                int textAreaWidth = defaultTextWidth - (int) (0.5 * style.i(1));
                // Worked example: iWidth 400 with i(1)=20 and i(3)=20 gives defaultTextWidth 360,
                // textAreaWidth 350 and a gap of 10. With a bubble getHeight() of 100,
                // descriptionTextWidth is 240.
                int descriptionTextWidth = textAreaWidth - bubble.getHeight() - textBelowGap;
                String buttonText = bw();

                // priceHeight is 80% of the price font's a() and is counted twice. Paint uses it
                // once as padding before the main text and once after the description.
                priceHeight = (int) (priceStyle.l().a() * 0.8);
                textHeight += priceHeight * 2;

                descOffset = 0;
                maxLineWidth = 0;

                // Main lines are narrowed by bwBorderGap because they share vertical space with
                // the marker. maxLineWidth starts from their widest line.
                if (bw() != null) {
                    p font = priceStyle.l();
                    mainLines = UiUtils.wrapText(buttonText, font, descriptionTextWidth - bwBorderGap);
                    textHeight += UiUtils.measureTextHeight(mainLines, font, descScale);

                    descOffset = (int) ((1.0 - descScale) * font.a());
                    maxLineWidth = UiUtils.maxTextWidth(mainLines, font);
                } else {
                    mainLines = null;
                }

                tinyFont = (p) e("descTinierTextFont");

                if (description != null && tinyFont != null) {
                    boolean enough;
                    int nextTextWidth;
                    // When the text so far is shorter than the marker, the description still runs
                    // beside it. It is therefore narrowed by bwBorderGap, and its widest line
                    // counts toward maxLineWidth. Otherwise it wraps in the full description
                    // width.
                    if (textBelow != null) {
                        int neededHeight = textBelow.getHeight();
                        if (textHeight < neededHeight) {
                            // we should update the text wrapping with the extra text width
                            nextTextWidth = descriptionTextWidth - bwBorderGap;
                            enough = true;
                        } else {
                            enough = false;
                            nextTextWidth = descriptionTextWidth;
                        }
                    } else {
                        enough = false;
                        nextTextWidth = descriptionTextWidth;
                    }

                    p font = priceStyle.l();
                    // The description uses the price style's font and the same scale as the main
                    // lines.
                    descriptionLines = UiUtils.wrapText(description, font, nextTextWidth);
                    textHeight += UiUtils.measureTextHeight(descriptionLines, font, descScale);

                    if (enough) {
                        int mWidth = UiUtils.maxTextWidth(descriptionLines, font);
                        if (mWidth > maxLineWidth) {
                            maxLineWidth = mWidth;
                        }
                    }
                } else {
                    descriptionLines = null;
                }

                if (textBelow != null) {
                    int neededHeight = textBelow.getHeight();
                    // Raises the text height to at least the marker's height, so the marker always
                    // fits within the row.
                    if (textHeight < neededHeight) {
                        textHeight = neededHeight;
                    }
                }

                String tinyDesc = (String) e("descTinierText");
                boolean added2 = false;
                // If descTinierText ends with tinyText, that suffix is cut off and wrapped
                // separately with tinyFont2. For example, "Valid 30 days *" with tinyText "*"
                // leaves "Valid 30 days ".
                if (tinyText != null && tinyDesc != null && tinyDesc.endsWith(tinyText)) {
                    tinyDesc = tinyDesc.substring(0, tinyDesc.length() - tinyText.length());
                    added2 = true;
                }

                // Tiny description lines need both the text and tinyFont. Without either, the
                // field is cleared so paint skips it.
                if (tinyDesc != null && tinyFont != null) {
                    tinyDescLines = UiUtils.wrapText(tinyDesc, tinyFont, descriptionTextWidth);
                    textHeight += UiUtils.measureTextHeight(tinyDescLines, tinyFont, descScale);
                } else {
                    tinyDescLines = null;
                }

                if (added2) {
                    tinyTextLines = UiUtils.wrapText(tinyText, tinyFont2, descriptionTextWidth);
                    textHeight += UiUtils.measureTextHeight(tinyTextLines, tinyFont2, descScale);
                } else {
                    tinyTextLines = null;
                }

                if (textHeight > preferredHeight) {
                    preferredHeight = textHeight;
                }

                // contentHeight is taken before the footnote is added. This lets paint center the
                // bubble on the main content only and place the footnote after it.
                contentHeight = style.i(0) + preferredHeight + style.i(2);

                if (footnote != null && tinyFont != null) {
                    // The footnote wraps in textAreaWidth minus twice the label width. It adds its
                    // own height plus one more bottom margin i(2).
                    tinyLabelWidth = tinyFont.a(tinyLabelText);
                    footnoteLines = UiUtils.wrapText(footnote, tinyFont, textAreaWidth - tinyLabelWidth * 2);
                    preferredHeight += UiUtils.measureTextHeight(footnoteLines, tinyFont, descScale) + style.i(2);
                } else {
                    footnoteLines = null;
                }

            }
            preferredHeight += style.i(0) + style.i(2); // top and bottom margins
        }
        return preferredHeight;
    }

    @Override
    protected com.codename1.l.f.a_2 D() {
        if (!G()) {
            return aL().F();
        } else {
            return aO().F();
        }
    }

    private int drawLines(s g, Vector lines, p font, int xt, int cury) {
        return UiUtils.drawLinesFromVector(lines, 0, g, font, xt, cury, 0, 1, descScale);
    }

    @Override
    public void a(s g) {
        com.codename1.l.f.e st = aL();
        int bItemLeft = Q();
        int bItemTop = R();

        // With bubbleRight, the bubble sits against the right edge inside margin i(3) and the text
        // starts at the left. Otherwise the bubble follows the left margin and the text follows
        // the bubble.
        int bubblex = bubbleRight ? bItemLeft + (V() - st.i(3) - bubble.getHeight()) : bItemLeft + aL().i(1);
        int curypos = bItemTop + (contentHeight - bubble.getWidth()) / 2;

        bubble.paint(g, bubblex, curypos);

        // draw the text next to the bubble, with different sizes
        int xt = bubbleRight ? bItemLeft : bubblex + bubble.getHeight();
        xt += st.i(1);

        // Text starts one priceHeight below the top, matching the padding counted in ad().
        curypos = bItemTop + priceHeight;
        String buttonText = bw();

        int bwpos = 0;
        if (textBelow != null) {
            // The marker is right-aligned with textBelowGap clearance and raised by half a
            // priceHeight. bwpos records where it ends.
            int posx = bItemLeft + V() - textBelow.getWidth() - textBelowGap;
            int posy = curypos - (priceHeight / 2);
            textBelow.paint(g, posx, posy);
            bwpos = posy + textBelow.getHeight();
        }

        if (buttonText != null) {
            g.a(priceStyle.k());
            curypos = drawLines(g, mainLines, priceStyle.l(), xt, curypos);
        }

        if (descriptionLines != null) {
            g.a(priceStyle.k());
            curypos = drawLines(g, descriptionLines, priceStyle.l(), xt, curypos);
        }

        // After the description comes one more priceHeight of spacing. The tiny texts never start
        // above the bottom of the marker.
        curypos += priceHeight;
        if (curypos < bwpos) {
            curypos = bwpos;
        }

        if (tinyDescLines != null && tinyFont != null) {
            g.a(st.k());
            curypos = drawLines(g, tinyDescLines, tinyFont, xt, curypos);
        }

        if (tinyTextLines != null) {
            g.a(st.k());
            curypos = drawLines(g, tinyTextLines, tinyFont2, xt, curypos);
        }

        if (footnoteLines != null && tinyFont != null) {
            g.a(st.k());
            // The footnote label sits at the left margin, directly below contentHeight, with the
            // wrapped footnote drawn beside it.
            int labspos = bItemLeft + st.i(1);
            int labafterpos = bItemTop + contentHeight;
            g.a(tinyLabelText, labspos, labafterpos);
            drawLines(g, footnoteLines, tinyFont, labspos + tinyLabelWidth, labafterpos);
        }

        // When be() is false and there is no marker, the whole row is filled again using 0xffffff
        // and d(127). The value read from g.n() is restored afterwards, so later painting is
        // unaffected.
        if (!be() && textBelow == null) {
            int color = g.n();
            g.a(0xffffff);
            g.d(127);
            g.d(bItemLeft, bItemTop, V(), W());
            g.d(color);
        }

    }


    /**
     * A quarter of the font's a() value, truncated; for example, 50 gives 12.
     */
    public static int measureDescHeight(p fontDesc) {
        return (int) (0.25 * fontDesc.a());
    }
}
