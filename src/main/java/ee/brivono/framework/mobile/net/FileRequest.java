/*
 * Request variant that carries a file name alongside the base parameters, endpoint and token.
 * Subclasses receive the response as a MapStore through onFile.
 */
package ee.brivono.framework.mobile.net;

import ee.brivono.framework.mobile.collections.MapStore;

import java.util.Hashtable;

public abstract class FileRequest extends BaseRequest {

    private String fileName;

    public FileRequest(Hashtable params,  String endpoint,  String token, String fileName) {
        super(params, endpoint, token);

        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public abstract void onFile( MapStore store);
}
