/*
 * Holds one dropdown entry: a code, a display label that toString returns, and a country name that
 * selection and validation compare against.
 */
package com.b.a.car.registration;

public class CarOption {
	private String code;
	private String label;
	private String countryName;
	
    public CarOption(String code, String label, String countryName) {
        this.code=code;
        this.label=label;
        this.countryName=countryName;
    }

	public String getCountryName() {
		return this.countryName;
	}      
    
    public String getCode() {
    	return this.code;
    } // getCode
    
    @Override
    public String toString() {
    	return this.label;
    }
}
