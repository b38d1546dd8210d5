/*
 * Lays out and paints one list item as a vertical stack: optional badge, top icon, wrapped top
 * text, bottom text with bold segments, centre icon and bottom icon. layout measures the stack for
 * a width and caches it until the width changes. paint calls layout first, then draws from the
 * line vectors, gaps and offsets that computeHeight left in the fields. When the height under the
 * normal styles is too large, both alternate styles are used instead.
 */
package com.b.a.g.form;

import com.codename1.l.c.d;
import com.codename1.l.f.e;
import com.codename1.l.k;
import com.codename1.l.n;
import com.codename1.l.p;
import com.codename1.l.r;
import com.codename1.l.s;
import com.codename1.l.t;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.HtmlBoldParser;
import ee.brivono.framework.mobile.menu.LineBuilder;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Vector;

public class ListItemLayout  {
    private int height;
    private Vector topLines;
    private Vector bottomLines;
    private int topGap;
    private int bottomGap;
    private int topLinesGap;
    private int topLinesWidth;
    private int bottomLinesWidth;
    private int topLinesLeft;
    private int bottomLinesLeft;
    private int textPadding;
    private t topIcon;
    private t bottomIcon;
    private e topStyle;
    private e bottomStyle;
    private String topText;
    private String bottomText;
    private t centerIcon;
    private e alternateTopStyle;
    private e alternateBottomStyle;
    private InitialsBadge iconSpacing;
    /**
     * -1 makes the first layout call measure.
     */
    private int cachedWidth;
    private k listRenderer;
    
    /**
     * Leaves every part null and textPadding 0, keeping only the renderer, which shifts the
     * drawing start in paint.
     */
    public ListItemLayout(t padding, k renderer) {
        this(0, null, padding, null, null, null, null, null, null, null, null);
        this.listRenderer = renderer;
    }
    
    public ListItemLayout(int textPadding, t topIcon, t bottomIcon, e topStyle,
            e bottomStyle, String topText, String bottomText, t centerIcon,
            e alternateTopStyle, e alternateBottomStyle, InitialsBadge iconSpacing) {
        this.textPadding = textPadding;
        this.topIcon = topIcon;
        this.bottomIcon = bottomIcon;
        this.topStyle = topStyle;
        this.bottomStyle = bottomStyle;
        this.topText = topText;
        this.bottomText = bottomText;
        this.centerIcon = centerIcon;
        this.alternateTopStyle = alternateTopStyle;
        this.alternateBottomStyle = alternateBottomStyle;
        this.iconSpacing=iconSpacing;
        this.cachedWidth = -1;
    }

    /**
     * Every part advances curY, so the drawing order must match the order computeHeight adds
     * heights in.
     */
    void paint(s graphics, d cell, k container, r form, MobileApp app) {
    	int w=cell.c().a();
        this.layout(w, container, form, app);
        int top=cell.f();
        if (this.listRenderer!=null){
            // With a renderer set, drawing starts listRenderer.W()-2 lower.
            top+=listRenderer.W()-2;
        }
        // The fill is skipped only when the bottom icon alone makes up the whole height; otherwise
        // it covers the height minus the bottom icon, plus one.
        if (bottomIcon==null||this.height!=this.bottomIcon.k()) {
            graphics.a(8900080);
            graphics.d(cell.e(), top, w, this.height-(bottomIcon!=null?bottomIcon.k():0)+1);
        } // if
        // The bottom icon is centred horizontally and aligned to the item's bottom edge.
        if (this.bottomIcon!=null)
            graphics.a(this.bottomIcon, cell.e()+(cell.c().a()-this.bottomIcon.j())/2, 
                this.height+top-this.bottomIcon.k());
        int curY=top+this.textPadding;
        if (iconSpacing!=null)
        	curY+=iconSpacing.paint(graphics, w, curY);
        if (this.topIcon!=null) {
            graphics.a(this.topIcon, cell.e()+(cell.c().a()-this.topIcon.j())/2, curY); 
            curY+=this.topIcon.k(); 
        } // if
        int left=cell.e();
        curY+=this.topGap;
        if (this.topLines!=null)
            curY=UiUtils.drawRowsInRange(graphics, this.topLines, left+this.topLinesLeft, curY, 0, 4, w-this.topLinesWidth);
        if (this.bottomLines!=null) {
            curY+=this.topLinesGap;
            curY=UiUtils.drawRowsInRange(graphics, this.bottomLines, left+this.bottomLinesLeft, curY, 0, 4, w-this.bottomLinesWidth);
        } // if
        curY+=this.bottomGap;
        if (this.centerIcon!=null)
            graphics.a(this.centerIcon, left+(cell.c().a()-this.centerIcon.j())/2, curY);
    } // paint
    
