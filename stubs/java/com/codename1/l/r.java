// Stand-in for the obfuscated Codename One UI layer: Form, a screen with a title area, content pane and menu bar.
package com.codename1.l;

import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;
import com.codename1.l.d.f;
import java.util.ArrayList;

public class r extends k {
    j focused;
    final ArrayList<com.codename1.l.a.a_2> animations = new ArrayList<com.codename1.l.a.a_2>();
    private final ArrayList<b_2> showListeners = new ArrayList<b_2>();
    private final k titleArea = new k(new com.codename1.l.d.a_2());
    private final k contentPane = new k();
    private v titleLabel;
    private x menuBar;
    private final ArrayList<i_2> removedCommands = new ArrayList<i_2>();
    private i_2 backCommand;
    private com.codename1.l.a.h transitionIn;
    private com.codename1.l.a.h transitionOut;
    private z glassPane;
    private int tintColor;
    private boolean flag;

    public r() {
        super(new com.codename1.l.d.a_2());
        titleArea.a_("TitleArea");
        contentPane.a_("ContentPane");
        titleArea.parent = this;
        contentPane.parent = this;
        v title = new v();
        title.a_("Title");
        c(title);
    }

    String defaultUiid() {
        return "Form";
    }

    // ---- parts

    public k bB() {
        return contentPane;
    }

    public k bG() {
        return titleArea;
    }

    public void c(v title) {
        if (titleLabel != null) {
            titleArea.q(titleLabel);
        }
        titleLabel = title;
        titleArea.b((Object) "Center", (j) title);
    }

    /** The title text, or null. */
    String title() {
        return titleLabel == null ? null : titleLabel.bw();
    }

    void setTitleText(String title) {
        titleLabel.b(title);
    }

    public x cH() {
        if (menuBar == null) {
            menuBar = new x();
            menuBar.parent = this;
            menuBar.a(this);
        }
        return menuBar;
    }

    public j cw() {
        return focused;
    }

    // ---- the content pane stands for the form's children

    public void p(j cmp) {
        contentPane.p(cmp);
    }

    public void n(j cmp) {
        contentPane.n(cmp);
    }

    public void b(int index, j cmp) {
        contentPane.b(index, cmp);
    }

    public void b(Object constraint, j cmp) {
        contentPane.b(constraint, cmp);
    }

    public void a(Object constraint, j cmp) {
        contentPane.a(constraint, cmp);
    }

    public void q(j cmp) {
        contentPane.q(cmp);
    }

    public void I() {
        contentPane.I();
    }

    public void b(j current, j next, com.codename1.l.a.h transition) {
        contentPane.b(current, next, transition);
    }

    public j b(int index) {
        return contentPane.b(index);
    }

    public int by() {
        return contentPane.by();
    }

    public int t(j cmp) {
        return contentPane.t(cmp);
    }

    public f w() {
        return contentPane.w();
    }

    public void a(f layout) {
        contentPane.a(layout);
    }

    // ---- commands

    // addCommand, at the front; a command that g took off this form stays off, so a command removed
    // by g then d (MobileApp.MenuForm.updateMenu) leaves the next one in its slot.
    public void d(i_2 cmd) {
        if (!removedCommands.contains(cmd)) {
            cH().a(cmd, 0);
        }
    }

    // removeCommand
    public void g(i_2 cmd) {
        removedCommands.add(cmd);
        cH().f(cmd);
    }

    public int cz() {
        return menuBar == null ? 0 : menuBar.bK();
    }

    public i_2 u(int index) {
        return cH().a(index);
    }

    /** The command that the device's back key runs on this form, or null. */
    public void setBackCommand(i_2 cmd) {
        backCommand = cmd;
    }

    public i_2 getBackCommand() {
        return backCommand;
    }

    /** A command was pressed (its button, or a key): the command acts. */
    void dispatchCommand(i_2 cmd) {
        cmd.a(new a_2(cmd));
    }

    // ---- showing

    // Role uncertain (show or size-changed listener): told each time the form becomes current.
    public void i(b_2 listener) {
        showListeners.add(listener);
    }

    public void bM() {
        showForm();
    }

    /** Lays the form out, makes it the Display's current form (which prints it) and tells the show listeners. */
    void showForm() {
        boolean wasCurrent = n.d().y() == this;
        x();
        n.d().setCurrent(this);
        if (!wasCurrent) {
            a_2 evt = new a_2(this);
            for (b_2 l : new ArrayList<b_2>(showListeners)) {
                l.a(evt);
            }
        }
    }

    public void J() {
        x();
    }

    public void x() {
        if (n.c()) {
            k(n.d().A());
            l(n.d().B());
        }
        int titleH = titleArea.ad();
        int menuH = menuBar == null ? 0 : menuBar.ad();
        titleArea.g(0);
        titleArea.h(0);
        titleArea.k(V());
        titleArea.l(titleH);
        contentPane.g(0);
        contentPane.h(titleH);
        contentPane.k(V());
        contentPane.l(Math.max(0, W() - titleH - menuH));
        titleArea.x();
        contentPane.x();
        if (menuBar != null) {
            menuBar.g(0);
            menuBar.h(W() - menuH);
            menuBar.k(V());
            menuBar.l(menuH);
            menuBar.x();
        }
    }

    // Role uncertain (called on the form shown before the scanner opens); there is no editing to stop.
    public void cv() {
    }

    // Role uncertain (a flag set false when the keyboard is hidden); kept.
    public void b_(boolean flag) {
        this.flag = flag;
    }

    // ---- animation and look: kept, nothing is drawn

    public void a(com.codename1.l.a.a_2 animation) {
        if (!animations.contains(animation)) {
            animations.add(animation);
        }
    }

    public void d(com.codename1.l.a.a_2 animation) {
        animations.remove(animation);
    }

    public void a(com.codename1.l.a.h transition) {
        transitionIn = transition;
    }

    public void b(com.codename1.l.a.h transition) {
        transitionOut = transition;
    }

    public void a(z painter) {
        glassPane = painter;
    }

    public void v(int tint) {
        tintColor = tint;
    }
}
