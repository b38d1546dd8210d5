// Stand-in for the obfuscated Codename One UI layer: VirtualKeyboard, a dialog of key commands for a text field.
package com.codename1.l;

import java.util.LinkedHashMap;

public class an extends m {
    private static boolean option;
    private final LinkedHashMap<String, i_2> specialKeys = new LinkedHashMap<String, i_2>();
    private final LinkedHashMap<String, Integer> specialKeyWidths = new LinkedHashMap<String, Integer>();
    private final LinkedHashMap<String, String[][]> inputModes = new LinkedHashMap<String, String[][]>();
    private String[] modeOrder = new String[0];
    private int mode;
    private boolean initialized;

    public an() {
    }

    String defaultUiid() {
        return "VKB";
    }

    // Role uncertain: a static virtual keyboard option; kept.
    public static void M(boolean value) {
        option = value;
    }

    // init special keys: subclasses add them with a(String, i_2[, int]).
    protected void cL() {
    }

    // init input modes: subclasses add them with b(String, String[][]) and a(String[]).
    protected void cK() {
    }

    public void a(String key, i_2 cmd) {
        specialKeys.put(key, cmd);
    }

    public void a(String key, i_2 cmd, int widthPercent) {
        specialKeys.put(key, cmd);
        specialKeyWidths.put(key, widthPercent);
    }

    public void b(String mode, String[][] keys) {
        inputModes.put(mode, keys);
    }

    public void a(String[] order) {
        modeOrder = order;
        mode = 0;
    }

    // Role uncertain (sets the keyboard's UIID).
    public void c(String uiid) {
        a_(uiid);
    }

    // getDialogStyle: the style of the content pane.
    public com.codename1.l.f.e bE() {
        return bB().aN();
    }

    // Role uncertain (a hook run before a key acts); nothing to do here.
    public void bw() {
    }

    // Role uncertain (an int hook, overridden to do nothing); nothing to do here.
    public void w(int direction) {
    }

    // The text field being edited: the focused field of the form under the keyboard.
    public aj cM() {
        r under = previous != null ? previous : n.d().y();
        j f = under != null && under != this ? under.cw() : null;
        return f instanceof aj ? (aj) f : null;
    }

    // actionCommand: ids 2 delete, 5 ok, 6 space, 7 next input mode; other keys type their name.
    protected void a(i_2 cmd) {
        aj field = cM();
        switch (cmd.a()) {
            case 2:
                if (field != null && field.v().length() > 0) {
                    field.b(field.v().substring(0, field.v().length() - 1));
                }
                break;
            case 5:
                bO();
                break;
            case 6:
                if (field != null) {
                    field.b(field.v() + " ");
                }
                break;
            case 7:
                if (modeOrder.length > 0) {
                    mode = (mode + 1) % modeOrder.length;
                }
                break;
            default:
                if (field != null && cmd.b() != null && cmd.b().length() == 1) {
                    field.b(field.v() + cmd.b());
                }
                break;
        }
    }

    void dispatchCommand(i_2 cmd) {
        cmd.a(new com.codename1.l.b.a_2(cmd));
        a(cmd);
    }

    public void bM() {
        if (!initialized) {
            initialized = true;
            cL();
            cK();
        }
        super.bM();
    }
}
