/*
 * Supplies a StationRecord through getLayer and builds a ChargerRecord from a DurationSource
 * through createLayer.
 */
package ee.brivono.framework.mobile.net;

import ee.brivono.framework.mobile.ui.ChargerRecord;
import ee.brivono.framework.mobile.ui.StationRecord;
import ee.brivono.framework.mobile.model.DurationSource;

public interface Provider {

    StationRecord getLayer();

    ChargerRecord createLayer( DurationSource source);
}
