/*
 * Holds one action entry: a link URL, its display text, and visible, enabled and external flags,
 * all set by the constructor. Getters expose every field except visible, which is reachable only
 * as a package field.
 */
package com.b.a.c.splash;

class ActionItem {
    String url;
    String text;
    boolean visible;
    boolean enabled;
    boolean external;

    public ActionItem(final String url, final String text, final boolean visible, final boolean enabled, final boolean external) {
        this.url = url;
        this.text = text;
        this.visible = visible;
        this.enabled = enabled;
        this.external = external;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public String getText() {
        return this.text;
    }

    public boolean getExternal() {
        return this.external;
    }
}
