/*
 * Radio button that draws only a bitmap, centered horizontally at a fixed width, and marks the
 * checked state with a blue frame around the image. setImage stores the bitmap and asks for both
 * layout and redraw, because the measured height follows the image.
 */
package ee.brivono.framework.mobile.android.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.RadioButton;

/* package private */ class ImageChoiceButton extends RadioButton {

	private int fixedWidth;
	private Bitmap image;
	private Paint paint;
	private Rect bounds;
	
	public ImageChoiceButton(Context context, int fixedWidth) {
		super(context);
		this.fixedWidth = fixedWidth;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.rgb(0, 0x77, 0xFF));
		bounds = new Rect();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored: the width is always fixedWidth, and the height is the image
        // height, or 10 with no image.
        setMeasuredDimension(fixedWidth, image != null ? image.getHeight() : 10);
    }

	public void setImage(Bitmap image) {
		this.image = image;
		requestLayout();
		invalidate();
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
    	if (image != null) {
    		// The padding is negative when the image is wider than the view, which draws it
    		// shifted left.
    		final int imageXPadding = (getWidth() - image.getWidth()) / 2;
    		bounds.left = imageXPadding;
    		final int imageRight = bounds.left + image.getWidth();
    		bounds.right = imageRight;
    		bounds.top = 0;
    		final int imageBottom = image.getHeight();
    		bounds.bottom = imageBottom;
    		canvas.drawBitmap(image, bounds.left, 0, paint);
    		// To indicate that this item is checked, draw a blue border.
    		if (isChecked()) {
    			// Border thickness is width/40, at least 2: a 200 px view gives 5, and a 60 px
    			// view gives 1, which is raised to 2.
    			int s = getWidth() / 40;
    			if (s < 2) {
    				s = 2;
    			}
    			// Left edge.
    			bounds.right = bounds.left + s;
	    		canvas.drawRect(bounds, paint);
	    		// Top edge.
	    		bounds.bottom = bounds.top + s;
	    		bounds.right = imageRight;
	    		canvas.drawRect(bounds, paint);
	    		// Right edge.
	    		bounds.bottom = imageBottom;
	    		bounds.left = imageRight - s;
	    		canvas.drawRect(bounds, paint);
	    		// Bottom edge.
	    		bounds.top = imageBottom - s;
	    		bounds.left = imageXPadding;
	    		canvas.drawRect(bounds, paint);
	    	}
    	}
    }
}
