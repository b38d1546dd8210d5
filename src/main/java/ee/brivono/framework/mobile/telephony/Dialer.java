/*
 * Starts a phone dial by opening a now-ui:dial URI that carries the number encoded by
 * StringUtil.encodeText. Any exception is logged under dialEx and not rethrown.
 */
package ee.brivono.framework.mobile.telephony;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StringUtil;

public class Dialer {
    public static void dial(String phoneNumber) {
        try {
            ConnectionManager.openConnection("now-ui:dial?phoneNumber=" + StringUtil.encodeText(phoneNumber)).run2(StringUtil.cacheGet("appClassInstance"));
        } catch (Exception ex) {
            StringUtil.printError("dialEx", ex);
        }
    }
}
