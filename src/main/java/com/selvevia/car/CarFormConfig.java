package com.selvevia.car;

import ee.brivono.framework.mobile.upload.Params;

/**
 * Settings of the car forms. Its field mapper holds the phone-meta fields that leave the car to
 * the account's stored default car, and adds them to the custom car fields sent with them.
 */
public class CarFormConfig {

    private static CarFormConfig instance;

    private final FieldMapper fieldMapper = new FieldMapper(CarSelection.defaultSelection().toParams());

    public static synchronized CarFormConfig getInstance() {
        if (instance == null) {
            instance = new CarFormConfig();
        }
        return instance;
    }

    public FieldMapper getFieldMapper() {
        return fieldMapper;
    }

    /**
     * The default-car fields; map puts them before the given fields.
     */
    public static class FieldMapper extends Params {

        FieldMapper(Params fields) {
            super(fields.getKeys(), fields.getValues());
        }

        public Params map(Params fields) {
            return merge(fields);
        }
    }
}
