package com.parking.app.ui;

import com.codename1.l.d_2;
import com.codename1.l.s;

/**
 * The text is painted in two lines, split at the first \n.
 * 
 */
public class HyperlinkLabel extends d_2 {
	
	private String action;
	
	public void setAction(String action) {
		this.action = action;
	}
	
	@Override
	public void a(s g) {
		
		com.codename1.l.f.e s = aL();
		
		
		g.a(s.l());
		g.a(s.k());
		
		String text = bw();
		String lowerLine="";
		int middleLineBreakIndex = text.indexOf("\n");
		// A newline at index 0 is not a split, so the whole text goes on the first line and the
		// lower line stays empty.
		if (middleLineBreakIndex>0) {
			lowerLine = text.substring(middleLineBreakIndex+1);
			text = text.substring(0, middleLineBreakIndex);
		}
		g.a(text, Q(), R(), s.n());
		
		g.a(lowerLine, Q(), R() + (int)(s.l().a() * 1.2), s.n());
	}
	
	@Override
	public int ad() {
		String uiid = ae();
		if ("FASTNEDHyperlink".equals(uiid) || "FASTNEDHyperlinkOnGray".equals(uiid) 
				|| "FASTNEDMultilineHyperlink".equals(uiid)) {
			String text = bw();
			int middleLineBreakIndex = text.indexOf("\n");
			return (middleLineBreakIndex>0? 3 : 2) * aL().l().a()  ;
		}
		return super.ad();
	}
	
}
