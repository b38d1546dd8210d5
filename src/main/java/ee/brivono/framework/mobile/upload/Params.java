/*
 * Keeps keys and values in two parallel arrays, where index i of each forms one pair. merge
 * concatenates two instances and matches compares them.
 */
package ee.brivono.framework.mobile.upload;

import ee.brivono.framework.mobile.StringUtil;

public class Params {

    private String[] keys;
    private String[] values;

    public Params( String[] keys, String[] values) {

        this.keys = keys;
        this.values = values;
    }

    public Params merge( Params p2) {

        // Each array is concatenated on its own, so p2's pairs follow this one's. For example, two
        // keys plus one key gives three, and duplicate keys are kept.
        String[] kkeys = new String[ keys.length + p2.keys.length];
        String[] vvalues = new String[ values.length + p2.values.length];

        for ( int i = 0; i < keys.length; ++i) {
            kkeys[ i] = keys[ i];
        }

        for ( int i = 0; i < p2.keys.length; ++i) {
            kkeys[ keys.length + i] = p2.keys[ i];
        }

        for ( int i = 0; i < values.length; ++i) {
            vvalues[ i] = values[ i];
        }

        for ( int i = 0; i < p2.values.length; ++i) {
            vvalues[ values.length + i] = p2.values[ i];
        }

        return new Params( kkeys, vvalues);
    }

    public String[] getKeys() {

        return keys;
    }

    public String[] getValues() {

        return values;
    }

    public boolean matches( Params p2) {

        // Both the key arrays and the value arrays must agree under StringUtil.equalArrays for a
        // match.
        return StringUtil.equalArrays( p2.keys, keys) && StringUtil.equalArrays( p2.values, values);
    }
}
