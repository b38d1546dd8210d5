package ee.brivono.framework.mobile.menu;

import com.codename1.l.ai;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StringUtil;

public class TextFieldHints {

    public static void setHintUI(ai field, String hintText) {
        setHintUIAligned(field, hintText, false);
    }

    /**
     * Passes the hint to the now-ui: connection as the uiui parameter, adding align=top when top
     * is set. Failures are logged, not thrown.
     */
    public static void setHintUIAligned(final ai field, String hintText, boolean top) {
        try {
            ConnectionManager.openConnection("now-ui:setHintUIUI?uiui=" + hintText + (top ? "&align=top" : "")).run2(field);
        } catch (Exception ex) {
            StringUtil.printError("setTextFieldHintUIUI", ex);
        }
    }

}
