/*
 * Result built by parsePhone: a country table index, which is -1 when no dial code matched, the
 * text after the dial code, which is null in that case, whether the digits began with '+', and the
 * raw and digit-only text.
 */
package com.app.payment;

class ParsedPhone {

    private int countryIndex;
    private String nationalNumber;
    private boolean valid;
    /** text of the phone field as entered **/
    private String rawNumber;
    /** digits and '+' of the phone field **/
    private String digits;

    public ParsedPhone(int countryIndex, String nationalNumber, boolean valid,
            String rawNumber, String digits) {
        this.countryIndex = countryIndex;
        this.nationalNumber = nationalNumber;
        this.valid = valid;
        this.rawNumber = rawNumber;
        this.digits = digits;
    }

    /**
     * True whenever the digits began with '+', even if no country code matched, as with "+1".
     */
    public boolean isInternational() {
        return valid;
    }

    public int getCountryIndex() {
        return countryIndex;
    }

    public String getNationalNumber() {
        return nationalNumber;
    }

    public String getDigits() {
        return digits;
    }

}