    /**
     * Both styles of the alternate pair must be set for the fallback; the new height goes to
     * container.j, followed by form.J().
     */
    public void layout(int width, k container, r form, MobileApp app) {
        if (this.cachedWidth!=width) {
            int h=this.computeHeight(width, this.topStyle, this.bottomStyle);
            // fall back to the alternate styles when the item would take more than about half the display height
            if (this.alternateTopStyle!=null&&this.alternateBottomStyle!=null&&h>n.d().B()/2.06) {
                h=this.computeHeight(width, this.alternateTopStyle, this.alternateBottomStyle);
            } // if
            this.height=h;
            container.j(this.height);
            this.cachedWidth=width;
            form.J();
        } // if
    }

    /**
     * Besides returning the height, sets the line vectors, gaps, widths and left offsets that
     * paint reads, so paint needs a fresh run for the current width. Worked example: textPadding
     * 4, a top icon with k() 20 and a top gap of 6 start the top text at 30.
     */
    private int computeHeight(int width, e topTextStyle, e bottomTextStyle) {
        int y=this.textPadding+(this.topIcon!=null?this.topIcon.k():0);
        if (this.iconSpacing!=null)
        	y+=iconSpacing.getHeight();
        this.topGap=topTextStyle!=null?topTextStyle.j(0):0;
        y+=this.topGap;
        if (this.topText!=null) {
            p font=topTextStyle.l();
            this.topLines=new Vector();
            // Style j(1) is the left offset, and j(1)+j(3) is taken from the wrap width, e.g. 300
            // with 10 and 10 wraps at 280.
            this.topLinesWidth=topTextStyle.j(1)+topTextStyle.j(3);
            this.topLinesLeft=topTextStyle.j(1);
            UiUtils.appendWrappedText(this.topText, font, font.a(), topTextStyle.k(), this.topLines, 
                              new LineBuilder(font, font.a(), topTextStyle.k()), font.a(" "), width-this.topLinesWidth, true, -1, -1);
            y+=UiUtils.totalRowHeight(this.topLines);
        } else
            this.topLines=null;
        if (this.bottomText!=null&&this.bottomText.length()>0) {
            // Bold markup is parsed into segments first; fA comes from the top style and fB from
            // the bottom style.
            Vector segs=HtmlBoldParser.parse(this.bottomText);
            this.bottomLines=new Vector();
            p fA=topTextStyle.l();
            p fB= bottomTextStyle.l();
            this.bottomLinesWidth=bottomTextStyle.j(1)+bottomTextStyle.j(3);
            this.bottomLinesLeft=bottomTextStyle.j(1);
            UiUtils.drawRichTextList(this.bottomLines, segs, 
                             fA, fB, fA.a(), fB.a(),
                             topTextStyle.k(), fA.a(" "), fB.a(" "), width-this.bottomLinesWidth);
           this.topLinesGap=bottomTextStyle!=null?bottomTextStyle.j(0):0;
            y+=this.topLinesGap+UiUtils.totalRowHeight(this.bottomLines);
            this.bottomGap=bottomTextStyle!=null?bottomTextStyle.j(2):0;
        } else {
            this.bottomLines=null;
            this.bottomGap=topTextStyle!=null?topTextStyle.j(2):0;
        } // if
        y+=this.bottomGap;
        if (this.centerIcon!=null)
            y+=this.centerIcon.k()+topTextStyle.j(2);
        if (this.bottomIcon!=null)
            y+=this.bottomIcon.k();
        return y;
    } // computeHeight
    
}
