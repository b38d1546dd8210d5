/*
 * Holds a trip's legs, origin, destination and a car model catalog stored as fare. The constructor
 * sets them all, and they are only read back through getters.
 */
package com.b.a.ticket;

import com.parking.app.payment.cars.CarModelCatalog;

import java.util.Vector;

public class Itinerary {
    /**
     * Raw Vector, so this class does not check the element type.
     */
    private Vector legs;
    private String origin;
    private String destination;
    private CarModelCatalog fare;

    public Itinerary(Vector legs, String origin, String destination, CarModelCatalog fare) {
        this.legs = legs;
        this.origin = origin;
        this.destination = destination;
        this.fare = fare;
    }

    public CarModelCatalog getFare() {
        return fare;
    }

    public Vector getLegs() {
        return legs;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDestination() {
        return destination;
    }
}
