package ee.brivono.framework.mobile.android;

import com.codename1.l.n;
import com.codename1.l.p;

import ee.brivono.framework.mobile.menu.ConverterRegistry;
import ee.brivono.framework.mobile.menu.StringConverter;

/**
 * The UI layer's fonts and display as the native views read them: a font becomes the
 * "name-style-size" text that FontStyle parses (the font provider picks the face by style alone),
 * and the display's flag is whether it is a tablet, which makes the native text larger.
 */
public class NativeFontConverter implements StringConverter {

    public static void register() {
        ConverterRegistry.setConverter(new NativeFontConverter());
    }

    @Override
    public String toText(p font) {
        return "sans-" + ((font.c() & 1) != 0 ? "bold" : "plain") + "-" + font.l();
    }

    @Override
    public boolean accepts(n display) {
        return display.T();
    }
}
