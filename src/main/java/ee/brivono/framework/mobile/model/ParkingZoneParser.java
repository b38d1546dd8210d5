package ee.brivono.framework.mobile.model;

import java.util.Vector;

import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.data.Availability;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for parking zones
 */
public class ParkingZoneParser extends ResponseParser {

    /**
     * Zone type
     */
    public String zoneType;
    /**
     * Zone identifier
     */
    public String zoneId;
    /**
     * Partner identifier
     */
    public String partnerId;
    /**
     * Partner name
     */
    public String partnerName;
    /**
     * Flag indicating that place is strict
     */
    public boolean placeStrict;
    /**
     * Flag indicating that place is restricted
     */
    public boolean restricted;
    /**
     * Flag indicating that place is disabled to be free
     */
    public boolean freeDisabled;
    /**
     * Subject
     */
    public String subject;
    /**
     * Access control mode
     */
    public String accessControlMode;
    /**
     * Text for fee start
     */
    public String feeStartText;
    /**
     * Text for fee extend
     */
    public String feeExtendText;
    /**
     * Map store with details
     */
    protected MapStore serviceContext;
    /**
     * Parking session
     */
    public ParkingSession parking;
    /**
     * Parking zone durations options
     */
    public DurationOptions durations;
    /**
     * Information about the location
     */
    public LocationInfo locationInfo;
    /**
     * Vector of fees (rates)
     */
    public Vector rates;
    /**
     * Flag indicating that parser is currently in properties
     */
    protected boolean inProperties;
    /**
     * Current name of the property
     */
    protected String currentPropertyName;
    /**
     * Current value of the property
     */
    protected String currentPropertyValue;

    /**
     * Constructor setting parking session and durations based on parking zone availability and {@link DurationSource}
     */
    public ParkingZoneParser (Availability availability, DurationSource robo) {
        // rates is null when unavailable, so rate elements are then skipped.
        parking = new ParkingSession();
        durations = new DurationOptions(robo);
        serviceContext = robo.createList().newMap();
        rates = availability.isAvailable() ? new Vector() : null;
    }

    /**
     * Constructor setting parking session, durations, zone type etc.
     * Values of zone type, zone id, partner id, partner name etc. are copied from specified parking zone details.
     * Also, fees (rates) are copied into vector of fees.
     */
    public ParkingZoneParser (Availability availability, ZoneDetails zoneDetails, DurationSource robo) {
        // serviceContext and durations are later set to zoneDetails' own objects, not copies.
        // Property and duration parsing then writes into them.
        this (availability, robo);
        zoneType = zoneDetails.parking.zoneType;
        zoneId = zoneDetails.parking.zoneID;
        partnerId = zoneDetails.partnerId;
        partnerName = zoneDetails.partnerName;
        placeStrict = zoneDetails.parking.isPlaceStrict;
        restricted = zoneDetails.parking.isRestricted;
        freeDisabled = zoneDetails.parking.isFreeDisabled;
        subject = zoneDetails.subject;
        accessControlMode = zoneDetails.parking.accessControlMode;
        feeStartText = zoneDetails.parking.feeStartText;
        feeExtendText = zoneDetails.parking.feeExtendText;
        serviceContext = zoneDetails.details;
        durations = zoneDetails.parking.durations;
        locationInfo = new LocationInfo();
        locationInfo.locationName = zoneDetails.locationName;
        locationInfo.parentName = zoneDetails.parentName;
        locationInfo.assetType = zoneDetails.assetType;
        locationInfo.assetId = zoneDetails.assetId;
        locationInfo.assetUniqueId = zoneDetails.assetUniqueId;
        locationInfo.assetOwnerId = zoneDetails.assetOwnerUniqueId;

        // Rates are copied element by element into this parser's own vector, and only when rates
        // are collected.
        if (rates != null && zoneDetails.parking.rates != null)
            for (int i=0; i<zoneDetails.parking.rates.size(); i++)
                rates.addElement (zoneDetails.parking.rates.get(i));
    }

    /**
     * Getter for text - it returns text from map.
     */
    public String handleText (String name) {
        // Cast to String, so a non-String value in the map throws ClassCastException.
        return (String) serviceContext.get (name);
    }

    /**
     * Gets map store with details
     */
    public MapStore fetchRatingUrl() {
        return serviceContext;
    }

    /**
     * Checks if it's a normal zone
     */
    public boolean isNormalZone () {
        return zoneType != null && zoneType.equals("N");
    }

    /**
     * Checks if it's an inner zone
     */
    public boolean isInnerZone () {
        return zoneType != null && zoneType.equals("I");
    }

    /**
     * Checks if it's an external zone
     */
    public boolean isExternalZone () {
        return zoneType != null && zoneType.equals("E");
    }

    /**
     * Checks if it's a temporary zone
     */
    public boolean isTemporaryZone () {
        return zoneType != null && zoneType.equals("T");
    }

