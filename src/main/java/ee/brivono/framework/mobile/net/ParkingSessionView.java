package ee.brivono.framework.mobile.net;

/**
 * What a session badge shows of a parking session or a permit ticket.
 */
public interface ParkingSessionView {

    /**
     * Changes whenever anything shown changes.
     */
    String getKey();

    boolean isInactive();

    String getStartTimeText();

    String getAnticipatedStopTimeText();

    String getInfo();

    /**
     * The part of the info text to show in bold, or null.
     */
    String getAccessCode();

    boolean isUpdating();

    boolean isUpdatingNow();

    boolean isBike();
}
