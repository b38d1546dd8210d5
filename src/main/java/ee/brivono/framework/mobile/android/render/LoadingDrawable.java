package ee.brivono.framework.mobile.android.render;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import ee.brivono.framework.mobile.android.AndroidBarUtils;

/**
 * A loading drawable with an animated size.
 */
public class LoadingDrawable extends Drawable implements Animatable, Runnable {
    
    private int size;
    private View view;
    boolean running = false;
    private Paint primaryPaint;
    private Paint shadowPaint;
    
    /**
     * Creates a new loading drawable. While running, the drawable invalidates
     * itself through the handler of the given view, so any kind of view can
     * use this.
     * @param view the View
     * @param size the size in pixels
     */
    public LoadingDrawable(View view, int size) {
        this.view = view;
        this.size = size;
        primaryPaint = new Paint();
        primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        primaryPaint.setColor(AndroidBarUtils.toOpaqueColor(0xc1dea0));
        primaryPaint.setAntiAlias(true);
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setColor(AndroidBarUtils.toOpaqueColor(0x93c659));
        shadowPaint.setAntiAlias(true);
    }
    
    @Override
    public int getMinimumWidth() {
        return size;
    }
    @Override
    public int getMinimumHeight() {
        return size;
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        
        // draw the base circle
        canvas.drawOval(new RectF(0, 0, width, height), primaryPaint);
        
        long now = System.currentTimeMillis();
        // Wall-clock based, so the animation phase comes from the current time, not from how often
        // draw runs.
        int t = (int)(now % 1000); // t = 0 - 1000
        
        // The second oval follows the milliseconds of the current second.
        int ringSize = (int)(width * 1.0 * t / 1000);
        // For example, width 100 and t 750 give ringSize 75 and the rect 25..75, an oval centred
        // in the bounds at half their size.
        int ringSize2 = (int)(height * 1.0 * t / 1000);
        
        // Alpha is set after the opaque color, so the shadow oval is drawn at 100 of 255.
        shadowPaint.setAlpha(100);
        canvas.drawOval(new RectF(width - ringSize, height - ringSize2, ringSize, ringSize2), shadowPaint);
    }

    /**
     * Alpha and color filter are ignored; the colors are fixed in the constructor.
     */
    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter cf) {
    }

    public int getOpacity() {
        return 0xff;
    }
    
    /* 
     * Implementation of the Animatable parts. 
     */

    public void start() {
        running = true;
        // Invalidates at once and schedules the first repeat.
        this.run();
    }

    /**
     * Reposts itself while running. stop only clears the flag, so the next posted run ends the
     * loop.
     */
    public void run() {
        if (running) {
            invalidateSelf();
        
            // draw a new one in 100ms
            Handler handler = view.getHandler();
            if (handler != null) {
                // Redraws about ten times a second while the view is attached to a handler.
                handler.postDelayed(this, 100);
            }
            // without a handler, no further redraw is scheduled
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
