/*
 * Inspects a reply map and raises exceptions for some replies. A null reply raises an IOException.
 * A reply whose status is the number zero, and whose response entry converts to a map through the
 * Storage, raises a ServiceException carrying that map's string fields in a ResponseParser. Any
 * other reply returns normally.
 */
package ee.brivono.framework.mobile.cache;

import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.model.ServiceException;

import java.io.IOException;

public class ResponseChecker {
	public static void checkResponse(Storage storage, MapStore reply)
			throws Exception {
		if (reply != null) {
			Object status = reply.get("status");
			// Status may be an Integer or a Double, and both are compared with zero. Any other
			// type, or a missing status, lets the method return without throwing.
			if ((status != null
							&& (status instanceof Integer
									&& ((Integer) status).intValue() == 0)
					|| (status != null
							&& (status instanceof Double && ((Double) status)
									.doubleValue() == 0)))) {
				Object params = reply.get("response");
				if (params != null) {
					MapStore map = null;
					// A failure in getMap is swallowed and treated like a missing map, so the
					// method returns instead of throwing.
					try {
						map = storage.getMap(params);
					} catch (Exception ignored) {
					}
					if (map != null) {
						ee.brivono.framework.mobile.model.ResponseParser p = new ee.brivono.framework.mobile.model.ResponseParser();
						p.errorCode = getString(map, "errorCode");
						p.errorInfo = getString(map, "errorInfo");
						p.language = getString(map, "language");
						p.pendingServiceURL = getString(map, "pendingServiceURL");
						p.pendingServiceInterface = getString(map, "pendingServiceInterface");
						p.pendingServiceOperation = getString(map, "pendingServiceOperation");
						p.pendingServiceTime = getString(map, "pendingServiceTime");
						p.pendingServiceConsentInquiry = getString(map, "pendingServiceConsentInquiry");
						p.pendingServiceID = getString(map, "pendingServiceID");
						throw new ServiceException(p);
					}
				}
			}
		} else {
			throw new IOException("Empty response");
		}
	}

	private static String getString(MapStore map, String key) {
		Object o = map.get(key);
		// Values that are not strings, such as numbers, come back as null rather than being
		// converted.
		return o != null && o instanceof String ? (String) o : null;
	}
}
