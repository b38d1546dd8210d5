package ee.brivono.framework.mobile.data;

import ee.brivono.framework.mobile.model.DurationSource;

/**
 * Supplies the current session as a DurationSource.
 */
public interface SessionProvider {
    DurationSource getSession();
}
