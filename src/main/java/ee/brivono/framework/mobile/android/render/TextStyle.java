/*
 * Holds a text paint together with a separate color value, both set at construction and only read
 * afterward.
 */
package ee.brivono.framework.mobile.android.render;

import android.text.TextPaint;

class TextStyle {
    private TextPaint textPaint;
    private int color;
    public TextStyle(TextPaint textPaint, int color) {
        this.textPaint = textPaint;
        this.color = color;
    }
    public TextPaint getTextPaint() {
        return textPaint;
    }
    public int getColor() {
        return color;
    }
}
