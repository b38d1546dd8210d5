package com.app.payment;

import com.codename1.l.t;
import com.parking.app.ParkingController;
import com.selvevia.car.SelectedCar;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.connector.ConnectorType;

/**
 * Common utilities to work with connector definitions.
 */
public class ConnectorUtils {

    public static String welcomeMessage (ParkingController controller, String socketsTitle) {
	// Every "%s" in the resolved template is replaced with the title, not only the first.
	return StringUtil.replaceAll (controller.resolve ("welcomeAtStationTitle"), "%s", socketsTitle);
    }

    /**
     * The command that a form offers for the given action; its name is the action, which the
     * form's command handling matches.
     */
    public static com.codename1.l.i_2 createCommand (ParkingController controller, String action) {
	return new com.codename1.l.i_2 (action);
    }

    public static String[] splitList (String list) {
	return StringUtil.splitTokens (list, ",");
    }

    public static t largeLogo (MobileApp app, String outNames) {
	// The name is built from the given text: "AC" loads "largeOutletLogoAC.png".
	return app.loadResource ("largeOutletLogo" + outNames + ".png");
    }

    public static String normalizeCode (String connectorCode) {
	return ConnectorType.normalizeConnector (connectorCode);
    }

    /**
     * Check if connector is supported by the user interface.
     *
     * @param connector connector capability name.
     * @return true if connector is supported by this mobile client.
     */
    public static boolean isSupportedType (String connector) {
	// The match is exact and case-sensitive; null and any other name are unsupported.
	return "AC".equals (connector) ||
		"DC".equals (connector) ||
		"COMBO".equals (connector);
    }

    /**
     * User-friendly name of the connector type.
     *
     * @param name connector name.
     * @return display version of the name.
     */
    public static String toDisplayConnector (String name) {
	// DC becomes CHADEMO and COMBO becomes CCS. Anything else, including null, is returned
	// unchanged.
	if ("DC".equals (name)) {
	    return "CHADEMO";
	} else if ("COMBO".equals (name)) {
	    return "CCS";
	}
	return name;
    }

    /**
     * Returns null when there is no car or the car has no country code value.
     */
    public static String outputNameFor (ParkingController controller, SelectedCar selectedCar) {
	String dbCarData = null;
	if (selectedCar != null) {
	    dbCarData = selectedCar.getCountryCodeValue ();
	    if (dbCarData != null) {
		ZoneEntry zoneEntry = buildOutputEntry (controller, dbCarData);
		if (zoneEntry != null) {
		    return zoneEntry.getOutputName ();
		}
	    }
	}
	return null;
    }

    public static ZoneEntry buildOutputEntry (ParkingController controller, String definition) {
	SerialPair settings = parseOutputPair (definition);
	// Only the key part is normalized; the value part goes into the entry as parsed.
	String numId = normalizeCode (settings.getFirst ());
	String buttonName = controller.resolve ("outputButton" + numId);
	// An empty resolved text falls back to the normalized code as the button name.
	if (buttonName.length () == 0) {
	    buttonName = numId;
	}
	ZoneEntry outputDef = new ZoneEntry (settings.getSecond (), numId, buttonName);
	return outputDef;
    }

    /**
     * Split a "key=value" definition; without '=' both parts are the whole trimmed definition.
     */
    public static SerialPair parseOutputPair (String definition) {
	// Only the first '=' splits: "a=b=c" gives ("a", "b=c"). A leading '=' (pos 0) does not split,
	// so "=x" gives ("=x", "=x").
	String prefix = definition.trim ();
	String articles = prefix;
	int pos = definition.indexOf ("=");
	if (pos > 0) {
	    prefix = definition.substring (0, pos).trim ();
	    articles = definition.substring (pos + 1).trim ();
	}
	return new SerialPair (prefix, articles);
    }
}
