/*
 * Collects one station's data from the response: each asset element becomes a Reservation built
 * from its attributes, is appended to assets and handles the nested content as child parser, while
 * locationName and locationParentName text is joined with append2.
 */
package com.b.a.g.form;

import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.model.Reservation;
import ee.brivono.framework.mobile.model.ResponseParser;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LocationParser extends ResponseParser {
    public String locationName;
    public String locationParentName;
    public Vector assets;
    private Storage context;

    public LocationParser(Storage context) {
        this.context = context;
        // assets starts empty rather than null, so LocationDeterminer can call isEmpty even when
        // the response held no asset.
        this.assets = new Vector();
    }

    @Override
    public boolean delegateStart(String name, Attributes attributes) throws SAXException {
        if (!super.delegateStart(name, attributes)) {
            return false;
        } else {
            if ("asset".equals(name)) {
                Reservation asset = new Reservation(this.context, attributes);
                this.assets.addElement(asset);
                return this.setChildParser(asset);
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
            if ("locationName".equals(name)) {
                // For the first text chunk append2 receives null, since the name fields start
                // unset.
                this.locationName = append2(this.locationName, content);
            } else if ("locationParentName".equals(name)) {
                this.locationParentName = append2(this.locationParentName, content);
            }

            return true;
        }
    }
}
