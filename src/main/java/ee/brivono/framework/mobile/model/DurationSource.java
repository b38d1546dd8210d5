/*
 * Supplies a current duration in seconds, labels for second counts, list storage and a time-limit
 * flag.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.collections.Storage;

public interface DurationSource {
	
	int getSize();
	
	String getLabel(int code);
	
	Storage createList();
	
	boolean hasTimeLimit();

}
