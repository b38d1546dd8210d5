/*
 * Holds a TextPaint with its typeface, size and line height, built from a font spec string, and
 * measures text with it. parseFont reads the spec, gets a typeface from the ScaledSizes provider
 * when one is set, and scales the size before the paint is wrapped.
 */
package ee.brivono.framework.mobile.android.render;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.codename1.l.p;

import ee.brivono.framework.mobile.data.ItemRecord;
import ee.brivono.framework.mobile.data.TokenHolder;

public class FontStyle extends TokenHolder {

    private Typeface typeface;
    private float textSize;
    private int lineHeight;

    private TextPaint paint;

    public FontStyle(Activity activity, TokenHolder holder, ItemRecord spec) {
        this(parseFont(activity, holder.getToken(), spec.isEnabled2()));
    }

    public FontStyle(p font) {
        this(new TextPaint(), 10);
    }

    private static TextStyle parseFont(Activity activity, String font, boolean highDensity) {
        // The last ;-separated token must read name-style-size with at least two hyphens, or a
        // substring call throws. For sans-bold-14 the name is sans, the style is bold and the size
        // is 14. The name ends at the first hyphen and the size starts after the last one.
        String[] tokens = font.split(";");
        String lastToken = tokens[tokens.length - 1];
        String fontName = lastToken.substring(0, lastToken.indexOf("-"));
        String fontStyle = lastToken.substring(lastToken.indexOf("-") + 1, lastToken.lastIndexOf("-"));
        String fontSize = lastToken.substring(lastToken.lastIndexOf("-") + 1, lastToken.length());
        boolean italic = false;
        int typefaceStyle = Typeface.NORMAL;
        // Any style other than these three leaves Typeface.NORMAL.
        if (fontStyle.equals("bolditalic")) {
            // bold italic relies on the typeface alone, without skewing
            typefaceStyle = Typeface.BOLD_ITALIC;
        } else if (fontStyle.equals("italic")) {
            typefaceStyle = Typeface.ITALIC;
            italic = true;
        } else if (fontStyle.equals("bold")) {
            typefaceStyle = Typeface.BOLD;
        }
        FontProvider fh = ScaledSizes.getProvider();
        Typeface typeface = null;
        if (fh == null) {
            typeface = Typeface.create(fontName, typefaceStyle);
        } else {
            typeface = fh.loadTypeface(activity, fontName, typefaceStyle);
        }
        TextPaint paint = new TextPaint();
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        if (italic) {
            paint.setTextSkewX(-0.25f);
        }
        // A size that is not a whole number makes parseInt throw NumberFormatException.
        int textSize = Integer.parseInt(fontSize);
        paint.setTextSize(ScaledSizes.getScaledSize(activity, textSize, highDensity, fh));
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // getFontMetricsInt(fm) fills fm and returns the font's recommended line spacing, which
        // becomes the line height.
        int lineHeight = paint.getFontMetricsInt(fm);
        return new TextStyle(paint, lineHeight);
    }

    private FontStyle(TextStyle style) {
        this(style.getTextPaint(), style.getColor());
    }

    public FontStyle(TextPaint paint, int lineHeight) {
        this.paint = paint;
        this.typeface = paint.getTypeface();
        this.lineHeight = lineHeight;
        this.textSize = paint.getTextSize();
    }

    public float getTextSize() {
        return textSize;
    }

    public int measureWidth(String text) {
        float measure = paint.measureText(text);
        int rounded = (int) measure;
        // Rounds the measured width up to a whole pixel: 12.3 gives 13, while exactly 12.0 stays
        // 12.
        if (measure - rounded > 0) {
            return (int) (measure + 1);
        }
        return rounded;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    @Override
    public Object getValue() {
        return this;
    }
}
