/*
 * View that paints a Marker's label at a given point and tracks whether it has been placed and
 * whether it is collapsed. The constructor fixes its size from the parent's a() value and the
 * marker's getTextWidth. place repositions and resizes the view only when its position or
 * collapsed state changes, and draw calls place before painting. The overridden b, k and m hooks
 * are empty.
 */
package ee.brivono.framework.mobile.overlay;

import com.codename1.l.c.a_2;
import com.codename1.l.d_2;
import com.codename1.l.k;
import com.codename1.l.p;
import com.codename1.l.s;

public class MarkerView extends d_2 {

	private p parent;
	private int anchorX, anchorY;
	private int halfSize;
	private int originX;

	private boolean placed = false;
	private boolean empty = false;

	public MarkerView(Marker marker, p parent, String lang) {
		this.parent = parent;

		b(marker.getLabel());
		a_(lang);

        int textPad = parent.a();
        // Example: if a() returns 20, halfSize is 5 and anchorY is 5*2 + 20 = 30.
        halfSize = textPad/4;
        anchorY = halfSize*2 + textPad;

		anchorX = marker.getTextWidth();

		k(anchorX);
		l(anchorY);
	}

	@Override
	public void b(s g) {
	}

	@Override
	protected void k(s g) {
	}

	@Override
	protected void m(s g) {
	}

	@Override
	public void a(s g) {
		// A view that was never placed, or was collapsed, does not reach its form.
		if (placed && !empty) {
			k form = af();
			if (form != null)
				form.aD();
		}
	}

	public void draw(s g, int x, int y) {
		place(x, y, false);

		g.a(aL().k());
		g.a(bw(),x,y,1);
	}

	@Override
	protected a_2 d() {
		// A collapsed view reports zero size.
		if (empty)
			return new a_2(0, 0);

		return new a_2(anchorX, anchorY);
	}

	public void setOriginX(int originX) {
		this.originX = originX;
	}

	// Moves the view to the given point; an empty view collapses to zero size.
	public void place(int x, int y, boolean empty) {
		int oldX = Q(), oldY = R();
		// Example: x 100, originX 10, y 50 and halfSize 5 give a position of 90, 45.
		int newX = x - originX;
		int newY = y - halfSize;

		// Skips the update when nothing changed, so repeated draws at one point do no extra
		// repositioning.
		if (!placed || oldX != newX || oldY != newY
				|| (MarkerView.this.empty != empty)) {
			g(newX);
			h(newY);
			if (empty) {
				k(0);
				l(0);
			} else {
				k(anchorX);
				l(anchorY);
			}

			placed = true;
			MarkerView.this.empty = empty;
		}
	}

	public void hide() {
		// Collapses the view at the origin; the next draw places it again at full size.
		place(0, 0, true);
	}
}
