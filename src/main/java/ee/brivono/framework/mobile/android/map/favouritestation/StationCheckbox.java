/*
 * A checkbox that paints only one of two bitmaps, centred in the view, and can force a fixed
 * measured size. Which bitmap is shown follows the checked state, inverted while the view is
 * selected or pressed.
 */
package ee.brivono.framework.mobile.android.map.favouritestation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class StationCheckbox extends CheckBox {

    private Bitmap uncheckedBitmap;
    private Bitmap checkedBitmap;

    private int fixedWidth;
    private int fixedHeight;

    private Paint paint = new Paint();

    public StationCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        boolean checked = isChecked();
        
        // Selected or pressed shows the opposite of the checked state
        if (isSelected() || isPressed() ? !checked : checked) {
            // super.draw is not called, so no label, button drawable or background is painted. If
            // the bitmap for the current state is null, nothing is drawn.
            if (checkedBitmap != null) {
                // Centring uses integer division. A 20 px bitmap in a 45 px view lands at x = 12.
                // A bitmap larger than the view gets a negative offset and is cut off on both
                // sides.
                canvas.drawBitmap(checkedBitmap, (getWidth() - checkedBitmap.getWidth()) / 2, (getHeight() - checkedBitmap.getHeight()) / 2, paint);
            }
        } else {
            if (uncheckedBitmap != null) {
                canvas.drawBitmap(uncheckedBitmap, (getWidth() - uncheckedBitmap.getWidth()) / 2, (getHeight() - uncheckedBitmap.getHeight()) / 2, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size is overridden only when both fixed sizes are positive. Width becomes exactly
        // fixedWidth and height is the larger of fixedHeight and the spec size, so fixedHeight 40
        // with a spec of 48 gives 48.
        if ((fixedWidth > 0) && (fixedHeight > 0)) {
            int widthSize = fixedWidth;
            int minHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            int heightSize = Math.max(minHeight, fixedHeight);
            setMeasuredDimension(widthSize, heightSize);
        }
    }

    @Override
    public Drawable getBackground() {
        return null;
    }

}
