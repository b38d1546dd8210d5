package com.b.a.car.registration;

/**
 * A license plate with the country letters chosen for it.
 */
public class CarLicenseInfo {

    private final String countryCode;
    private final String licensePlate;

    public CarLicenseInfo(String countryCode, String licensePlate) {
        this.countryCode = countryCode;
        this.licensePlate = licensePlate;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLicensePlate() {
        return licensePlate;
    }
}
