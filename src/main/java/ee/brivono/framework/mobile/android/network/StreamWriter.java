/*
 * Callback that writes a payload's raw bytes into an open request stream.
 */
package ee.brivono.framework.mobile.android.network;

import java.io.DataOutputStream;

public interface StreamWriter {
    void write(DataOutputStream out) throws Exception;
}
