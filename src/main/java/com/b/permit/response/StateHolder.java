/*
 * Pairs a ParkingRecord with display state (enabled, visible, active and a label), all set at
 * construction and read through getters.
 */
package com.b.permit.response;

import ee.brivono.framework.mobile.model.ParkingRecord;

public class StateHolder {
    private ParkingRecord source;
    private boolean enabled;
    private boolean visible;
    private String label;
    private boolean active;

    /**
     * No method changes these values afterwards, so a different state needs a new holder.
     */
    public StateHolder(ParkingRecord source, boolean enabled, boolean visible, String label, boolean active) {
        this.source = source;
        this.enabled = enabled;
        this.visible = visible;
        this.label = label;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public ParkingRecord getSource() {
        return source;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }
}
