/*
 * FrameLayout made visible at construction; its onDraw only delegates to the superclass, so it
 * adds no drawing.
 */
package ee.brivono.framework.mobile.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

public class FrameView extends FrameLayout {

	public FrameView(Context context) {
		super(context);

		this.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
