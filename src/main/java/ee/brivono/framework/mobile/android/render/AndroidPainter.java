/*
 * Implements GraphicsBridge with Android drawing. The drawing methods cast their graphics object
 * to Canvas, images to Bitmap and fonts to FontStyle, so any other type throws ClassCastException.
 * Bitmap methods map a source rectangle onto a destination rectangle with Canvas.drawBitmap, and
 * size queries read the Bitmap, FontStyle, SkinLayout or SizeProvider passed in.
 */
package ee.brivono.framework.mobile.android.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import ee.brivono.framework.mobile.android.AndroidBarUtils;
import ee.brivono.framework.mobile.menu.GraphicsBridge;

/**
 * One shared instance, whose single TextPaint is reused by every draw. Each draw resets its
 * colour, and drawText also resets typeface and size.
 */
public class AndroidPainter extends GraphicsBridge {

    private TextPaint paint;
    private static AndroidPainter instance;

    private AndroidPainter() {
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public static AndroidPainter getInstance() {
        if (instance == null) {
            instance = new AndroidPainter();
        }
        return instance;
    }

    @Override
    public void translate(Object g, int dx, int dy) {
        toCanvas(g).translate(dx, dy);
    }

    @Override
    public void paintWith(Object g, Object topLeft, final Object image, int x, final int y, final int width, int height) {
        if (image != null) {
            Bitmap bmp = (Bitmap) image;
            // Draws a horizontal three-slice. The bitmap is cut into thirds of width tileWith, the
            // outer thirds are drawn at natural size at each end, and the middle third is
            // stretched over the gap. With a 30px bitmap and width 100 at x 0, the caps land on 0
            // to 10 and 90 to 100, and source 10 to 20 stretches over 10 to 90. The middle is
            // skipped when width is at most two caps, and the drawn height is always the bitmap's
            // own. A null image draws nothing.
            int tileWith = bmp.getWidth() / 3;
            Canvas canvas = toCanvas(g);
            if (width > tileWith * 2) {
                canvas.drawBitmap(bmp, new Rect(tileWith, 0, bmp.getWidth() - tileWith, bmp.getHeight()), new Rect(x + tileWith, y, x + width - tileWith, y + bmp.getHeight()), paint);
            }
            // left cap
            canvas.drawBitmap(bmp, new Rect(0, 0, tileWith, bmp.getHeight()), new Rect(x, y, x + tileWith, y + bmp.getHeight()), paint);
            // right cap
            canvas.drawBitmap(bmp, new Rect(bmp.getWidth() - tileWith, 0, bmp.getWidth(), bmp.getHeight()), new Rect(x + width - tileWith, y, x + width, y + bmp.getHeight()), paint);
        }
    }

    @Override
    public Object createLabel(String imagePath) {
        return null;
    }

    @Override
    public int getHeight(Object image) {
        return ((Bitmap) image).getHeight();
    }

    @Override
    public int getWidth(Object image) {
        return ((Bitmap) image).getWidth();
    }

    @Override
    public int getFontHeight(Object font) {
        return ((FontStyle) font).getLineHeight();
    }

    @Override
    public void drawImage(Object g2d, final Object image, int x, final int y) {
        Bitmap bmp = (Bitmap) image;
        toCanvas(g2d).drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(x, y, x + bmp.getWidth(), y + bmp.getHeight()), paint);
    }

    @Override
    public void drawImageScaled(Object g2d, final Object bitmap, int x, final int y, int width, int height) {
        Bitmap bmp = (Bitmap) bitmap;
        toCanvas(g2d).drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(x, y, x + width, y + height), paint);
    }

    @Override
    public void drawTransformed(Object g2d, final Object bitmap, int x, final int y, final int width, int val, int max) {
        Bitmap bmp = (Bitmap) bitmap;
        int imageWidth = bmp.getWidth();
        int imageHeight = bmp.getHeight();
        // Draws the bottom val/max share of the bitmap's rows, squeezed into val pixels of height.
        // With a 200px image, max 100 and val 25, cutHeight is 50, so rows 150 to 200 are drawn
        // into y to y+25.
        int cutHeight = (int) (val * 1.0 / max * imageHeight);
        int y2 = imageHeight - cutHeight;
        toCanvas(g2d).drawBitmap(bmp, new Rect(0, y2, imageWidth, y2 + cutHeight), new Rect(x, y, x + width, y + val), paint);
    }

    @Override
    public int getCharWidth(Object frame, int location) {
        return ((SkinLayout) frame).scaledAt(location);
    }

    @Override
    public int getStringWidth(Object font, String text) {
        return ((FontStyle) font).measureWidth(text);
    }

    @Override
    public void drawText(Object g2d, int color, Object font, String text, int x, int y) {
        FontStyle fontStyle = ((FontStyle) font);
        paint.setTypeface(fontStyle.getTypeface());
        paint.setTextSize(fontStyle.getTextSize());
        // Forces full alpha, so a colour given as plain RGB is drawn opaque.
        int textColor = color | 0xff000000;
        paint.setColor(textColor);
        Canvas canvas = toCanvas(g2d);
        // Ascent is negative, so subtracting it puts the baseline below y and makes y the top of
        // the text; with ascent -12 and y 40 the baseline is 52.
        canvas.drawText(text, x, y - paint.getFontMetricsInt().ascent, paint);
    }

    @Override
    public void fillRect(Object g2d, final int color, final int x, final int y, final int width, final int height) {
        paint.setColor(AndroidBarUtils.toOpaqueColor(color));
        Canvas canvas = toCanvas(g2d);
        canvas.drawRect(new Rect(x, y, x + width, y + height), paint);
    }

    private Canvas toCanvas(Object g) {
        return (Canvas) g;
    }

    @Override
    public int getBaseline(Object g) {
        return ((SizeProvider) g).getWidth();
    }

}
