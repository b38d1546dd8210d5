package ee.brivono.framework.mobile.notify;

import java.util.Timer;

/**
 * Supplies the java.util.Timer that callers schedule work on.
 */
public interface TimerProvider {

    Timer getTimer();

}
