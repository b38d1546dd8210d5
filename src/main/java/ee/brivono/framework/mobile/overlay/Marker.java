/*
 * Text line that keeps its label and z-order itself, passing an empty string to its parent, and
 * draws through an optional MarkerView.
 */
package ee.brivono.framework.mobile.overlay;

import com.codename1.l.p;
import com.codename1.l.s;

import ee.brivono.framework.mobile.menu.TextLine;

public class Marker extends TextLine {

	private MarkerView renderer;
	private String label;
	private int zOrder;

	public Marker(p font, String text, int zOrder) {
		super(font, "", 0);

		this.label = text;
		this.zOrder = zOrder;
	}

	public String getLabel() {
		return label;
	}

	public void setRenderer(MarkerView renderer) {
		this.renderer = renderer;
	}

	public void draw(s g, int xOffset, int y) {
		// Until setRenderer is called, draw does nothing.
		if (renderer != null)
			renderer.draw(g, xOffset, y);
	}

	/**
	 * Returns the z-order instead of a measured width; MarkerView takes this value as its own
	 * width.
	 */
	@Override
	public int getTextWidth() {
		return zOrder;
	}
}
