/*
 * Parses newline-separated key=value lines into per-item arrays of texts, URLs, types, headers and
 * email subjects and bodies, plus single Yelp, dialog title and timeout values. Parsing is lazy:
 * every getter calls ensureParsed, which runs parse on first access. Item keys carry a 1-based
 * number after their prefix. Language-specific keys are matched by appending the constructor's
 * language to the prefix.
 */
package com.b.a.c.splash;

import ee.brivono.framework.mobile.StringUtil;

public class PopupConfig {
    private String[] headers;
    private String[] urls;
    private String[] types;
    private String yelpUrl;
    private String yelpAlternateUrl;
    private String dialogTitle;
    private String splashScreenTimeout;
    private String[] emailTexts;
    private String[] emailSubjects;
    private String source;
    private String language;
    private String[] texts;

    public PopupConfig(final String source, final String language) {
        super();
        this.splashScreenTimeout = null;
        this.source = source;
        this.language = language;
        // Null here marks the config as not yet parsed. parse always assigns an array, even an
        // empty one, so later getters do not parse again.
        this.texts = null;
    }

    public String getDialogTitle() { this.ensureParsed(); return this.dialogTitle; }

    public int getTextCount() {
        this.ensureParsed();
        // Counts item slots, which equals the highest URL index, not the number of Text lines
        // actually present; slots with no text stay null.
        return this.texts.length;
    }

    private void ensureParsed() {
        if (this.texts == null) {
            this.parse();
        }
    }

    public String[] getHeaders() {
        this.ensureParsed();
        return this.headers;
    }

    public String[] getTexts() {
        this.ensureParsed();
        return this.texts;
    }

    public String[] getUrls() {
        this.ensureParsed();
        return this.urls;
    }

    public String[] getEmailSubjects() { this.ensureParsed(); return this.emailSubjects; }

    public String[] getEmailTexts() {
        this.ensureParsed();
        return this.emailTexts;
    }

    public String[] getTypes() {
        this.ensureParsed();
        return this.types;
    }

    public String getYelpUrl() {
        this.ensureParsed();
        return this.yelpUrl;
    }

    public String getYelpAlternateUrl() {
        this.ensureParsed();
        return this.yelpAlternateUrl;
    }

    public String getSplashScreenTimeout() {
        this.ensureParsed();
        return this.splashScreenTimeout;
    }

