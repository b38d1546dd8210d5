// Stand-in for the obfuscated Codename One UI layer: Command, a named action with an id and icons.
package com.codename1.l;

public class i_2 {
    private final String name;
    private final t icon;
    private final int id;
    private t rolloverIcon;
    private t pressedIcon;

    public i_2(String name) {
        this(name, null, 0);
    }

    public i_2(String name, int id) {
        this(name, null, id);
    }

    public i_2(String name, t icon) {
        this(name, icon, 0);
    }

    public i_2(String name, t icon, int id) {
        this.name = name;
        this.icon = icon;
        this.id = id;
    }

    public int a() {
        return id;
    }

    // actionPerformed: commands that act override it.
    public void a(com.codename1.l.b.a_2 evt) {
    }

    public String b() {
        return name;
    }

    public t c() {
        return icon;
    }

    // setRolloverIcon
    public void b(t rollover) {
        this.rolloverIcon = rollover;
    }

    // setPressedIcon
    public void c(t pressed) {
        this.pressedIcon = pressed;
    }

    // getPressedIcon: the command's icon when no pressed image was set.
    public t d() {
        return pressedIcon != null ? pressedIcon : icon;
    }
}
