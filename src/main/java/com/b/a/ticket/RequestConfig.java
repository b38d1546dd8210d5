/*
 * Holds six boolean flags and an int level, all fixed at construction. It also holds an
 * ActionDispatcher, the only field that can change, through setAction.
 */
package com.b.a.ticket;

public class RequestConfig {
    /**
     * Null until setAction is called.
     */
    private ActionDispatcher action;
    private boolean enabled;
    private boolean hidden;
    private boolean cached;
    private boolean secure;
    private int level;
    private boolean sticky;
    private boolean paused;

    /**
     * All arguments are positional, with the int level fifth. Swapping two booleans compiles but
     * silently changes their meaning.
     */
    public RequestConfig(boolean enabled, boolean hidden, boolean cached, boolean secure, int level, boolean sticky, boolean paused) {
        this.enabled = enabled;
        this.hidden = hidden;
        this.cached = cached;
        this.secure = secure;
        this.level = level;
        this.sticky = sticky;
        this.paused = paused;
    }

    public ActionDispatcher getAction() {
        return action;
    }

    public void setAction(ActionDispatcher action) {
        this.action = action;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isSecure() {
        return secure;
    }

    public int getLevel() {
        return level;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean isPaused() {
        return paused;
    }
}
