/*
 * Activity whose Zendesk configuration comes from the shared static factory, which the main
 * activity's static initializer also uses.
 */
package us.quavemex;

public class ZendeskActivity extends ee.brivono.framework.mobile.android.zendesk.BaseZendeskOpenActivity {
    @Override
    public ee.brivono.framework.mobile.android.ZendeskConfig getZendeskConfig() {
        // Delegates so that this activity and the main activity build identical configurations.
        return createZendeskConfig();
    }

    // activity class plus three resource ids
    public static ee.brivono.framework.mobile.android.ZendeskConfig createZendeskConfig() {
        return new ee.brivono.framework.mobile.android.ZendeskConfig(ZendeskActivity.class, 2131493020,
                2131493022, 2131493021);

    }
}
