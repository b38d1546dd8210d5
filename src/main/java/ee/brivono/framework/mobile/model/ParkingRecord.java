package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.net.Context2;
import ee.brivono.framework.mobile.net.ParkingSessionView;
import ee.brivono.framework.mobile.model2.VehicleRecord;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

/**
 * Structure for operations regarding parking.
 */
public class ParkingRecord implements Context2, Record {

    /**
     * Parking session
     */
    private ParkingSession session;
    /**
     * Information about the parking zone
     */
    private ParkingInfo info;
    /**
     * View
     */
    private com.codename1.l.t view;
    /**
     * View mode
     */
    private int viewMode;
    /**
     * State
     */
    private int state;
    /**
     * Format version
     */
    private int formatVersion = 1;

    /**
     * Constructor setting parking session, information about parking zone, current state and format version
     */
    public ParkingRecord (ParkingRecord base, ParkingSession session, ParkingInfo info, int state, int formatVersion) {
        this.session = session;
        this.info = info;
        this.state = state;
        this.formatVersion = formatVersion;
    }

    /**
     * Constructor based on another parking record, parking session, information about parking zone, current state
     */
    public ParkingRecord (ParkingRecord base, ParkingSession session, ParkingInfo info, int state) {
        // Format version is inherited from base, or 1 when there is no base.
        this(base, session, info, state, base != null ? base.getFormatVersion() : 1);
    }

    /**
     * Constructor based on another parking record and parking session.
     */
    public ParkingRecord (ParkingRecord base, ParkingSession session) {
        // base must not be null, because info and state are taken from it.
        this (base, session, base.getInfo (), base.getState ());
    }

    /**
     * Copy of base holding a checked session, which gets the given start time (milliseconds) and
     * anticipated stop time (unix seconds)
     */
    public ParkingRecord (ParkingRecord base, ParkingSession session, long startTime, int endTime) {
        this (base, session);
        session.startTime = (int) (startTime / 1000L);
        session.anticipatedStopTime = endTime;
    }

    /**
     * Constructor that setting parking session and information about parking zone
     */
    public ParkingRecord (ParkingSession session, ParkingInfo info, int state) {
        this (null, session, info, state);
    }

    /**
     * Default constructor
     */
    public ParkingRecord () {
        // Empty placeholder zone info with cost validation off, state 0, format version 1.
        this (null, new ParkingSession(), new ParkingInfo ("", "", "", false, "", "", ""), 0, 1);
    }

    /**
     * Sets information about parking zone
     */
    public void setInfo (ParkingInfo info) {
        this.info = info;
    }

    /** Checks is parking started */
    public boolean isParkingSession () {
        // Only a session that is also a VehicleRecord counts as parking. A null session does not.
        return session != null && (session instanceof VehicleRecord);
    }

    public boolean isNotParking () {
        return ! isParkingSession ();
    }

    /**
     * Checks if parking was paid
     */
    public boolean isPayable() {
        // Needs access mode "V" and a temporary session.
        return info != null && info.isValidated() && session != null && session.isTemporary();
    }

    /**
     * Checks if zone is payable, if fat was payed etc...
     */
    public boolean needsConfirmation() {
        // session must not be null. A non-temporary session is never payable, so this holds when
        // getIsOpen() is 2 and the session is inactive or not temporary.
        return session.fetchRatingUrl () == 2 && (session.isInactive() || ! isPayable() && ! session.isTemporary());
    }

    public int getState () {
        return state;
    }

    public String getDetail () {
        // The access code is shown only for temporary sessions in access mode "D". Otherwise this
        // returns null.
        return session.isTemporary() && "D".equals(info.getAccessControlMode()) ? session.accessCode : null;
    }

    public ParkingSession getSession () {
        return session;
    }

    /**
     * The session's stop time, or its anticipated stop time while it runs (unix seconds).
     */
    public int getEndTime () {
        return session.getStopTime();
    }

    public String getPartnerName () {
        return info.getPartnerName();
    }

    public ParkingInfo getInfo () {
        return info;
    }

    public int getFormatVersion () {
        return formatVersion;
    }

    public boolean isCostFree () {
        // Requires a validated amount above zero and a cost of exactly 0.0.
        return info.isCostValidationEnabled() && session.validatedAmount > 0.0 && session.totalCharge == 0.0;
    }

    public boolean hasCost () {
        return session.totalCharge > 0.0;
    }

    ///
    /// Implement Context2.
    ///

    public void bind (com.codename1.l.t view, int mode) {
        // Stored for getStore() and getVersion2().
        this.view = view;
        this.viewMode = mode;
    }
    public ParkingSessionView getUser() {
        return session;
    }
    public com.codename1.l.t getStore() { return view; }
    public int getVersion2() { return viewMode; }

    ///
    /// Implement Record.
    ///

    public void write (DataWriter writer) throws IOException {
        // Order must match read(). Null strings are written as "". Duration and outlet getters
        // never return null.
        writer.writeString (getPartnerName() != null ? getPartnerName() : "");
        writer.writeString (info.getAccessControlMode() != null ? info.getAccessControlMode() : "");
        writer.writeString (info.getZoneId() != null ? info.getZoneId() : "");
        writer.writeBoolean (info.isCostValidationEnabled());
        writer.writeString (info.getDurationText());
        writer.writeString (info.getOutletNumbers());
        String am = info.getAmenities();
        writer.writeString (am != null ? am : "");
        session.write(writer);
        writer.writeInt (state);
        writer.writeInt (formatVersion);
    }

    /**
     * The newest layout read() understands. A new field needs a matching version guard in read().
     */
    public int getVersion() { return 19; }

    /**
     * Reads data
     */
    public void read (int v, DataReader reader) throws IOException {
        // Arguments are evaluated left to right, so reads follow stream order. Older records get
        // defaults: zone "" before 5, flag false before 10, duration and outlets null before 13
        // and 14, amenities "" before 19.
        info = new ParkingInfo (reader.readString(), reader.readString(),
            v >= 5 ? reader.readString() : "", v >= 10 ? reader.readBoolean () : false,
            v >= 13 ? reader.readString() : null, v >= 14 ? reader.readString() : null, v >= 19 ? reader.readString () : "");
        session.read(v, reader);
        // session.read must run first, because older records take state from session.lastChangeTime.
        if (v >= 6) state = reader.readInt(); else state = session.lastChangeTime;

        if (v >= 7) formatVersion = reader.readInt(); else formatVersion = 1;

        // Versions 9 and 10 stored an extra int. It is read and discarded to keep the stream
        // aligned.
        if (v >= 9 && v <= 10) { reader.readInt(); } // value no longer used
    }
}
