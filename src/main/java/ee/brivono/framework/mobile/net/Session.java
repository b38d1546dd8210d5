/*
 * Interface for getting and setting a FileList under the name date.
 */
package ee.brivono.framework.mobile.net;

import ee.brivono.framework.mobile.model.FileList;

public interface Session {

    void setDate( FileList date);

    FileList getDate();
}
