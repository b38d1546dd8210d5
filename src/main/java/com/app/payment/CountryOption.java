/*
 * Adapts a Labeled entry into a Labeled that also carries the AssetEntry it belongs to and an
 * AmountHolder set later through setQueryState. Key and value are copied once in the constructor,
 * so later changes to the original are not reflected here.
 */
package com.app.payment;

import com.b.permit.response.AmountHolder;
import com.b.permit.response.AssetEntry;
import ee.brivono.framework.mobile.Labeled;

public class CountryOption implements Labeled {

    private AssetEntry source;
    private String key;
    private String value;
    private String display;
    private AmountHolder queryState;

    public CountryOption(AssetEntry source, Labeled original) {
        this.source = source;
        this.key = original.getKey();
        this.value = original.getValue();
        // display starts equal to value and has no setter, so toString shows the copied value.
        this.display = value;
    }

    public AssetEntry getSource() {
        return source;
    }

    @Override
    public String toString() {
        return display;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setQueryState(AmountHolder queryState) {
        this.queryState = queryState;
    }

    public AmountHolder getQueryState() {
        return queryState;
    }

}
