package com.parking.app;

/**
 * What ParkingController.getFormHelper creates once and keeps in its field formHelper. Nothing
 * calls getFormHelper or a member of this class, so it only keeps its controller.
 */
public class FormHelper {

    private final ParkingController controller;

    public FormHelper(ParkingController controller) {
        this.controller = controller;
    }
}
