package ee.brivono.framework.mobile.model;

/**
 * Structure for parking information
 */
public class ParkingInfo  {

    /**
     * Parking partner name
     */
    private String partnerName;
    /**
     * Access control mode
     */
    private String accessControlMode;
    /**
     * Parking zone identifier
     */
    private String zoneId;
    /**
     * Cost validation actuation flag
     */
    private boolean costValidationEnabled;
    /**
     * Default duration text
     */
    private String durationText;
    /**
     * Text listing outlet numbers
     */
    private String outletNumbers;
    /**
     * Configured amenities
     */
    private String amenities;

    /**
     * Constructor based on cost data and parking zone parser
     */
    public ParkingInfo (NameFormatter costData, ParkingZoneParser serviceContext) {
        // Cost validation is on only when the "isCostValidationEnabled" property is exactly "1".
        // Outlets and amenities come from the parser's property map.
        this (serviceContext.partnerName, serviceContext.accessControlMode, costData.format (serviceContext),
                "1".equals (serviceContext.serviceContext.get ("isCostValidationEnabled")),
                durationTextOf (serviceContext), serviceContext.handleText ("outletNumbersList"),
                serviceContext.handleText ("amenities"));
    }

    /**
     * Constructor setting partner name, access control mode, zone identifier, cost validation flag,
     * duration text, outlet numbers and amenities
     */
    public ParkingInfo (String partnerName, String accessControlMode, String zoneId, boolean costValidationEnabled, String durationText,
                        String outletNumbers, String amenities) {
        this.partnerName = partnerName;
        this.accessControlMode = accessControlMode;
        this.zoneId = zoneId;
        this.costValidationEnabled = costValidationEnabled;
        this.durationText = durationText;
        this.outletNumbers = outletNumbers;
        this.amenities = amenities;
    }

    /**
     * Getter for amenities
     */
    public String getAmenities () {
        // May be null. ParkingRecord.write substitutes "".
        return amenities;
    }

    /**
     * Checks if default duration text is missing
     */
    public boolean isDurationMissing () {
        // Only null counts as missing. getDurationText hides null by returning "".
        return durationText == null;
    }

    /**
     * Return default duration text based on durations parser
     * @param parser durations parser
     */
    private static String durationTextOf (ParkingZoneParser parser) {
        DurationOptions durations = parser.durations;
        // With no duration options this returns "", which isDurationMissing does not treat as
        // missing.
        return durations != null ? durations.getDefaultValue() : "";
    }

    /**
     * Checks zone validation
     */
    public boolean isValidated () {
        // Validated only for access mode exactly "V".
        return accessControlMode != null && "V".equals (accessControlMode);
    }

    /**
     * Gets cost validation actuation flag
     */
    public boolean isCostValidationEnabled () {
        return costValidationEnabled;
    }

    /**
     * Getter for zone identifier
     */
    public String getZoneId () {
        return zoneId;
    }

    /**
     * Getter for partner name
     */
    public String getPartnerName() {
        return partnerName;
    }

    /**
     * Getter for access control mode
     */
    public String getAccessControlMode () {
        return accessControlMode;
    }

    /**
     * Getter for duration text
     */
    public String getDurationText() {
        // Never null, so callers can write it directly.
        return durationText != null ? durationText : "";
    }

    /**
     * Getter for outlet numbers
     */
    public String getOutletNumbers () {
        return outletNumbers != null ? outletNumbers : "";
    }
}
