package ee.brivono.framework.mobile.menu;

import com.codename1.l.ai;
import com.codename1.l.v;

public class TitleSetter {

    /**
     * When bK() returns null, d("") is called and bK() is read again before the text is set.
     */
    public static void setTitle(final ai form, String text, String position) {
        v title = form.bK();
        if (title == null) {
            form.d("");
            title = form.bK();
        }
        title.a_(text);
        if (position != null && "top".equals(position)) {
            title.s(0);
        }
    }

}
