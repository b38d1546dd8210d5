// Stand-in for the obfuscated Codename One UI layer: UIManager, the theme properties, component styles and localisation.
package com.codename1.l.f;

import com.codename1.l.p;
import com.codename1.l.t;

import java.util.Hashtable;

/**
 * Theme keys: "UIID.attr" for a component's unselected style, "UIID.sel#attr", "UIID.press#attr" and
 * "UIID.dis#attr" for its other states (falling back to "UIID.attr"), a bare "attr" as the default of every
 * UIID, and "@name" for theme constants. attr is fgColor, bgColor (hex), transparency, align, textDecoration
 * (int), padding, margin ("top,bottom,left,right" in px), font (a Font), bgImage (an Image).
 */
public class g {
    private static final g INSTANCE = new g();
    private final Hashtable theme = new Hashtable();
    private Hashtable bundle;
    private c lookAndFeel = new b_2(this);

    private g() {
    }

    public static g a() {
        return INSTANCE;
    }

    public void a(b_2 lookAndFeel) {
        this.lookAndFeel = lookAndFeel;
    }

    public c b() {
        return lookAndFeel;
    }

    /** setThemeProps: replaces the theme. */
    public void a(Hashtable props) {
        synchronized (theme) {
            theme.clear();
            if (props != null) {
                theme.putAll(props);
            }
        }
    }

    /** addThemeProps: adds to the theme, overriding keys it has. */
    public void b(Hashtable props) {
        synchronized (theme) {
            theme.putAll(props);
        }
    }

    /** getComponentStyle(uiid); "press#UIID" and "dis#UIID" give the pressed and disabled styles. */
    public e a(String uiid) {
        int hash = uiid == null ? -1 : uiid.indexOf('#');
        return hash < 0 ? style(uiid, "") : style(uiid.substring(hash + 1), uiid.substring(0, hash + 1));
    }

    /** getComponentSelectedStyle(uiid) */
    public e b(String uiid) {
        return style(uiid, "sel#");
    }

    private Object value(String uiid, String prefix, String attr) {
        synchronized (theme) {
            Object v = null;
            if (uiid != null && prefix.length() > 0) {
                v = theme.get(uiid + "." + prefix + attr);
            }
            if (v == null && uiid != null) {
                v = theme.get(uiid + "." + attr);
            }
            return v == null ? theme.get(attr) : v;
        }
    }

    private e style(String uiid, String prefix) {
        e st = new e();
        Object v;
        if ((v = value(uiid, prefix, "fgColor")) != null) st.fgColor = Integer.parseInt(v.toString().trim(), 16);
        if ((v = value(uiid, prefix, "bgColor")) != null) st.bgColor = Integer.parseInt(v.toString().trim(), 16);
        if ((v = value(uiid, prefix, "transparency")) != null) st.transparency = Integer.parseInt(v.toString().trim());
        if ((v = value(uiid, prefix, "align")) != null) st.alignment = Integer.parseInt(v.toString().trim());
        if ((v = value(uiid, prefix, "textDecoration")) != null) st.textDecoration = Integer.parseInt(v.toString().trim());
        if ((v = value(uiid, prefix, "font")) instanceof p) st.font = (p) v;
        if ((v = value(uiid, prefix, "bgImage")) instanceof t) st.bgImage = (t) v;
        if ((v = value(uiid, prefix, "padding")) != null) sides(v.toString(), st.padding);
        if ((v = value(uiid, prefix, "margin")) != null) sides(v.toString(), st.margin);
        return st;
    }

    /** "top,bottom,left,right" into the side order 0 top, 1 left, 2 bottom, 3 right. */
    private static void sides(String value, int[] into) {
        String[] parts = value.split(",");
        int[] order = {0, 2, 1, 3};
        for (int i = 0; i < 4 && i < parts.length; i++) {
            into[order[i]] = Integer.parseInt(parts[i].trim());
        }
    }

    private String constant(String key) {
        Object v;
        synchronized (theme) {
            v = theme.get("@" + key);
        }
        return v == null ? null : v.toString();
    }

    /** isThemeConstant(key, def): "true" or "1" */
    public boolean a(String key, boolean def) {
        String v = constant(key);
        return v == null ? def : "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    public int a(String key, int def) {
        String v = constant(key);
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String b(String key, String def) {
        String v = constant(key);
        return v == null ? def : v;
    }

    /** getBundle: the localisation texts set with d(). */
    public Hashtable c() {
        return bundle;
    }

    public void d(Hashtable bundle) {
        this.bundle = bundle;
    }

    /** localize(key, def) */
    public String c(String key, String def) {
        Object v = bundle == null || key == null ? null : bundle.get(key);
        return v == null ? def : v.toString();
    }
}
