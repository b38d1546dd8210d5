/*
 * Creates empty Record instances; the record classes here pass one to each Serializer read call
 * for a nested record.
 */
package ee.brivono.framework.mobile.serial;

public interface RecordFactory {
	Record create();
}
