/*
 * Parses a parking session element. After the base class handles each text element, the matching
 * text field for anticipatedStopTime, stopTime or startTime is filled by formatting the current
 * numeric value through the controller's date-time format.
 */
package com.parking.app.parser;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.model.ParkingSession;

import java.util.Date;

import org.xml.sax.SAXException;

public class ParkingSessionParser extends ParkingSession {
	private ParkingController controller;
	
	public ParkingSessionParser(ParkingController controller) {
		this.controller = controller;
	}
	
	@Override
	public boolean delegateText(String name, String text) throws SAXException {
    	boolean result = super.delegateText(name, text);
    	
    	if ("anticipatedStopTime".equals(name)) {
    		this.anticipatedStopTimeText=formatTime(this.anticipatedStopTime);
    	} else if ("stopTime".equals(name)) {
    		this.stopTimeText=formatTime(this.stopTime);
    	} else if ("startTime".equals(name)) {
    		this.startTimeText=formatTime(this.startTime);
    	}
		return result;
    }
	
	
	private String formatTime(int seconds) {
    	String result;
    	// Multiplying by 1000L widens to long first, so 2000000000 seconds gives 2000000000000 ms
    	// instead of overflowing int.
    	Date date = new Date(seconds * 1000L);
    	try {
    		result = this.controller.getDateTimeFormat().run2(date).toString();
    	} catch (Exception e) {
    		ParkingController.logError("datetimeformatEr", e);
    		result = null;
    	}
    	return result;
    }

}
