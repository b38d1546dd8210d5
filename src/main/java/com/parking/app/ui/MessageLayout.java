/*
 * Lays out and paints a message panel from top to bottom: a top icon, an optional header icon,
 * body text, an optional small-text section, a block of buttons, and text below them. paint first
 * measures all of this with layoutText. If it doesn't fit, it measures again in compact mode with
 * the fonts given to the constructor, then centres the block vertically and draws it in the same
 * order the height was summed. layoutText splits and wraps the text into line vectors held in
 * fields, and paint draws from those fields.
 */
package com.parking.app.ui;

import com.codename1.l.c.d;
import com.codename1.l.d_2;
import com.codename1.l.f.e;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;
import com.parking.app.ParkingController;
import com.parking.app.PickerDialogs;

import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.net.Bounds;

import java.util.Vector;

/**
 * Draws message text and button list.
 * 
 * The text layout is cached and only recalculated when the text, width, mode or icon height changes.
 * 
 *
 */
public class MessageLayout {
	
	private e normalFont;
	private e boldFont;
	private t headerIcon;
	private int headerGap;
	/**
	 * These are the cache keys for the wrapped lines: text, width, compact flag and top icon k().
	 * A change in any of them rebuilds every line vector.
	 */
	private String cachedText = null;
	private int cachedTextWidth;
	private int cachedHeaderHeight;
	private boolean cachedCompact;
	/**
	 * These hold the wrapped rows for text before <startSmall>, after it, and after %buttons; each
	 * is null when its section is absent.
	 */
	private Vector bodyLines;
	private Vector startSmallLines;
	
	private Vector buttonLines;
	private int backgroundColor;
	private int defaultAlpha;

	public MessageLayout(ParkingController controller, e normalFont, e boldFont, t icon) {
		this.normalFont = normalFont;
		this.boldFont = boldFont;
		this.headerIcon = icon;
		// headerGap is taken from the header icon's own k(), or 0 without an icon.
		headerGap = headerIcon != null ? this.headerIcon.k() : 0;
		Bounds rgb = PickerDialogs.getPickerStyle(controller);
		// Packs getLeft, getTop and getRight into one int with a byte each: 12, 34 and 56 give
		// 12*65536 + 34*256 + 56 = 795192.
		backgroundColor = rgb.getLeft() * 65536 + rgb.getTop() * 256 + rgb.getRight();
		defaultAlpha = rgb.getBottom();
	}
	
	public static t pickIcon(t defIcon, d_2[] buttons, t managePermitsIcon, t buttonPermitListIcon) {
		// managePermitsIcon is used only when defIcon, a non-empty buttons array and
		// managePermitsIcon are all present; otherwise buttonPermitListIcon is used.
		return defIcon==null || buttons==null || buttons.length<=0 || managePermitsIcon==null? buttonPermitListIcon : managePermitsIcon;
	}
	
	// layout icon and text sections vertically 

