// Stand-in for the obfuscated Codename One UI layer: Display, the UI thread and the screen (printed to standard output).
package com.codename1.l;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class n {
    private static n instance;

    private final Object lock = new Object();
    private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
    private final Thread edt;
    private final List<com.codename1.l.b.b_2> errorHandlers = new ArrayList<com.codename1.l.b.b_2>();
    private final List<com.codename1.l.a.h> transitions = new ArrayList<com.codename1.l.a.h>();
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private final com.codename1.impl.a_2 impl = new com.codename1.impl.a_2();
    private volatile r current;
    private long lastTick;
    private static final int FRAME_MS = 20;
    private int setting;
    private int commandBehavior = 1;
    private boolean pureTouch;
    private boolean busyHidden;
    private an keyboard;

    private n() {
        properties.put("OS", "Android");
        edt = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    runNext(null);
                }
            }
        }, "EDT");
        edt.setDaemon(true);
        edt.start();
    }

    /** Created on first use; the Android port hands it its context through impl.android.d.a(Context). */
    public static n d() {
        synchronized (n.class) {
            if (instance == null) {
                instance = new n();
            }
            return instance;
        }
    }

    public static boolean c() {
        synchronized (n.class) {
            return instance != null;
        }
    }

    private static DisplayMetrics metrics() {
        Context ctx = com.codename1.impl.android.d.aW();
        return ctx == null ? null : ctx.getResources().getDisplayMetrics();
    }

    /** Display width in pixels. */
    public int A() {
        DisplayMetrics m = metrics();
        return m == null ? 320 : m.widthPixels;
    }

    /** Display height in pixels. */
    public int B() {
        DisplayMetrics m = metrics();
        return m == null ? 480 : m.heightPixels;
    }

    /** Device density: 10 very low, 20 low, 30 medium, 40 high, 50 very high, 60 HD, 70 above. */
    public int O() {
        DisplayMetrics m = metrics();
        int dpi = m == null ? 160 : m.densityDpi;
        return dpi <= 100 ? 10 : dpi <= 120 ? 20 : dpi <= 160 ? 30 : dpi <= 240 ? 40 : dpi <= 320 ? 50 : dpi <= 480 ? 60 : 70;
    }

    public boolean T() {
        Context ctx = com.codename1.impl.android.d.aW();
        return ctx != null && ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ---- the UI thread

    /** callSerially: queues r to run on the UI thread after the work queued before it. */
    public void a(Runnable r) {
        synchronized (lock) {
            queue.add(r);
            lock.notifyAll();
        }
    }

    /** callSeriallyAndWait: runs r on the UI thread and returns when it has run (inline when called on it). */
    public void c(final Runnable r) {
        if (h()) {
            r.run();
            return;
        }
        final boolean[] done = new boolean[1];
        a(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * invokeAndBlock: on the UI thread, r runs on a thread of its own while this loop keeps running the
     * queued work; returns when r has ended. Off the UI thread r just runs.
     */
    public void d(final Runnable r) {
        if (!h()) {
            r.run();
            return;
        }
        final boolean[] done = new boolean[1];
        final Throwable[] failure = new Throwable[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable err) {
                    failure[0] = err;
                } finally {
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            }
        }, "invokeAndBlock");
        t.start();
        while (runNext(done)) {
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
    }

    /** Runs the next queued task, or an animation frame while a form shows; false once done[0] is set. */
    private boolean runNext(boolean[] done) {
        Runnable next = null;
        synchronized (lock) {
            while (next == null) {
                if (done != null && done[0]) {
                    return false;
                }
                boolean animating = current != null || !transitions.isEmpty();
                long wait = lastTick + FRAME_MS - System.currentTimeMillis();
                if (!queue.isEmpty()) {
                    next = queue.poll();
                } else if (animating && wait <= 0) {
                    lastTick = System.currentTimeMillis();
                    next = frame;
                } else {
                    try {
                        lock.wait(animating ? wait : 0);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
            }
        }
        try {
            next.run();
        } catch (Throwable err) {
            List<com.codename1.l.b.b_2> handlers;
            synchronized (lock) {
                handlers = new ArrayList<com.codename1.l.b.b_2>(errorHandlers);
            }
            if (handlers.isEmpty()) {
                err.printStackTrace();
            }
            for (com.codename1.l.b.b_2 handler : handlers) {
                try {
                    handler.a(new com.codename1.l.b.a_2(err));
                } catch (Throwable again) {
                    again.printStackTrace();
                }
            }
        }
        return true;
    }

    /** One animation frame: c() of the current form's animations, and of each transition until it returns false. */
    private final Runnable frame = new Runnable() {
        public void run() {
            r form = current;
            if (form != null) {
                for (Object animation : form.animations.toArray()) {
                    ((com.codename1.l.a.a_2) animation).c();
                }
            }
            Object[] playing;
            synchronized (lock) {
                playing = transitions.toArray();
            }
            for (Object t : playing) {
                if (!((com.codename1.l.a.h) t).c()) {
                    synchronized (lock) {
                        transitions.remove(t);
                    }
                }
            }
        }
    };

    /** Container.replace plays its transition here: source and destination set, initTransition, then a frame each tick. */
    void play(com.codename1.l.a.h transition, j source, j destination) {
        transition.init(source, destination);
        transition.a();
        synchronized (lock) {
            transitions.add(transition);
            lock.notifyAll();
        }
    }

    /** isEdt */
    public boolean h() {
        return Thread.currentThread() == edt;
    }

    /** Adds an error handler: it gets an ActionEvent whose source is what a UI-thread task threw. */
    public void a(com.codename1.l.b.b_2 handler) {
        synchronized (lock) {
            errorHandlers.add(handler);
        }
    }

    // Uncertain role (an int setting, called with 5 and 2): kept as a setting; nothing here is dragged or timed by it.
    public void a(int value) {
        setting = value;
    }

    // ---- forms and the screen

    /** The current form. */
    public r y() {
        return current;
    }

    /**
     * The device's back key, handed on by the activity: on the UI thread, a dialog in front closes as its cancel
     * does (no command), a form runs its back command. False, and nothing runs, when the form has none.
     */
    public boolean backKey() {
        final r form = current;
        if (form == null || !(form instanceof m) && form.getBackCommand() == null) {
            return false;
        }
        a(new Runnable() {
            public void run() {
                if (form instanceof m) {
                    ((m) form).bO();
                } else {
                    form.dispatchCommand(form.getBackCommand());
                }
            }
        });
        return true;
    }

    // Uncertain role (current or upcoming form): forms switch at once here, so the upcoming form is the current one.
    public r E() {
        return current;
    }

    /** Form.show and Dialog dispose make their form current here; the stand-in screen prints it. */
    void setCurrent(r form) {
        synchronized (lock) {
            current = form;
            lock.notifyAll();
        }
        if (form != null) {
            print(form);
        }
    }

    /** Prints the current form again: the one hook for the launcher's `screen` line (stubs/launcher). */
    public void printCurrent() {
        r form = current;
        if (form != null) {
            print(form);
        }
    }

    private static final Object[][] TYPES = {
        {an.class, "VirtualKeyboard"}, {m.class, "Dialog"}, {r.class, "Form"}, {x.class, "MenuBar"},
        {c_2.class, "BrowserComponent"}, {com.codename1.d.b_2.class, "OnOffSwitch"}, {com.codename1.d.c.class, "MultiButton"},
        {com.codename1.d.d.class, "SpanLabel"}, {k.class, "Container"}, {g_2.class, "CheckBox"}, {ac.class, "RadioButton"},
        {d_2.class, "Button"}, {v.class, "Label"}, {aj.class, "TextField"}, {ai.class, "TextArea"}, {h_2.class, "ComboBox"},
        {w.class, "List"}, {aa.class, "PeerComponent"}, {j.class, "Component"}};

    /** The type name printed for a component: its Codename One role, or the project class's own name. */
    private static String typeName(Object c) {
        Class cls = c.getClass();
        while (cls.isAnonymousClass()) {
            cls = cls.getSuperclass();
        }
        if (!cls.getName().startsWith("com.codename1.")) {
            return cls.getSimpleName();
        }
        for (Object[] t : TYPES) {
            if (((Class) t[0]).isInstance(c)) {
                return (String) t[1];
            }
        }
        return cls.getSimpleName();
    }

    /** The stand-in screen: prints the form's name, title and visible component tree. */
    private static void print(r form) {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(typeName(form));
        if (form.bf() != null) {
            out.append(' ').append(form.bf());
        }
        out.append(" \"").append(title(form)).append("\" ==\n");
        printChildren(form, "  ", out);
        if (form.cz() > 0) {
            out.append("  commands:");
            for (int i = 0; i < form.cz(); i++) {
                out.append(i == 0 ? " " : ", ").append(form.u(i).b());
            }
            out.append('\n');
        }
        synchronized (System.out) {
            System.out.print(out);
            System.out.flush();
        }
    }

    /** The texts that the list's renderer shows for item index, joined by " / " (null without a renderer or text). */
    public static String cellText(w list, int index) {
        j cell = list.cell(index);
        StringBuilder out = new StringBuilder();
        texts(cell, out);
        if (out.length() == 0 && cell != null) {
            out.append(drawn(cell));
        }
        return out.length() == 0 ? null : out.toString();
    }

    /** The texts a component that draws them itself (a list cell, a badge) draws, on a row wide enough for them whole. */
    private static String drawn(j cell) {
        StringBuilder out = new StringBuilder();
        int width = cell.V();
        int height = cell.W();
        s g = new s();
        g.drawn = new ArrayList<String>();
        cell.k(100000);
        cell.l(Math.max(height, 100));
        try {
            cell.a(g);
        } catch (RuntimeException e) {
            // drawn before it is styled: no texts
        } finally {
            cell.k(width);
            cell.l(height);
        }
        for (String text : g.drawn) {
            out.append(out.length() == 0 ? "" : " / ").append(text);
        }
        return out.toString();
    }

    private static void texts(j c, StringBuilder out) {
        String text = c instanceof v ? ((v) c).bw() : c instanceof ai ? ((ai) c).v() : null;
        if (text != null && text.length() > 0 && c.aY()) {
            out.append(out.length() == 0 ? "" : " / ").append(text);
        }
        for (int i = 0; c instanceof k && i < ((k) c).by(); i++) {
            texts(((k) c).b(i), out);
        }
    }

    private static String title(r form) {
        String t = form.title();
        return t == null ? "" : t;
    }

    private static void printChildren(k parent, String indent, StringBuilder out) {
        for (int i = 0; i < parent.by(); i++) {
            j c = parent.b(i);
            if (c == null || !c.aY()) {
                continue;
            }
            out.append(indent).append(typeName(c));
            if (c.bf() != null) {
                out.append(' ').append(c.bf());
            } else if (c.ae() != null) {
                // built by the code: its style name
                out.append(" (").append(c.ae()).append(')');
            }
            String text = c instanceof v ? ((v) c).bw() : c instanceof ai ? ((ai) c).v() : c instanceof h_2 ? ((h_2) c).bz() : null;
            // a component that draws its texts itself (a badge): the texts it draws
            String own = text == null && !(c instanceof k) ? drawn(c) : "";
            if (own.length() > 0) {
                text = own;
            }
            if (text != null) {
                out.append(" \"").append(text).append('"');
            }
            if (c instanceof c_2 && ((c_2) c).text() != null) {
                out.append(" \"").append(((c_2) c).text()).append('"');
            }
            if ((c instanceof g_2 || c instanceof ac) && ((d_2) c).G()) {
                out.append(" [selected]");
            }
            if (!c.be()) {
                out.append(" [disabled]");
            }
            out.append('\n');
            if (c instanceof w) {
                com.codename1.l.e.g model = ((w) c).I();
                int selected = ((w) c).G();
                for (int item = 0; model != null && item < model.a(); item++) {
                    String shown = cellText((w) c, item);
                    out.append(indent).append(item == selected ? "  > " : "  - ").append(shown != null ? shown : String.valueOf(model.a(item))).append('\n');
                }
            }
            if (c instanceof k) {
                printChildren((k) c, indent + "  ", out);
            }
        }
    }

    // Decided from its callers (a URL opened, a "yelp" link): platform request, opens the URL in a viewer.
    public void b(String url) {
        Context ctx = com.codename1.impl.android.d.aW();
        if (ctx == null) {
            throw new IllegalStateException("no activity to open " + url);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /** exitApplication: finishes the activity. */
    public void M() {
        final Activity activity = com.codename1.impl.android.d.aW();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    // Uncertain role (b(true) after a busy indicator): kept as a flag.
    public void b(boolean value) {
        busyHidden = value;
    }

    public void b(an vkb) {
        keyboard = vkb;
    }

    // Uncertain role: shouldRenderSelection, decided as "not pure touch" since nothing is dragged on this screen.
    public boolean d(j cmp) {
        return !pureTouch;
    }

    public void e(boolean value) {
        pureTouch = value;
    }

    public boolean o() {
        return pureTouch;
    }

    public void i(int behavior) {
        commandBehavior = behavior;
    }

    public int N() {
        return commandBehavior;
    }

    public com.codename1.impl.a_2 f() {
        return impl;
    }

    // ---- properties and resources

    public String a(String key, String def) {
        String v = properties.get(key);
        if (v == null) {
            Context ctx = com.codename1.impl.android.d.aW();
            if ("Platform".equals(key)) {
                v = Build.MODEL;
            } else if ("OSVer".equals(key)) {
                v = Build.VERSION.RELEASE;
            } else if (ctx != null && ("AppName".equals(key) || "AppVersion".equals(key))) {
                try {
                    v = "AppName".equals(key) ? String.valueOf(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
                            : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    v = null;
                }
            }
        }
        return v == null ? def : v;
    }

    public void b(String key, String value) {
        properties.put(key, value);
    }

    public InputStream a(Class cls, String resource) {
        return cls.getResourceAsStream(resource.startsWith("/") ? resource : "/" + resource);
    }
}
