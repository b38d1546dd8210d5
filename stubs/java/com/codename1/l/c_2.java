// Stand-in for the obfuscated Codename One UI layer: BrowserComponent; it keeps the page it is given and shows its text.
package com.codename1.l;

public class c_2 extends k {
    private String html;
    private String baseUrl;

    public c_2() {
    }

    String defaultUiid() {
        return "BrowserComponent";
    }

    // setPage(html, baseUrl)
    public void a(String html, String baseUrl) {
        this.html = html;
        this.baseUrl = baseUrl;
    }

    /** The page's text as a reader sees it: no comments, head or tags, white space joined (null without a page). */
    String text() {
        return html == null ? null : html.replaceAll("(?s)<!--.*?-->|<head>.*?</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
