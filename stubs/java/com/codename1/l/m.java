// Stand-in for the obfuscated Codename One UI layer: Dialog, a form shown modally until a command closes it.
package com.codename1.l;

import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;
import java.util.ArrayList;

public class m extends r {
    private final Object lock = new Object();
    private final ArrayList<b_2> commandListeners = new ArrayList<b_2>();
    private boolean disposed = true;
    private i_2 lastCommand;
    r previous;

    public m() {
    }

    public m(String title) {
        b(title);
    }

    String defaultUiid() {
        return "Dialog";
    }

    // show(title, text, ok, cancel): true when the ok command closed it.
    public static boolean a(String title, String text, String ok, String cancel) {
        m dialog = new m(title);
        dialog.a(new com.codename1.l.d.b_2(2));
        ai body = new ai(text);
        body.c(false);
        dialog.p(body);
        i_2 okCommand = new i_2(ok);
        dialog.p(new d_2(okCommand));
        if (cancel != null) {
            dialog.p(new d_2(new i_2(cancel)));
        }
        return dialog.showModal() == okCommand;
    }

    public void b(String title) {
        setTitleText(title);
    }

    public void l(b_2 listener) {
        commandListeners.add(listener);
    }

    // show(top, bottom, left, right, includeTitle): modal; the margins only place it on screen.
    public i_2 a(int top, int bottom, int left, int right, boolean includeTitle) {
        return showModal();
    }

    // showPacked(position, modal)
    public void b(String position, boolean modal) {
        if (modal) {
            showModal();
        } else {
            showModeless();
        }
    }

    public void bM() {
        showModal();
    }

    // Role uncertain (catalogued as dispose-like): called to put a pending dialog back on screen, so it shows it without blocking.
    public void bN() {
        showModeless();
    }

    public void bO() {
        synchronized (lock) {
            if (disposed) {
                return;
            }
            disposed = true;
            lock.notifyAll();
        }
        if (n.d().y() == this) {
            n.d().setCurrent(previous);
        }
        previous = null;
    }

    // Role uncertain (lifts the dialog above the menu bar); the position is not drawn.
    public void cF() {
    }

    void showModeless() {
        r current = n.d().y();
        if (current != this) {
            previous = current;
        }
        synchronized (lock) {
            disposed = false;
        }
        showForm();
    }

    /** Shows the dialog and returns, once it is disposed, the command that closed it (null if none). */
    i_2 showModal() {
        lastCommand = null;
        showModeless();
        n.d().d(new Runnable() {
            public void run() {
                synchronized (lock) {
                    while (!disposed) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            }
        });
        return lastCommand;
    }

    // A command closes the dialog after its listeners ran.
    void dispatchCommand(i_2 cmd) {
        super.dispatchCommand(cmd);
        lastCommand = cmd;
        a_2 evt = new a_2(cmd);
        for (b_2 l : new ArrayList<b_2>(commandListeners)) {
            l.a(evt);
        }
        bO();
    }
}
