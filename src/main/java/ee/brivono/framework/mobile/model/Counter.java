package ee.brivono.framework.mobile.model;

/**
 * Counter
 */
public class Counter  {

    /**
     * Counter value
     */
    private int count;

    /**
     * Constructor
     */
    public Counter() {
        super();
    }

    /**
     * Returns current counter value
     */
    public int getCount() {
        // Nothing in this class changes count, so it stays at 0.
        return count;
    }
}
