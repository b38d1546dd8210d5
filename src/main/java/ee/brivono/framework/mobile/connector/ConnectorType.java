/*
 * Folds CDM and CHADEMO into DC, and CMB and CCS into COMBO; other values, null included, pass
 * through unchanged.
 */
package ee.brivono.framework.mobile.connector;

public class ConnectorType {
	public static String normalizeConnector(String connector) {
		if ("CDM".equals(connector) || "CHADEMO".equals(connector)) {
			connector = "DC";
		} else if ("CMB".equals(connector) || "CCS".equals(connector)) {
			connector = "COMBO";
		}
		return connector;
	}
}
