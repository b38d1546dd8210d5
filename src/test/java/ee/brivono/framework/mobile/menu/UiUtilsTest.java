package ee.brivono.framework.mobile.menu;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import com.codename1.l.p;

public class UiUtilsTest {

    // The stand-in's medium system font: 9 px a character, 20 px a line.
    private final p font = p.a(0, 0, 0);

    private static Vector lines(String... texts) {
        Vector v = new Vector();
        for (String t : texts) {
            v.addElement(t);
        }
        return v;
    }

    @Test
    public void wrapsAtSpacesWithinTheWidth() {
        assertEquals(lines("aaa bbb", "ccc"), UiUtils.wrapText("aaa bbb ccc", font, 70));
        assertEquals(lines("aaa", "bbb ccc"), UiUtils.wrapText("aaa\nbbb ccc", font, 70));
        // A word wider than the width still gets a line of its own.
        assertEquals(lines("aaaaaaaaaa", "bb"), UiUtils.wrapText("aaaaaaaaaa bb", font, 70));
    }

    @Test
    public void stopsWithDotsAtTheHeightLimit() {
        // Two 20 px lines fill the 50 px limit: the second ends with "..", the rest is dropped.
        assertEquals(lines("aaa", "bbb.."), UiUtils.wrapTextWithIcons("aaa bbb ccc ddd", font, 40, 50, null));
    }
}