	/**
	 * Fills the background and draws the icons, text and buttons vertically centred in the area.
	 * 
	 * @param c
	 * @param paintArea
	 * @param textStyle
	 * @param buttonStyle
	 * @param text
	 * @param defIcon
	 * @param buttons
	 * @param showHeaderIcon whether the header icon is drawn below the main icon
	 */
	public void paint(s c, d paintArea, e textStyle, e buttonStyle, String text, t defIcon, d_2[] buttons, boolean showHeaderIcon, t managePermitsIcon, t buttonPermitListIcon) {
		
		t headIcon = pickIcon(defIcon, buttons, managePermitsIcon, buttonPermitListIcon);
		
		// With buttons the fill uses 255; without them it uses getBottom from the picker style.
		if (buttons!=null && buttons.length>0) {
			c.a(backgroundColor);
			c.d(255); // alpha 
		} else {
			c.a(backgroundColor);
			c.d(defaultAlpha); // alpha
		}
    	c.d(paintArea.e(), paintArea.f(), paintArea.c().a(), paintArea.c().b());
    	// Resets the value to 255 before the content is drawn, so the lowered value applies only
    	// to the background fill.
    	c.d(255);
    	
    	// textVSpacing stays 0, so the fit test compares directly with the area height.
    	int textVSpacing = 0;
    	int width = paintArea.c().a();
    	// reserve all height first:
    	int reservedHeight = layoutText(textStyle, buttonStyle, text, defIcon, buttons, width, false, this.normalFont, this.boldFont, showHeaderIcon, headIcon);
    	e spacingStyle = textStyle;
    	e itemSpacingStyle = buttonStyle;
    	// The compact layout can still be taller than the area. In that case the spare height is
    	// negative and drawing starts above the area's top.
    	if (reservedHeight > paintArea.c().b() - textVSpacing) {// switch to compact view
    		reservedHeight = layoutText(this.normalFont, this.boldFont, text, defIcon, buttons, width, true, this.normalFont, this.boldFont, showHeaderIcon, headIcon);
    		spacingStyle = this.normalFont;
    		itemSpacingStyle = this.boldFont;
    	}
    	
    	// Splits the spare height equally above and below: an area 600 high with 400 reserved
    	// starts the content 100 below its top.
    	int totalPaddingInnerHeight = (paintArea.c().b() - reservedHeight);
		int containerTop = paintArea.f() + totalPaddingInnerHeight / 2;
		
		// headIcon is drawn without a null check, so pickIcon must return an image.
		c.a(headIcon, (width - headIcon.j())/2 + paintArea.e(), containerTop);
        
		containerTop += headIcon.k();
        // These steps mirror layoutText's height sum; changing one without the other breaks the
        // vertical centring.
        if (this.headerIcon!=null && showHeaderIcon) {
        	containerTop += this.headerGap;
        	c.a(this.headerIcon, (width - this.headerIcon.j())/2 + paintArea.e(), containerTop);
            containerTop += this.headerIcon.k();
        }
		
        UiUtils.applyStyle(c, textStyle);
        if (bodyLines!=null) {
        	containerTop += spacingStyle.j(0);
        	containerTop = UiUtils.drawRowsInRange(c, bodyLines, paintArea.e(), containerTop, 0, 4, width);
        	containerTop += spacingStyle.j(2);
        }
        // Draw start small-icon mode text
        if(startSmallLines!=null) {
        	containerTop = UiUtils.drawRowsInRange(c, startSmallLines, paintArea.e(), containerTop, 0, 4, width);
        }
        
        if (buttons!=null && buttons.length>0) {
        	// The spacing comes from the first button's aL().j(2), matching the measurement in
        	// layoutText.
        	containerTop += buttons[0].aL().j(2);
        	containerTop = this.paintItems(buttons, c, paintArea, containerTop, defIcon, itemSpacingStyle);
        	containerTop += spacingStyle.j(2);
        }
        
        // Text after %buttons is drawn only when bodyLines exists too, as in the measurement.
        if (bodyLines!=null && buttonLines!=null) {
        	containerTop = UiUtils.drawRowsInRange(c, buttonLines, paintArea.e(), containerTop, 0, 4, width);
        }
	}
	
	/**
	 * Returns the height in the order paint draws it. The parameter named managePermitsIcon
	 * receives paint's picked top icon, and headIcon receives paint's defIcon, which is the icon
	 * inside the buttons block.
	 */
	private int layoutText(e bodyFont, e buttonFont, String text, t headIcon, d_2[] buttons, int width, boolean compact, e smallFont, e smallBoldFont, boolean showHeaderIcon, t managePermitsIcon) {
		int reservedHeight = 0;
		if (text!=null) {
			
			p bodyMetrics = bodyFont.l();
			
	        // managePermitsIcon.k() is read here and below, so that icon must be non-null.
	        if (!text.equals(cachedText) || (this.cachedTextWidth != width) || this.bodyLines == null || this.cachedCompact!=compact || this.cachedHeaderHeight != managePermitsIcon.k()) {
	        	
	        	this.cachedText = text;
	        	this.cachedTextWidth = width;
	        	this.cachedCompact = compact;
	        	this.cachedHeaderHeight = managePermitsIcon.k();
	        	String normalText;
	        	// Text that already contains <b> is used as is; otherwise the part before the
	        	// first blank line is made bold. Example: "Title\n\nBody" becomes
	        	// "<b>Title</b>\n\nBody", and "Title" alone becomes "<b>Title</b>".
	        	if (this.cachedText.indexOf("<b>")>=0) {
	        		normalText = this.cachedText;
	        	} else {
	        		int brPos = this.cachedText.indexOf("\n\n");
	        		int brLen = "\n\n".length();
	        		String remaining = null;
	        		String boldText = null;
	        		// A blank line at index 0, or one with nothing after it, is not a split, so
	        		// the whole text is bolded.
	        		if (brPos>0 && brPos + brLen < this.cachedText.length()) {
	        			boldText = this.cachedText.substring(0, brPos);
	        			remaining = this.cachedText.substring(brPos + brLen);
	        		} else {
	        			boldText = this.cachedText;
	        		}
	        		normalText = "<b>" + boldText + "</b>" + (remaining!=null? "\n\n" + remaining : "");
	        	}
				p buttonMetrics = buttonFont.l();
	        	
	        	// parse buttons separator:
	    		String beforeButtons;
	    		String afterButtons = null;
	    		
	    		String buttonsSeparator = "%buttons";
	    		int sep = normalText.indexOf(buttonsSeparator);
	    		// A %buttons marker with nothing after it stays in the body text instead of being
	    		// split off.
	    		if (sep < 0 || sep + buttonsSeparator.length() >= normalText.length()) {
	    			beforeButtons = normalText;
	    			afterButtons = null;
	    		} else {
	    			
	    			afterButtons = normalText.substring(sep + buttonsSeparator.length());
	    			beforeButtons = normalText.substring(0, sep);
	    		}
				
				// parse <startSmall> separator
				
	    		String beforeBoldText;
	    		String afterBoldText = null;
	    		
	    		String boldTextSeparator = "<startSmall>";
	    		int sep2 = beforeButtons.indexOf(boldTextSeparator);
	    		// A <startSmall> marker at index 0 is not split. The marker is searched for only
	    		// in the part before %buttons.
	    		if (sep2 <= 0) {
	    			beforeBoldText = beforeButtons;
	    			afterBoldText = null;
	    		} else {
	    			afterBoldText = beforeButtons.substring(sep2 + boldTextSeparator.length());
	    			beforeBoldText = beforeButtons.substring(0, sep2);
	    		
	    		}
						
	    		bodyLines = new Vector();
	        	UiUtils.drawTextWithSeparator(bodyLines, beforeBoldText, bodyMetrics, buttonMetrics, bodyFont, width);
	        	
	    		if(afterBoldText != null) {
	    			startSmallLines = new Vector();
	        		// The small section always uses the small fonts passed in, whichever mode is
	        		// active.
	        		UiUtils.drawTextWithSeparator(startSmallLines, afterBoldText, smallFont.l(), smallBoldFont.l(), smallFont, width);
	    		} else {
	    			startSmallLines=null;
	    		}
	    		// text under buttons:
	    		if(afterButtons != null) {
	    			buttonLines = new Vector();
	        		UiUtils.drawTextWithSeparator(buttonLines, afterButtons, bodyMetrics, buttonMetrics, bodyFont, width);
	    		} else {
	    			buttonLines = null;
	    		}
	        }
		} else {
			// buttonLines is not cleared here, but it is drawn and measured only alongside
			// bodyLines. A null bodyLines also forces a rebuild the next time text arrives.
			bodyLines=null;
			startSmallLines=null;
		}
		
        reservedHeight += managePermitsIcon.k();
        if (this.headerIcon!=null && showHeaderIcon) {
            reservedHeight += this.headerGap;
            reservedHeight += this.headerIcon.k();
        }
        if (bodyLines!=null) {
        	reservedHeight += bodyFont.j(0);
        	reservedHeight += UiUtils.totalRowHeight(bodyLines)+bodyFont.j(2);
        }
        if(startSmallLines != null) {
        	reservedHeight += UiUtils.totalRowHeight(startSmallLines);
        }
        if (buttons!=null && buttons.length>0) {
        	reservedHeight += buttons[0].aL().j(2);
        	// measureItems adds the in-block icon and, for each non-null button, W() plus
        	// aL().j(2).
        	reservedHeight += this.measureItems(buttons, headIcon, buttonFont);
        	reservedHeight += bodyFont.j(2);
        }
        if (bodyLines!=null && buttonLines!=null) {
        	reservedHeight += UiUtils.totalRowHeight(buttonLines);
        }
        return reservedHeight;
	}
	
