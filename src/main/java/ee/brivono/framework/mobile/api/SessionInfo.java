package ee.brivono.framework.mobile.api;

/**
 * One session of a parking_list answer, read from the attributes of its session element. Times are
 * unix seconds.
 */
public class SessionInfo {
    public String sessionId;
    public int recordVersion;
    public int startTime;
    public int stopTime;
    public int anticipatedStopTime;
    public String subjectType;
    public String subject;
    public String maintainer;
    public boolean overdue;
    public String bindingDeviceId;
    public String bindingDeviceType;
    /**
     * The owner partner; only ParkingListParser reads it.
     */
    public String owner;
    /**
     * Zone, duration (seconds) and cost are set only for the app's own new session that the
     * controller adds to the list; the session elements of parking_list carry none of them.
     */
    public String zoneName;
    public int duration;
    public double cost;
}
