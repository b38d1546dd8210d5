/*
 * Mutable holder for a left/top position, a width and a visibility flag.
 */
package ee.brivono.framework.mobile.overlay;

public class Placement {
	public int left, top, width;
	public boolean visible;

	/**
	 * The parameter order is left, visible, width, top.
	 */
	public Placement(int left, boolean visible, int width, int top) {
		super();
		this.left = left;
		this.visible = visible;
		this.top = top;
		this.width = width;
	}
}