    private void parse() {
        final String[] split = StringUtil.splitTokens(this.source, "\n");
        // The highest URL<n> index decides how many items there are
        int numKeys = 0;
        for (int i = 0; i < split.length; ++i) {
            final int ordinal = split[i].indexOf("=");
            if (ordinal > 0 && split[i].startsWith("URL") && ordinal > 3) {
                final int itemNo = parseIndex(split[i], 3, ordinal);
                if (itemNo > numKeys) {
                    numKeys = itemNo;
                }
            }
        }
        // Every per-item array gets this length, so index i means the same item in each array;
        // keys numbered above the highest URL index are dropped below.
        this.texts = new String[numKeys];
        this.urls = new String[numKeys];
        this.types = new String[numKeys];
        this.headers = new String[numKeys];
        this.emailSubjects = new String[numKeys];
        this.emailTexts = new String[numKeys];
        final String headerPrefix = "Header_" + this.language;
        final String keyPrefix = "Text_" + this.language;
        final String emailSubjectPrefix = "EmailSubject_" + this.language;
        final String emailTextPrefix = "EmailText_" + this.language;
        for (int i = 0; i < split.length; ++i) {
            final int ordinal = split[i].indexOf("=");
            if (ordinal > 0) {
                final int pos = ordinal + 1;
                // Takes the text after the first '=' and trims it; a line ending in '=' yields an
                // empty string. Example: "Text_en1 = Hi " gives "Hi".
                final String value = ((pos < split[i].length()) ? split[i].substring(pos) : "").trim();
                // Language-neutral Text<n> is only a fallback; Text_<language><n> overrides it
                if (split[i].startsWith("Text") && ordinal > 4 && split[i].charAt(4) != '_') {
                    // The '_' test sends Text_<language> keys to the later branch. Because Text<n>
                    // writes only into an empty slot while Text_<language><n> always writes, the
                    // language value wins whichever line comes first.
                    final int itemNo2 = parseIndex(split[i], 4, ordinal);
                    if (itemNo2 <= numKeys && itemNo2 > 0) {
                        if (this.texts[itemNo2 - 1] == null) {
                            this.texts[itemNo2 - 1] = value;
                        }
                    }
                }
                else if (split[i].startsWith("URL") && ordinal > 3) {
                    final int itemNo2 = parseIndex(split[i], 3, ordinal);
                    if (itemNo2 <= numKeys && itemNo2 > 0) {
                        this.urls[itemNo2 - 1] = value;
                    }
                }
                else if (split[i].startsWith("Type") && ordinal > 4) {
                    final int itemNo2 = parseIndex(split[i], 4, ordinal);
                    if (itemNo2 <= numKeys && itemNo2 > 0) {
                        this.types[itemNo2 - 1] = value;
                    }
                }
                else if (split[i].startsWith("Yelp4-Url")) {
                    // Matched by prefix, and a later matching line replaces an earlier one;
                    // "Yelp4-Alternate-Url" does not start with "Yelp4-Url", so it reaches the
                    // next branch.
                    this.yelpUrl = value;
                }
                else if (split[i].startsWith("Yelp4-Alternate-Url")) {
                    this.yelpAlternateUrl = value;
                }
                else if (split[i].startsWith(headerPrefix)) {
                    // The prefix includes the language. With language "en", "Header_en3=..." fills
                    // headers[2], while keys for other languages match no branch and are ignored.
                    final int itemNo2 = parseIndex(split[i], headerPrefix.length(), ordinal);
                    if (itemNo2 <= this.headers.length && itemNo2 > 0) {
                        this.headers[itemNo2 - 1] = value;
                    }
                }
                else if (split[i].startsWith(keyPrefix)) {
                    final int itemNo2 = parseIndex(split[i], keyPrefix.length(), ordinal);
                    if (itemNo2 <= this.texts.length && itemNo2 > 0) {
                        this.texts[itemNo2 - 1] = value;
                    }
                }
                else if (split[i].startsWith("DialogTitle_" + this.language)) {
                    // Only the title for the configured language is kept; because startsWith is
                    // used, any suffix after the prefix is accepted.
                    this.dialogTitle = value;
                }
                else if (split[i].startsWith(emailSubjectPrefix)) {
                    final int itemNo2 = parseIndex(split[i], emailSubjectPrefix.length(), ordinal);
                    if (itemNo2 <= this.emailSubjects.length && itemNo2 > 0) {
                        this.emailSubjects[itemNo2 - 1] = value;
                    }
                }
                else if (split[i].startsWith(emailTextPrefix)) {
                    final int itemNo2 = parseIndex(split[i], emailTextPrefix.length(), ordinal);
                    if (itemNo2 <= this.emailTexts.length && itemNo2 > 0) {
                        this.emailTexts[itemNo2 - 1] = value;
                    }
                }
                else if (split[i].startsWith("customSplashScreenTimeout")) {
                    // Kept as the raw string; no numeric parsing happens here.
                    this.splashScreenTimeout = value;
                }
            }
        }
    }

    // Item number between the two positions, or 0 when it is not a non-negative number
    private static int parseIndex(final String s, final int pos1, final int pos2) {
        int value;
        try {
            // Surrounding spaces are trimmed, so "URL 2 =" yields 2. An empty span or a
            // non-numeric span yields 0, which every caller rejects through its itemNo > 0 check.
            value = Integer.parseInt(s.substring(pos1, pos2).trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
        if (value < 0) {
            return 0;
        }
        return value;
    }
}
