package ee.brivono.framework.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Amounts that the service sends (a payment source's charge, top-up amounts) are shown with two
 * decimals, rounded.
 */
public class StringUtilTest {

    @Test
    public void anAmountIsRoundedToTwoDecimals() {
        assertEquals("2.00", StringUtil.formatDecimal(1.996, "."));
        assertEquals("-0,13", StringUtil.formatDecimal(-0.125, ","));
        assertEquals("10.00", StringUtil.formatDecimal(10, "."));
    }
}
