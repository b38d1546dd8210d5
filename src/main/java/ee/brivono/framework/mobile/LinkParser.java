/*
 * Parses incoming links or message texts into a parameter table and holds a replaceable singleton
 * that builds concrete parsers. parseCommand tries the formats in a fixed order (sms: with body=,
 * smsto:, ?c=, ?i=, then ?l=) and stops at the first that matches. parseParams splits the command
 * text into keyed or numbered entries. matchesDomain checks a host against a configured domain.
 * create works only after instance has been set, and throws otherwise.
 */
package ee.brivono.framework.mobile;

import ee.brivono.framework.params.ParamsHandler;

import java.util.Hashtable;

public abstract class LinkParser {
    protected static String labelMode = "l";
    /**
     * Prototype parser that create delegates to; while null, isAvailable is false and create
     * throws.
     */
    protected static LinkParser instance = null;

    public static boolean isAvailable() {
        return instance != null;
    }

    public static LinkParser create(ParamsHandler paramsHandler, String url) throws Exception {
        if (instance == null)
            throw new RuntimeException("not implemented");
        return instance.createInstance(paramsHandler, url);
    }

    protected abstract LinkParser createInstance(ParamsHandler paramsHandler, String url) throws Exception;

    public abstract void init() throws Exception;

    public static boolean parseCommand(String data2, Hashtable params, String[] identity, String tech, String tenantId) {
        params.put("TECHNOLOGY", tech);
        String separator;
        String entryDelimiter;
        // 126 is the char code of '~'. A tilde after the first character selects '~' and
        // apostrophe delimiters; otherwise the URL-encoded space and '=' ("%20" and "%3D") are
        // used.
        if (data2.indexOf(126) > 0) {
            separator = "~";
            entryDelimiter = "'";
        } else {
            separator = "%20";
            entryDelimiter = "%3D";
        }
        // The lowercased copy is only used to find scheme markers and domains; values are cut from
        // the original text, so they keep their case.
        String data3 = data2.toLowerCase();
        if ((data3.indexOf("sms:") > -1) && (parseParams(data2, "body=", separator, entryDelimiter, params))) {
            return true;
        }
        // indexOf gives -1 when the marker is absent, making idx 5, so idx > 5 means "smsto:" was
        // found.
        int idx = data3.indexOf("smsto:") + 6;
        if ((idx > 5) && (parseParams(data2.substring(idx), ":", separator, entryDelimiter, params))) {
            return true;
        }

        if (parseParams(data2, "?c=", separator, entryDelimiter, params))
            return true;
        // Everything after "?i=" becomes ID, so "x?i=42" gives ID "42".
        int icount = data2.indexOf("?i=");
        if (icount > -1) {
            params.put("ID", data2.substring(icount + 3));
            return true;
        }
        int lcount = data2.indexOf("?l=");
        if (lcount > -1) {
            String sTech;
            if ((identity != null) && ((matchesDomain(data3.substring(0, lcount - 1), identity[2])) || ((tenantId != null) && (matchesDomain(data3.substring(0, lcount - 1), tenantId)))) && ((("l".equals(identity[0])) && (identity[1] != null)) || ("d".equals(identity[0])))) {
                sTech = data2 + "&";
                // In mode "l" the label must be exactly identity[1], followed by '&' or the end;
                // the '&' appended above makes both cases look the same.
                if ((("l".equals(identity[0])) && (!sTech.substring(lcount + 3).startsWith(identity[1] + "&")))) {
                    return false;
                }
                // Example: "...?l=abc&x=1" gives LABEL "abc".
                params.put("LABEL", sTech.substring(lcount + 3, sTech.indexOf("&")));
                return true;
            }
        }
        return false;
    }

    protected static boolean matchesDomain(String url, String config) {
        if ((url != null) && (config != null)) {
            url = url.toLowerCase();
            config = config.toLowerCase();

            if (url.startsWith("http://"))
                url = url.substring(7);
            else if (url.startsWith("https://"))
                url = url.substring(8);
            if (url.length() > config.length()) {
                return url.endsWith("." + config);
            }
            return (url.equals(config));
        }
        return false;
    }

    /**
     * Returns false only when prefix is absent; otherwise it fills params and returns true.
     */
    protected static boolean parseParams(String data2, String prefix, String separator, String entryDelimiter, Hashtable params) {
        int idx = data2.indexOf(prefix);
        if (idx < 0)
            return false;
        data2 = data2.substring(idx + prefix.length());
        // Both delimiter styles are normalised to '~' and apostrophe before splitting, and raw
        // spaces and '=' are mapped the same way, so one loop handles every input form.
        if (!"~".equals(separator)) {
            data2 = StringUtil.replaceAll(data2, separator, "~");
            separator = "~";
        }
        if (!"'".equals(entryDelimiter)) {
            data2 = StringUtil.replaceAll(data2, entryDelimiter, "'");
            entryDelimiter = "'";
        }
        data2 = StringUtil.replaceAll(data2, " ", "~");
        data2 = StringUtil.replaceAll(data2, "=", "'");
        int ll = entryDelimiter.length();
        int sl = separator.length();
        idx = data2.indexOf(separator);
        int i = 0;
        int seq = 1;
        String prm;
        // A piece without an apostrophe is stored as K1, K2 and so on, while a piece with one is
        // split at the first apostrophe, with a lowercased key. Example: "go~x=5" becomes
        // "go~x'5", giving K1 "go" and x "5".
        while (true) {
            if (idx == -1)
                prm = data2.substring(i, data2.length());
            else
                prm = data2.substring(i, idx);
            int val = prm.toUpperCase().indexOf(entryDelimiter);
            if (val < 0) {
                params.put("K" + seq, prm);
                ++seq;
            } else {
                String key = prm.substring(0, val);
                prm = prm.substring(val + ll);
                params.put(key.toLowerCase(), prm);
            }
            if (idx == -1)
                break;
            i = idx + sl;
            idx = data2.indexOf(separator, i);
        }
        // COMMAND holds the whole normalised text, with '~' and apostrophes in place of the
        // original separators.
        params.put("COMMAND", data2);
        return true;
    }
}
