package ee.brivono.framework.mobile.menu;

import com.codename1.l.n;
import com.codename1.l.p;

public class ConverterRegistry {

    private static StringConverter converter;

    public static void setConverter(StringConverter c) {
        converter = c;
    }

    /**
     * A null p yields null without touching converter. Other calls need setConverter first.
     */
    public static String convert(p font) {
        if (font == null) return null;
        return converter.toText(font);
    }

    public static boolean accepts(n page) {
        return converter.accepts(page);
    }

}
