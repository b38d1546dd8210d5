package ee.brivono.framework.mobile.handoff;

/**
 * Static single-slot relay between producers and one registered target. Each slot holds at most
 * one item, and a newer item overwrites the older one.
 */
public class Handoff {

    private static HandoffTarget target;
    private static HandoffItem offered;
    private static HandoffItem pending;

    public static void offer(HandoffItem item) {

        if (target != null) {
            if (target.isReady()) {
                offered = item;
            } else {
                target.deliver(item);
            }
        } else {
            // kept until a target registers
            pending = item;
        }

    }

    /**
     * Clears the slot before calling deliver, so a held item goes out at most once. Returns false
     * when there is no target or nothing is held.
     */
    public static boolean release() {
        if (target != null && offered != null) {
            HandoffItem item = offered;
            offered = null;
            target.deliver(item);
            return true;
        }
        return false;
    }

    /**
     * Replaces any earlier target and drops its held item. Returns whatever was offered before a
     * target existed, or null, and clears it so it is handed over only once.
     */
    public static HandoffItem register(HandoffTarget t) {
        target = t;
        offered = null;
        HandoffItem item = pending;
        pending = null;
        return item;
    }

}
