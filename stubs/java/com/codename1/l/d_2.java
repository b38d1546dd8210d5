// Stand-in for the obfuscated Codename One UI layer: Button, a label that fires action listeners when pressed.
package com.codename1.l;

import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;
import java.util.ArrayList;

public class d_2 extends v {
    private final ArrayList<b_2> listeners = new ArrayList<b_2>();
    private i_2 command;
    private t pressedIcon;
    private t rolloverIcon;
    private t disabledIcon;
    private t rolloverPressedIcon;
    private int state = 2;
    private boolean toggle;
    private boolean toggled;
    private boolean flag;

    public d_2() {
    }

    public d_2(String text) {
        super(text);
    }

    // Button(icon): not in cn1-api.md, but AutoChargeSwitch builds a button from an image.
    public d_2(t icon) {
        super(icon);
    }

    public d_2(i_2 command) {
        super(command.b());
        e(command.c());
        this.command = command;
    }

    String defaultUiid() {
        return "Button";
    }

    public void a(b_2 listener) {
        listeners.add(listener);
    }

    public void a(i_2 command) {
        this.command = command;
        b(command.b());
        e(command.c());
    }

    public i_2 F() {
        return command;
    }

    // ---- icons

    public void a(t icon) {
        pressedIcon = icon;
    }

    public t i_() {
        return pressedIcon;
    }

    // Role uncertain (rollover icon); u() gives it back.
    public void b(t icon) {
        rolloverIcon = icon;
    }

    // Role uncertain (disabled icon); shown while the button is disabled.
    public void c(t icon) {
        disabledIcon = icon;
    }

    // Role uncertain (rollover-pressed icon); n() gives it back.
    public void d(t icon) {
        rolloverPressedIcon = icon;
    }

    // Role uncertain: the icon of the "on" (selected) look; the rollover-pressed icon, else the pressed one.
    public t n() {
        return rolloverPressedIcon != null ? rolloverPressedIcon : pressedIcon;
    }

    // Role uncertain: the icon of the "off" look; the rollover icon, else the plain icon.
    public t u() {
        return rolloverIcon != null ? rolloverIcon : bx();
    }

    t shownIcon() {
        if (!be() && disabledIcon != null) {
            return disabledIcon;
        }
        if (state == 1 && pressedIcon != null) {
            return pressedIcon;
        }
        return bx();
    }

    // ---- state

    // 0 rollover, 1 pressed, 2 default (released).
    public int m() {
        return state;
    }

    public void b(int state) {
        this.state = state;
    }

    public int bA() {
        return gap;
    }

    public boolean S() {
        return aY();
    }

    // setToggle: a toggle button flips its selection on each press.
    public void c(boolean toggle) {
        this.toggle = toggle;
    }

    // Role uncertain (a flag on touch command buttons); kept.
    public void u(boolean flag) {
        this.flag = flag;
    }

    public boolean G() {
        return toggled;
    }

    void setSelectedState(boolean selected) {
        toggled = selected;
    }

    public com.codename1.l.f.e aL() {
        if (be() && state == 1) {
            return aM();
        }
        return super.aL();
    }

    // ---- pressing

    public void w() {
        state = 1;
    }

    public void x() {
        state = 2;
        if (!be()) {
            return;
        }
        if (toggle) {
            toggled = !toggled;
        }
        released();
        fireAction();
    }

    /** What pressing changes before the listeners run (check boxes and radio buttons select). */
    void released() {
    }

    void fireAction() {
        a_2 evt = new a_2(this);
        for (b_2 l : new ArrayList<b_2>(listeners)) {
            l.a(evt);
        }
        if (command != null) {
            r f = form();
            if (f != null) {
                f.dispatchCommand(command);
            } else {
                command.a(new a_2(command));
            }
        }
        if (af() != null) {
            af().fireAction(this);
        }
    }

    void press() {
        w();
        x();
    }

    // repaint
    public void v() {
        aD();
    }
}
