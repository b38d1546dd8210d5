/*
 * Reads the station lookup response: text of countryCode elements is joined into countryCode with
 * append2, and every station element gets a new LocationParser set as child parser, so a later
 * station replaces an earlier one in station.
 */
package com.b.a.g.form;

import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.model.ResponseParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CountryCodeParser extends ResponseParser {
    public String countryCode;
    public LocationParser station;
    private Storage config;

    public CountryCodeParser(Storage config) {
        this.config = config;
    }

    @Override
    public boolean delegateStart(String name, Attributes attributes) throws SAXException {
        // When the superclass refuses the element, false is passed straight back and nothing here
        // runs.
        if (!super.delegateStart(name, attributes)) {
            return false;
        } else {
            if ("station".equals(name)) {
                this.station = new LocationParser(this.config);
                return this.setChildParser(this.station);
            }else{
                return true;
            }
        }
    }

    @Override
    public boolean delegateText(String name, String content) throws SAXException {
        if (!super.delegateText(name, content)) {
            return false;
        } else {
            if ("countryCode".equals(name)) {
                this.countryCode = append2(this.countryCode, content);
            }

            return true;
        }
    }
}
