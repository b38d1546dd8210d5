package ee.brivono.framework.mobile.menu;

import com.codename1.l.n;
import com.codename1.l.p;

/**
 * Conversion plugged into ConverterRegistry for p values and n checks.
 */
public interface StringConverter {

    String toText(p value);

    boolean accepts(n value);

}
