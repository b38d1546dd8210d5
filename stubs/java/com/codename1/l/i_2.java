// Stand-in for the obfuscated Codename One UI layer: Command, a named action with an id and icons.
package com.codename1.l;

public class i_2 {
    private final String name;
    private final t icon;
    private final int id;
    private String rolloverName;
    private String pressedName;

    public i_2(String name) {
        this(name, null, 0);
    }

    public i_2(String name, int id) {
        this(name, null, id);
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

    // Role uncertain (second icon of the command, by name); kept as given.
    public void b(String rollover) {
        this.rolloverName = rollover;
    }

    // Role uncertain (pressed icon of the command, by name); kept as given.
    public void c(String pressed) {
        this.pressedName = pressed;
    }

    // getPressedIcon: no pressed image is ever given, so the command's icon.
    public t d() {
        return icon;
    }
}
