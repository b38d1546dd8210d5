/*
 * Asks the native layer, through named connections, for the extra bottom screen padding and the
 * status bar height, returning 0 when a call throws.
 */
package ee.brivono.framework.mobile.s.systembar;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StringUtil;

public class SystemBarMetrics {

    /**
     * The value -1 means not fetched yet; after the first call the result, or 0 on failure, stays
     * cached for the rest of the run.
     */
    private static int cachedBottomPadding = -1;

    public static int getBottomPadding() {
        if (cachedBottomPadding == -1) {
            try {
                cachedBottomPadding = (Integer)ConnectionManager.openConnection("now-ui:getScreenBottomExtraPadding").run2(StringUtil.cacheGet("appClassInstance"));
            } catch (Exception e) {
                StringUtil.printError("getNativeViewResultContainer", e);
                cachedBottomPadding = 0;
            }
        }

        return cachedBottomPadding;
    }

    /**
     * Not cached, so each call goes to the native side again.
     */
    public static int getStatusBarHeight() {
        try {
            return (Integer)ConnectionManager.openConnection("now-ui:getStatusBarBackDrawHeight").run2(StringUtil.cacheGet("appClassInstance"));
        } catch (Exception e) {
            StringUtil.printError("now-ui:getStatusBarBackDrawHeight", e);
        }
        return 0;
    }

}
