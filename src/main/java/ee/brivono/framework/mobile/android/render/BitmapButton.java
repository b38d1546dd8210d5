package ee.brivono.framework.mobile.android.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.Button;

/**
 * A button that simply renders a bitmap, and a pressed state.
 */
public class BitmapButton extends Button {
    
    private boolean inverted = false; // an inverted button swaps its normal and pressed bitmaps
    private Paint tintPaint;
    private Paint bitmapPaint;
    
    public BitmapButton(Context context, Bitmap normal, Bitmap pressed) {
        this(context, normal, pressed, null);
    }
    
    /**
     * A null tintColor means no tint is drawn. A null pressed bitmap gets a grayed copy of normal.
     */
    public BitmapButton(Context context, Bitmap normal, Bitmap pressed, Integer tintColor) {
        super(context);
        
        if (tintColor != null) {
            tintPaint = new Paint();
            tintPaint.setAntiAlias(true);
            tintPaint.setColor(tintColor);
            tintPaint.setStyle(Paint.Style.FILL);
        }
        
        // The view takes the size of the normal bitmap. Both bitmaps are drawn unscaled at 0,0.
        setHeight(normal.getHeight());
        setWidth(normal.getWidth());
        
        if (pressed == null) {
            // if the pressed state is null, then we just reuse the 
            // normal one, but draw a gray square over it, with a small alpha value.
            pressed = normal.copy(normal.getConfig(), true);
            Canvas canvas = new Canvas(pressed);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(100);
            
            // bitmapPaint exists only on this path. Otherwise drawBitmap gets a null paint.
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            
            canvas.drawRect(new Rect(0, 0, pressed.getWidth(), pressed.getHeight()), paint);
        }
        
        setStateBitmaps(normal, pressed);
    }
    
    private void setStateBitmaps(final Bitmap normal, final Bitmap pressed) {
        final Button button = this;
        setBackgroundDrawable(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                // Selected and pressed both show the pressed bitmap. inverted flips the choice.
                boolean xor2 = button.isSelected() || button.isPressed();
                if (inverted)
                    xor2 ^= true;
                Bitmap bitmap = xor2 ? pressed : normal;
                // The tint is drawn before the bitmap, so it shows only through transparent parts
                // of the bitmap.
                if (xor2 && tintPaint != null) {
                    // getWidth and getHeight here are the button's, because Drawable has no such
                    // methods.
                    canvas.drawRect(0, 0, getWidth(), getHeight(), tintPaint);
                }
                canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            }
            @Override
            protected boolean onStateChange(int[] state) {
                button.invalidate();  // because we handle our drawing on state changes, not on invalidates
                return true;
            }
            @Override
            public void setAlpha(int alpha) {
                // do nothing
            }
            @Override
            public void setColorFilter(ColorFilter cf) {
                // do nothing
            }
            @Override
            public int getOpacity() {
                return 0;
            }
            @Override
            public boolean isStateful() {
                // Stateful, so press and selection changes reach onStateChange.
                return true;
            }
        });
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        // drawing is done by the background drawable
    }
}
