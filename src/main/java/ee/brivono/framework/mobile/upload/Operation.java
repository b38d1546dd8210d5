/*
 * Supplies the operation name that Uploader sends as the operation parameter.
 */
package ee.brivono.framework.mobile.upload;

public interface Operation {

    String getName();
}
