package ee.brivono.framework.mobile.handoff;

/**
 * Receiver registered with Handoff; isReady decides which branch offer takes.
 */
public interface HandoffTarget {
    void deliver(HandoffItem item);

    boolean isReady();
}