    /**
     * Checks if not temporary
     */
    public boolean isNotTemporary()
    {
        return !isTemporaryZone();
    }

    /**
     * Checks if a session is for a space or outlet number: a pay-by-space (N) zone, or one that
     * lists its outlets (property "outletNumbersList")
     */
    public boolean hasOutlets () {
        return isNormalZone () || handleText ("outletNumbersList") != null;
    }

    /**
     * Checks if the outlet is fixed (property "fixedOutletNumber")
     */
    public boolean isPreset () {
        return handleText ("fixedOutletNumber") != null;
    }

    /**
     * Checks if parking is validated with a ticket (access control mode "V")
     */
    public boolean isTicketVerification () {
        return "V".equals (accessControlMode);
    }

    /**
     * Checks if the verified location names its asset (owner id or unique id), so the space or
     * outlet needs no entry
     */
    public boolean hasInfoBlock () {
        return locationInfo != null && (locationInfo.assetOwnerId != null || locationInfo.assetUniqueId != null);
    }

    /**
     * Checks if has special code
     */
    public boolean hasSpecialCode () {
        // locationInfo is null after the first constructor until a locationInfo element is parsed.
        return locationInfo != null && locationInfo.assetType != null && locationInfo.assetType.equals ("S");
    }

    /**
     * Override to start delegate response parsing
     */
    public boolean delegateStart (String elementName, Attributes attributes) throws SAXException {
        // False means a child parser is active and owns this element.
        if (!super.delegateStart (elementName, attributes))
            return false;
        if ("parking".equals(elementName)) {
            // Each parking element replaces the session. The element's attributes are not passed
            // on, and its nested elements go to the new session until it closes.
            return setChildParser(parking = new ParkingSession());
        }

        if ("locationInfo".equals(elementName)) {
            return setChildParser(locationInfo = new LocationInfo());
        }

        // A rate is built from attributes only. Its text is not used.
        if (rates != null && "rate".equals(elementName)) {
            Rate rate = new Rate(attributes);
            rates.addElement(rate);
        } else if ("propertiesList".equals(elementName)) {
            inProperties = true;
        } else if (inProperties) {
            if ("property".equals(elementName)) {
                // The value is collected from text until the next end element.
                currentPropertyName = attributes.getValue("name");
            }
        }
        return true;
    }

    /**
     * Override to end delegate response parsing durations
     */
    public boolean delegateEnd (String elementName) throws SAXException {
        // These checks run before super forwards to a child parser, so they also apply to elements
        // closed inside a child's subtree.
        if ("durationsList".equals(elementName))
            durations.buildOptions();
        else if ("propertiesList".equals (elementName))
            inProperties = false;
        else if (currentPropertyName != null) {
            // Any end while a name is pending stores the property, with a null value if no text
            // arrived.
            serviceContext.put (currentPropertyName, currentPropertyValue);
        }
        currentPropertyValue = null;
        currentPropertyName = null;
        // Every end clears the pending property, even when nothing was stored.
        return super.delegateEnd (elementName);
    }

    /**
     * Override to parse delegate response text of parking zone
     */
    public boolean delegateText (String elementName, String value) throws SAXException {
        if (!super.delegateText (elementName, value))
            return false;

        if (inProperties && currentPropertyName != null) {
            // Appended, because one property's text may arrive in several chunks.
            currentPropertyValue = append2 (currentPropertyValue, value);
        }
        else if ("duration".equals(currentElement))
            durations.addDuration(value);
        else if ("isPlaceStrict".equals(currentElement)) {
            // Flags become true only for the exact text "1".
            placeStrict = "1".equals(value);
        }
        else if ("isRestricted".equals(currentElement)) {
            restricted = "1".equals(value);
        }
        else if ("isFreeDisabled".equals(currentElement)) {
            freeDisabled = "1".equals(value);
        }
        else if ("isFixed".equals(currentElement)) {
            durations.setUnlimited(value);
        }
        else if ("partnerID".equals(currentElement))
            partnerId = value;
        else if ("partnerName".equals(currentElement))
            partnerName = append2(partnerName, value);
        else if ("zoneType".equals(currentElement))
            zoneType = value;
        else if ("zoneID".equals(currentElement))
            zoneId = value;
        else if ("accessControlMode".equals(currentElement))
            accessControlMode = value;
        else if ("subject".equals(currentElement))
            subject = append2(subject, value);
        else if ("feeStartText".equals(currentElement))
            feeStartText = value;
        else if ("feeExtendText".equals(currentElement))
            feeExtendText = value;

        return true;
    }

    /**
     * Gets label
     */
    public String getLabel() {
        // Label preference is asset owner id, then asset unique id, then zone id.
        if (locationInfo != null && locationInfo.assetOwnerId != null) {
            return locationInfo.assetOwnerId;
        }
        if (locationInfo != null && locationInfo.assetUniqueId != null) {
            return locationInfo.assetUniqueId;
        }
        return zoneId;
    }
}
