package ee.brivono.framework.mobile.android.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * The basis of this kind of button is that it paints its own content
 * on its own canvas.
 */
abstract public class BaseButton extends Button {
    private int height;
    private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private int selectedIndex;
    private String label;
    
    /**
     * Drawing uses this height, not the view's measured height.
     */
    public BaseButton(Context context, int height, int selectedIndex, String label) {
        super(context);
        this.height = height;
        this.selectedIndex = selectedIndex;
        this.label = label;
        installDrawable();
        setHeight(height);
    }
    /**
     * Called with the button's own index; returns whether it is the selected one.
     */
    abstract boolean isSelectedIndex(int index);
    abstract void drawPainted(Canvas canvas, int width, int height, boolean selected, boolean touched, int index, String label);

    
    /**
     * This is intended to be sufficient when we are drawing on the canvas ourselves.
     */
    private void installDrawable() {
        final BaseButton button = this;
        setBackgroundDrawable(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                boolean touched = button.isPressed() || button.isSelected();
                // Touched comes from press or selection state. Selected comes from the subclass.
                boolean selected = isSelectedIndex(selectedIndex);
                int width = getWidth();
                int height = BaseButton.this.height;
                // Nothing is painted before layout gives a width, or for a zero height.
                if (width > 0 && height > 0) {
                    drawPainted(canvas, width, height, selected, touched, selectedIndex, label);
                }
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
                // Stateful, so press changes reach onStateChange.
                return true;
            }
        });
    }
    @Override
    public void onDraw(Canvas canvas) {
        // drawing is done by the background drawable
    }
}
