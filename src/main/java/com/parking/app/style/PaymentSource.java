/*
 * Holds one payment class offered by a subscribing partner, read from flat app-config keys. load
 * composes the keys from the partner index, class index and a suffix, and getDeniedPaymentSystem
 * reuses the stored indices to look up a further key. toString returns the partner name, which
 * PaymentTypeAdmin uses as the displayed label.
 */
package com.parking.app.style;

import ee.brivono.framework.mobile.collections.MapStore;

/**
 * Represents a partner payment source (id, name and confirmation
 * message)
 */
public class PaymentSource {
    private int partnerIndex, classIndex;
    private String classId, partnerName, confirmMessage;

    public PaymentSource(String classId, String partnerName,
                         String confirmMessage, int partnerIndex, int classIndex) {
        this.classId = classId;
        this.partnerName = partnerName;
        this.confirmMessage = confirmMessage;
        this.partnerIndex = partnerIndex;
        this.classIndex = classIndex;
    }

    /**
     * For partner 1, class 2 and suffix en, the name key is subscribingPartner1_classID_2_name_en
     * and the id key is subscribingPartner1_classID_2. Returns null unless both exist; the confirm
     * message may be null.
     */
    public static PaymentSource load(MapStore signalObj,
                                     int partnerIndex, int classIndex, String suffix) {
        String partnerName = (String) signalObj.get("subscribingPartner"
                + partnerIndex + "_classID_" + classIndex + "_name_" + suffix);
        final String classId = (String) signalObj.get("subscribingPartner"
                + partnerIndex + "_classID_" + classIndex);
        if(partnerName != null && classId != null) {
            final String classConfirmMessage = (String) signalObj
                    .get("subscribingPartner" + partnerIndex + "_classID_"
                            + classIndex + "_confirmForPositiveBalance_"
                            + suffix);
            return new PaymentSource(classId, partnerName,
                    classConfirmMessage, partnerIndex, classIndex);
        }
        return null;
    }

    /**
     * The key ends in _deniedPaymentSystem_ followed by parkId, an underscore and the suffix;
     * PaymentTypeAdmin treats a null result as not blocked.
     */
    public String getDeniedPaymentSystem(MapStore signalObj, String suffix, String parkId) {
        return (String) signalObj.get("subscribingPartner"
                + partnerIndex + "_classID_"
                + classIndex + "_deniedPaymentSystem_"
                + parkId + "_" + suffix);
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public String getClassId() {
        return classId;
    }

    public String toString() {
        return partnerName;
    }
}
