package com.app.payment;

/**
 * One connector output, built by ConnectorUtils.buildOutputEntry from a "code=value" definition:
 * the value part, the normalized connector code and the label of its button.
 */
public class ZoneEntry {

    private final String value;
    private final String code;
    private final String label;

    public ZoneEntry(String value, String code, String label) {
        this.value = value;
        this.code = code;
        this.label = label;
    }

    /** The normalized connector code, e.g. "DC" for "CHADEMO". */
    public String getCode() {
        return code;
    }

    /** The name of the outlet button; parsing it again gives the same entry. */
    public String getName() {
        return code;
    }

    public String getKey() {
        return code;
    }

    /** The code compared with a car's connector code. */
    public String getCountryCode() {
        return code;
    }

    /** The value part of the definition, the whole definition when it has no '='. */
    public String getOutputName() {
        return value;
    }

    /** The resolved button text, or the code when there is none. */
    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return label;
    }

    /** Prefix of the outlet button images: "outletDC_" gives outletDC_active.png and outletDC_inactive.png. */
    public String getImagePrefix() {
        return "outlet" + code + "_";
    }
}
