package com.parking.app;

/**
 * Display data for one permit row. Fields are set only in the constructor and there are no
 * setters, so changing a row means building a new instance.
 */
public class PermitDetails {

    private com.codename1.l.b.b_2 image;
    private com.codename1.l.b.b_2 icon;
    private PermitEntry entry;
    private boolean visible;
    private boolean selectable;
    private String name;
    private boolean expired;
    private com.codename1.l.b.b_2 banner;
    private com.codename1.l.t style;
    private String summary;

    /**
     * Arguments are stored as given, with no null checks and no copies.
     */
    public PermitDetails(com.codename1.l.b.b_2 image, com.codename1.l.b.b_2 icon, PermitEntry entry,
            boolean visible, boolean selectable, String name, boolean expired,
            com.codename1.l.b.b_2 banner, com.codename1.l.t style, String summary) {

        this.image = image;
        this.icon = icon;
        this.entry = entry;
        this.visible = visible;
        this.selectable = selectable;
        this.name = name;
        this.expired = expired;
        this.banner = banner;
        this.style = style;
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public PermitEntry getEntry() {
        return entry;
    }

    public com.codename1.l.b.b_2 getImage() {
        return image;
    }

    public com.codename1.l.b.b_2 getIcon() {
        return icon;
    }

    public com.codename1.l.t getStyle() {
        return style;
    }

    public com.codename1.l.b.b_2 getBanner() {
        return banner;
    }
}
