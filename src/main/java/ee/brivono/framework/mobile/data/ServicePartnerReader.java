/*
 * Reads the Service-Partner-ID header from a HeaderSource and normalizes it.
 */
package ee.brivono.framework.mobile.data;

public class ServicePartnerReader {
    public static String getServicePartnerId(HeaderSource res) {
        final String NAME = "Service-Partner-ID";
        String servicePartnerId = res.getHeader(NAME);
        if (servicePartnerId != null) {
            servicePartnerId = servicePartnerId.trim();
        }

        // A missing header stays null, and a blank one, for example " " trimmed to empty, becomes
        // null.
        return servicePartnerId == null || servicePartnerId.length() != 0 ? servicePartnerId : null;
    }

}
