/*
 * Wraps text parsed by HtmlBoldParser into rows using the style's font and the uiid + "Bold" font,
 * then paints them at its position. ad() does the wrapping for the current V() and caches the rows
 * and height until V() changes. Paint draws only rows already built, so nothing appears until ad()
 * has run with a positive V().
 */
package com.parking.app.ui;

import com.codename1.l.j;
import com.codename1.l.p;
import com.codename1.l.s;

import ee.brivono.framework.mobile.menu.HtmlBoldParser;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Vector;

public class WrappedLabel extends j {
	
	private String text;
	private com.codename1.l.f.e boldFont;
	private int alignment;
	private Vector lines;
	private int cachedWidth;
	private int cachedHeight;
	
	public WrappedLabel(String text, String uiid) {
		this(text, uiid, 4);
	}
	
	public WrappedLabel(String text, String uiid, int alignment) {
		this.text = text;
		this.alignment = alignment;
		a_(uiid);
		boldFont = com.codename1.l.f.g.a().a(uiid + "Bold");
	}
	
	@Override
	public void a(s g) {
		if (lines!=null) {
			int x = this.Q();
			int y = this.R();
			UiUtils.drawRowsInRange(g, lines, x, y, 0, alignment, cachedWidth);
		}
	}
	
	@Override
	public int ad() {
        int w = this.V();
        // While V() is not positive it reports 10 and leaves the cache untouched, so the first
        // call with a real width builds the rows.
        if (w <= 0) return 10;
        
        if (cachedWidth!=w) {
            lines = new Vector();
            com.codename1.l.f.e s = aL();
    		int textColor = s.k();
    		Vector segments  = HtmlBoldParser.parse(this.text);
    		lines = new Vector();
    		
    		p boldMetrics = this.boldFont.l();
    		p metrics = s.l();
    		
    		UiUtils.drawRichTextList(lines, segments, boldMetrics, metrics, boldMetrics.a(), metrics.a(), textColor, boldMetrics.a(" "), metrics.a(" "), w);
    		
            int height = UiUtils.totalRowHeight(lines);
            
            // Only the width is a cache key; a later change to the text or style would not rebuild
            // the rows.
            this.cachedWidth = w;
            this.cachedHeight = height;
        }
        return cachedHeight;
    }
	
	
}
