package com.parking.app.ticket;

/**
 * What ParkingController.openWebView needs to open one web page: the values are set only by the
 * constructor.
 */
public class ParkingRequest {

    private boolean raw;

    private String url;

    private int code;

    private String message;

    private boolean trackButton;

    public ParkingRequest(boolean raw, String message, int code, String url, boolean trackButton) {
        this.raw = raw;
        this.url = url;
        this.code = code;
        this.message = message;
        this.trackButton = trackButton;
    }

    public boolean isRaw() {
        return raw;
    }

    public String getUrl() {
        return url;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isTrackButton() {
        return trackButton;
    }

    /**
     * The request carries no success detail of its own, so the page's status message is a plain
     * one, as StatusMessage.of gives.
     */
    public boolean getDetails() {
        return false;
    }
}
