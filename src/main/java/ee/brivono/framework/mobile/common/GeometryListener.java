/*
 * Receives a Vector of geometries with two selection flags, or a clear notice.
 */
package ee.brivono.framework.mobile.common;

import java.util.Vector;

public interface GeometryListener {
	
	void onGeometries(Vector geometrys, boolean selectionAllowed, boolean advancedSelection);

	void onCleared();

}
