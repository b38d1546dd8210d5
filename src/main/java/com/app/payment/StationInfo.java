package com.app.payment;

import ee.brivono.framework.mobile.collections.ObjectList;

/**
 * Station info.
 */
public class StationInfo {
    /**
     * Holds the values exactly as passed to the constructor; there are no setters, so they change
     * only if the caller changes the status list.
     */
    private String name;
    private String code;
    private String region;
    private ee.brivono.framework.mobile.collections.ObjectList status;
    private String address;
    private String phone;

    /**
     * New station object.
     *
     * @param name station name.
     * @param code station code.
     * @param region footer note.
     * @param status rate list.
     * @param address durations in minutes, comma separated.
     * @param phone station phone.
     */
    public StationInfo (String name, String code, String region, ObjectList status, String address, String phone) {
	super ();
	this.name = name;
	this.code = code;
	this.region = region;
	// The list reference itself is stored, so later changes the caller makes to it show through
	// getRates.
	this.status = status;
	this.address = address;
	this.phone = phone;
    }

    public String getDurations () {
	return address;
    }

    public String getName () {
	return name;
    }

    public String getPhone () {
	return phone;
    }

    public String getCode () {
	return code;
    }

    public String getFooterNote () {
	return region;
    }

    public ObjectList getRates () {
	return status;
    }

    @Override
    public String toString () {
	// Displays that rely on toString show only the station name.
	return name;
    }    
}
