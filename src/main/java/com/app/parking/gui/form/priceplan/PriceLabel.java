/*
 * Paints a price on a background image: a currency symbol, the whole amount in a large font, a
 * decimal separator and the fractional digits, with a per-month text beside the amount. The
 * constructor splits the price string at its first '.' and resolves localized texts through the
 * controller. It then builds five bold fonts scaled from the image's k() value and shrinks them
 * once if the full width is too wide. paint recomputes every position from those fonts on each
 * call. A null price paints only the background.
 */
package com.app.parking.gui.form.priceplan;

import com.parking.app.ParkingController;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;

public class PriceLabel implements Drawable2 {

    private t background;
    private p bigFont;
    private p decimalFont;
    private p smallFont;
    private p currencyFont;
    private p perMonthFont;
    private String currencySymbol;
    private String perMonthText;
    private String amount;
    private String decimalSeparator;
    private String decimals;

    public PriceLabel(t bg, String price, ParkingController controller) {

        background = bg;
        if (price != null) {
            // split to whole and fractional parts
            int decimalPointPos = price.indexOf('.');
            // A point at index 0 is not treated as a separator, so ".5" keeps ".5" as the amount
            // and has no decimals.
            if (decimalPointPos > 0) {
                amount = price.substring(0, decimalPointPos);
            } else {
                amount = price;
            }
            decimalSeparator = controller.resolve("localeDecimalSeparator");
            // Decimals need a point that is neither first nor last. "12.50" gives amount "12" and
            // decimals "50". Both "12." and "12" give no decimals, and the separator gets a
            // trailing "-" instead.
            if (decimalPointPos > 0 && decimalPointPos < price.length() - 1) {
                decimals = price.substring(decimalPointPos + 1);
            } else {
                decimals = null;
                decimalSeparator += "-";
            }
        } else {
            // With no price, amount, decimals and separator all stay null. measureWidth then
            // returns 0 and paint draws only the background.
            amount = null;
            decimals = null;
            decimalSeparator = null;
        }
        currencySymbol = controller.resolve("currencySymbol");
        perMonthText = controller.resolve("perMonthShort");

        // The first pass uses half of background.k() as the base size. measureWidth(true) is then
        // compared with 95% of background.j(). On overflow, all fonts are rebuilt once from
        // k()/2.5 with no second check. For example, k()=100 gives base 50, retried at 40.
        buildFonts(background.k() / 2);

        double amountWidth = measureWidth(true);
        double descWidth = background.j();
        if (amountWidth > descWidth * 0.95) {
            // too wide: use smaller fonts
            buildFonts((int) (background.k() / 2.5));
        }
    }

    /**
     * Each font is a fixed ratio of the base size. For 50: big 50, small 20, currency 29,
     * per-month 10 and decimal 32, after truncation.
     */
    private void buildFonts(float maxSize) {
        bigFont = createBoldFont(maxSize);
        smallFont = createBoldFont((int) (maxSize / 2.5));
        currencyFont = createBoldFont((int) (maxSize / 1.67));
        perMonthFont = createBoldFont((int) (maxSize / 4.6));
        decimalFont = createBoldFont((int) (maxSize / 1.53));

    }

    private static int lineHeight(p thisFont) {
        return thisFont.l();
    }

    private static p createBoldFont(float size) {
        return p.a("DINPro-Bold", "DINPro-Bold.ttf").a(size, 0);
    }

    /**
     * The width is the sum of three columns: the wider of the currency symbol and (optionally) the
     * per-month text, the whole amount, and the wider of the decimals and the separator. Each pair
     * is drawn at the same x in paint, so only the wider one counts.
     */
    private int measureWidth(boolean includePerMonth) {
        int result = 0;
        if (amount != null) {
            int currencySymbolWidth = currencyFont.a(currencySymbol);

            // main currency
            if (includePerMonth) {
                result += Math.max(currencySymbolWidth, perMonthFont.a(perMonthText));
            } else {
                result += currencySymbolWidth;
            }

            // main number
            int maxNumberWidth = bigFont.a(amount);
            result += maxNumberWidth;

            // separator and fraction
            int decimalsWidth = decimals != null ? smallFont.a(decimals) : 0;
            int middleTextW = Math.max(decimalsWidth, decimalFont.a(decimalSeparator));
            result += middleTextW;
        }
        return result;
    }

    @Override
    public void paint(s g, int offsetX, int offsetY) {
        g.a(background, offsetX, offsetY);
        if (this.amount != null) {
            int currencySymbolWidth = currencyFont.a(currencySymbol);
            int maxNumberWidth = bigFont.a(amount);
            // Centering uses the width without the per-month text, so only the currency symbol
            // sizes the first column here.
            int mainTextWidth = measureWidth(false);
            int maxNumberHeight = bigFont.a();
            int maxNumberLineHeight = lineHeight(bigFont);

            // monthY places the amount using bigFont.a() against background.k(). It is then
            // shifted by half the difference between measureDescHeight(bigFont) and
            // lineHeight(bigFont).
            int monthY = offsetY + (background.k() - maxNumberHeight) / 2;
            // display the text in the vertical center of the image
            monthY -= (PriceplanDescription.measureDescHeight(bigFont) - maxNumberLineHeight) / 2;
            g.a(0xFFFFFF); // white text

            int mainTextX = offsetX + (background.j() - mainTextWidth) / 2;
            // super_baseline is monthY plus measureDescHeight(bigFont). The currency symbol and
            // the decimals are each placed above it by their own font's measureDescHeight, so they
            // share one reference line.
            int super_baseline = monthY + PriceplanDescription.measureDescHeight(bigFont);

            g.a(currencyFont);
            g.a(currencySymbol, mainTextX, super_baseline - PriceplanDescription.measureDescHeight(currencyFont));
            mainTextX += currencySymbolWidth;

            g.a(bigFont);
            g.a(amount, mainTextX, monthY);

            // smallLineY is the shared reference for the per-month text and the separator. Each is
            // shifted by its own font's lineHeight minus a().
            int smallLineY = monthY + maxNumberHeight - maxNumberLineHeight;

            g.a(perMonthFont);
            // The per-month text is right-aligned to end where the amount starts, sharing the
            // currency symbol's column.
            g.a(perMonthText, mainTextX - perMonthFont.a(perMonthText), smallLineY - perMonthFont.a() + lineHeight(perMonthFont));
            // The separator and the decimals both start at this x, directly after the amount.
            mainTextX += maxNumberWidth;

            // decimal separator
            g.a(decimalFont);
            g.a(decimalSeparator, mainTextX, smallLineY - decimalFont.a() + lineHeight(decimalFont));

            if (decimals != null) {
                // small price info
                g.a(smallFont);
                g.a(decimals, mainTextX, super_baseline - PriceplanDescription.measureDescHeight(smallFont));
            }
        }
    }

    @Override
    public int getWidth() {
        return background.k();
    }

    @Override
    public int getHeight() {
        return background.j();
    }

}
