// Stand-in for the obfuscated Codename One UI layer: MenuBar, a form's commands as one button each.
package com.codename1.l;

import java.util.Vector;

public class x extends k {
    private final Vector<i_2> commands = new Vector<i_2>();
    private r form;

    public x() {
        super(new com.codename1.l.d.b_2(1));
    }

    String defaultUiid() {
        return "SoftButton";
    }

    // initMenuBar: the menu bar of this form.
    protected void a(r form) {
        this.form = form;
    }

    // addCommand(cmd, index), then the buttons are built again.
    protected void a(i_2 cmd, int index) {
        commands.insertElementAt(cmd, Math.min(index, commands.size()));
        bG();
    }

    protected void f(i_2 cmd) {
        commands.removeElement(cmd);
        bG();
    }

    public i_2 a(int index) {
        return commands.elementAt(index);
    }

    public int bK() {
        return commands.size();
    }

    // Builds the buttons again: child i is the button of command i.
    public void bG() {
        I();
        for (int i = 0; i < commands.size(); i++) {
            p(h(commands.elementAt(i)));
        }
    }

    // createTouchCommandButton
    protected d_2 g(i_2 cmd) {
        d_2 button = new d_2(cmd);
        button.a_("TouchCommand");
        return button;
    }

    // Role uncertain (the button of a command on the bar); made by g(i_2) unless overridden.
    protected d_2 h(i_2 cmd) {
        return g(cmd);
    }

    // createCommandComponent: a column with a button per command.
    protected j a(Vector commands) {
        k menu = new k(new com.codename1.l.d.b_2(2));
        for (int i = 0; i < commands.size(); i++) {
            menu.p(g((i_2) commands.elementAt(i)));
        }
        return menu;
    }

    // showMenuDialog: shows the dialog and gives back the command that closed it.
    protected i_2 a(m dialog) {
        return dialog.a(0, 0, 0, 0, false);
    }

    // The focused button of the bar, else its first one.
    public j bz() {
        j focused = form == null ? null : form.cw();
        if (focused != null && focused.af() == this) {
            return focused;
        }
        return by() > 0 ? b(0) : null;
    }
}
