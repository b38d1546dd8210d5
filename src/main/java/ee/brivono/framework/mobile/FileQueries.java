/*
 * Loads named files for a partner through a Gateway and caches the results in a table the caller
 * supplies. loadImage checks the cache first, then lists the partner's files and fetches the first
 * one whose name equals the path. queryFileList uses the session-held list only for the configured
 * partner. getFileList fills that session copy on first use.
 */
package ee.brivono.framework.mobile;

import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.GatewayHelper;
import ee.brivono.framework.mobile.data.Result;
import ee.brivono.framework.mobile.model.FileInfo;
import ee.brivono.framework.mobile.model.FileList;
import ee.brivono.framework.mobile.net.Session;

import java.util.Hashtable;

public class FileQueries {


    public static Result loadImage(String fileIdentifier, String path, Hashtable cache, String configuredPartnerID, Gateway gateway, Session session) {
        try {
            String key = fileIdentifier + path;
            // The key joins identifier and path, so "p1" and "logo.png" give "p1logo.png".
            Object o = cache.get(key);
            if (o != null)
                return new Result(o);

            FileList flist = queryFileList(fileIdentifier, configuredPartnerID, gateway, session);
            // The loop stops at the first file whose name equals path; if none match, the method
            // falls through and returns null.
            for (int i = 0; (o == null) && (i < flist.files.size()); ++i) {
                FileInfo fi = (FileInfo) flist.files.elementAt(i);
                if (fi.name.equals(path)) {
                    Hashtable params = new Hashtable();
                    params.put("data", fi.id);
                    params.put("partnerID", fileIdentifier);
                    Result res = gateway.executeRaw("file_get", params);
                    // Hashtable rejects null values, so a null result value throws here, and the
                    // method then prints the error and returns null.
                    cache.put(key, res.getValue());
                    return res;
                }
            }
        } catch (Exception e) {
            StringUtil.printError("Image query error", e);
        }
        return null;
    }

    public static FileList queryFileList(String fileIdentifier, String configuredPartnerID, Gateway gateway, Session session) throws Exception {
        // Any partner other than the configured one, or every partner when none is configured,
        // gets a fresh file_list query with partnerID; only the configured partner uses the
        // session copy.
        if ((configuredPartnerID == null) || (!configuredPartnerID.equals(fileIdentifier))) {
            Hashtable params = new Hashtable();
            params.put("partnerID", fileIdentifier);
            return (FileList) GatewayHelper.execute(gateway, "file_list", params);
        } else {
            return getFileList(gateway, session);
        }
    }

    public static FileList getFileList(Gateway gateway, Session session) throws Exception {
        // A null from the session means the list is not loaded yet, so the query runs once per
        // session unless it returns null.
        FileList data = session.getDate();
        if (data != null)
            return data;
        data = (FileList) GatewayHelper.execute(gateway, "file_list", new Hashtable());
        session.setDate(data);
        return data;
    }
}