	/**
	 * Must add exactly what paintItems and paintItem advance y by, so the measured and drawn
	 * heights agree.
	 */
	private int measureItems(d_2[] buttons, t headerIcon, e buttonStyle) {
    	int reservedHeight = 0;
		if (headerIcon != null) {
			reservedHeight += headerIcon.k();
            reservedHeight += buttonStyle.j(2);
        }

        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
            	d_2 button = buttons[i];
                if (button == null) {
                    continue;
                }
                reservedHeight += button.W();
                reservedHeight += button.aL().j(2);
                
            }
        }
        return reservedHeight;
    }
    
    /**
     * Draws the icon and the buttons from y downwards.
     * @return the y coordinate below the last painted item
     */
    private int paintItems(d_2[] buttons, s mGraphics, d paintArea, int y, t headerIcon, e buttonStyle) {
        // headerIcon here is paint's defIcon, centred above the buttons.
        if (headerIcon != null) {
            mGraphics.a(headerIcon, (paintArea.c().a() - headerIcon.j()) / 2 + paintArea.e(), y);
            y += headerIcon.k();
            y += buttonStyle.j(2);
        }

        for (int i = 0; i < buttons.length; i++) {
        	d_2 button = buttons[i];
            if (button == null) {
                continue;
            }
            y = paintItem(mGraphics, button, paintArea, y);
        }
        return y;
    }
    
    /**
     * Places the button centred at y, fills its rectangle with b.aL().c(), calls b.b and b.a, and
     * returns y advanced by W() plus aL().j(2).
     */
    private int paintItem(s mGraphics, d_2 b, d paintArea, int y) {
        
        // Example: an area 300 wide at x 10 and a button with V() 100 give x = (300 - 100) / 2 +
        // 10 = 110.
        b.g((paintArea.c().a() - b.V()) / 2 + paintArea.e());
        b.h(y);

        int nextY = y + b.W() + b.aL().j(2);
        
        // Paint button
        
        mGraphics.a(b.aL().c());
        mGraphics.d(b.Q(), b.R(), b.V(), b.W());
        b.b(mGraphics);
        b.a(mGraphics);
        return nextY;
    }
    
}
