package ee.brivono.framework.mobile.s.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MaskFormatterTest {

    @Test
    public void groupsTheInputByTheMaskAndItsSeparators() {
        assertEquals("123 456 78 90", MaskFormatter.format("### ### ## ##", "1234567890"));
        assertEquals("12-34 5", MaskFormatter.format("##-## #", "12 3-45"));
        // A PIN typed with spaces is regrouped, not doubled.
        assertEquals("12 34", MaskFormatter.format("## ##", "1 234"));
    }

    @Test
    public void keepsALeadingPlusOnlyForAPlusMask() {
        assertEquals("+12 345", MaskFormatter.format("+## ###", "+12345"));
        assertEquals("+12 345 67", MaskFormatter.format("### ### ## ##", "+1234567"));
    }

    @Test
    public void keepsOrDropsTheOverflowAndLeavesOtherMasksAlone() {
        assertEquals("12 3456", MaskFormatter.format("## ##", "123456"));
        assertEquals("12 34", MaskFormatter.formatOptional("## ##", "123456", true));
        assertEquals("12 34 56", MaskFormatter.format("##/##", "12 34 56"));
    }
}
