package com.app.payment;

import ee.brivono.framework.mobile.StringUtil;

public class VersionUtils {

    /**
     * Compare two version number strings (like "200.1.5","0.0.1" etc).
     *
     * @param version1 first version
     * @param version2 second version
     * @return positive if {@code version1 > version2},
     * 	0 if equal and
     * 	negative if {@code version1 < version2};
     * 	special value -2 if a version part is longer than 3 digits.
     */
    public static long compareVersions (String version1, String version2) {
	String[] version1Parts = StringUtil.splitTokens (version1, ".");
	String[] version2Parts = StringUtil.splitTokens (version2, ".");
	StringBuffer buf1 = new StringBuffer ();
	StringBuffer buf2 = new StringBuffer ();
	int partCount = Math.max (version1Parts.length, version2Parts.length);
	for (int i = 0; i < partCount; i++) {
	    if (i < version1Parts.length) {
		// Each part must fit a three-digit slot. A longer part returns -2 at once, before any
		// number is parsed.
		if (version1Parts[i].length () > 3) {
		    return -2;
		}
		// Left-padding to three digits lets the joined string compare as one number: "1.20"
		// becomes "001020".
		for (int j = 0; j < 3 - version1Parts[i].length (); j++) {
		    buf1.append ("0");
		}
		buf1.append (version1Parts[i]);
	    }
	    if (i < version2Parts.length) {
		if (version2Parts[i].length () > 3) {
		    return -2;
		}
		for (int j = 0; j < 3 - version2Parts[i].length (); j++) {
		    buf2.append ("0");
		}
		buf2.append (version2Parts[i]);
	    }
	}

	// Missing parts count as zero
	while (buf1.length () < buf2.length ()) {
	    buf1.append ("000");
	}
	while (buf2.length () < buf1.length ()) {
	    buf2.append ("000");
	}

	// "1.2" against "1.10" gives 1002 - 1010 = -8. Non-digit parts, or more than six parts (over
	// 18 digits), make Long.parseLong throw NumberFormatException.
	return Long.parseLong (buf1.toString ()) - Long.parseLong (buf2.toString ());
    }
}
