// The host's part, not the app's: the device that runs the app under Robolectric, with its screen and touch. The
// launcher and the job tests act through it on the screen that the UI layer stand-in shows.
package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.codename1.l.ai;
import com.codename1.l.d_2;
import com.codename1.l.h_2;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.n;
import com.codename1.l.r;
import com.codename1.l.v;
import com.codename1.l.w;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Call its members from the thread that runs Robolectric (the test's or the launcher's main thread). */
public class AppHost {
    private final ActivityController<? extends Activity> app;

    private AppHost(ActivityController<? extends Activity> app) {
        this.app = app;
    }

    /**
     * Starts the manifest's launcher activity as the home screen does, pointed at the parking service at serviceUrl
     * (null: the app's own setting).
     */
    public static AppHost start(String serviceUrl) throws Exception {
        if (serviceUrl != null) {
            System.setProperty("X-Parking-Service-URL", serviceUrl);
        }
        // Robolectric's clock starts in 1970 and stands still; the device's clock shows the time of day and runs.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return new AppHost(Robolectric.buildActivity(main, launch).create().start().resume().visible());
    }

    public ActivityController<? extends Activity> activity() {
        return app;
    }

    /** The form on screen now (null before the first one shows). */
    public r current() {
        return n.d().y();
    }

    /** Lets time pass on the device for ms milliseconds: the main looper and the app's UI thread run meanwhile. */
    public void idle(long ms) throws InterruptedException {
        long end = Instant.now().toEpochMilli() + ms;
        do {
            tick();
            Thread.sleep(10);
        } while (Instant.now().toEpochMilli() < end);
    }

    /** Waits (at most 20 s) until the form so named is on screen and returns it, or returns null. */
    public r await(String formName) throws InterruptedException {
        long end = Instant.now().toEpochMilli() + 20000;
        while (Instant.now().toEpochMilli() < end) {
            tick();
            r form = current();
            if (form != null && formName.equals(form.bf())) {
                return form;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Waits (at most 20 s) until the component so named is visible on the current screen. */
    public boolean shows(String name) throws InterruptedException {
        for (int i = 0; i < 400 && find(name) == null; i++) {
            idle(50);
        }
        return find(name) != null;
    }

    /**
     * A button, command, component or list entry of the current screen, by name or by its text (an entry's text is
     * any one text its renderer shows); false if none.
     */
    public boolean press(final String name) throws InterruptedException {
        final boolean[] found = new boolean[1];
        onScreen(new Runnable() {
            public void run() {
                r screen = current();
                j c = find(screen, name, true);
                if (c != null) {
                    found[0] = true;
                    hook(PRESS, c);
                    return;
                }
                w list = findEntry(screen, name);
                if (list != null) {
                    found[0] = true;
                    hook(SELECT, list, entry(list, name));
                }
            }
        });
        return found[0];
    }

    /** Types text into the text field so named on the current screen; false if there is none. */
    public boolean type(final String name, final String text) throws InterruptedException {
        final boolean[] found = new boolean[1];
        onScreen(new Runnable() {
            public void run() {
                j c = find(current(), name, false);
                if (c instanceof ai) {
                    found[0] = true;
                    hook(EDIT, c, text);
                }
            }
        });
        return found[0];
    }

    /** Selects entry index of the list or combo box so named on the current screen; false if there is none. */
    public boolean select(final String name, final int index) throws InterruptedException {
        final boolean[] found = new boolean[1];
        onScreen(new Runnable() {
            public void run() {
                j c = find(current(), name, false);
                if (c instanceof w && index >= 0 && index < ((w) c).x()) {
                    found[0] = true;
                    hook(SELECT, c, index);
                }
            }
        });
        return found[0];
    }

    /** The device's back key. */
    public void back() throws InterruptedException {
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        tick();
    }

    /** Prints the current screen again. */
    public void screen() throws InterruptedException {
        onScreen(new Runnable() {
            public void run() {
                n.d().printCurrent();
            }
        });
    }

    /** The visible component so named on the current screen (title area, content, commands), or null. */
    public j find(String name) {
        r screen = current();
        return screen == null ? null : find(screen, name, false);
    }

    /** The text a component shows: a label's or button's text, a text field's content, a combo box's choice. */
    public static String text(j c) {
        return c instanceof v ? ((v) c).bw() : c instanceof h_2 ? ((h_2) c).bz() : c instanceof ai ? ((ai) c).v() : null;
    }

    /** The main thread's part: the clock keeps up with the time of day and the main looper runs what is due. */
    public static void tick() {
        long behind = Instant.now().toEpochMilli() - SystemClock.uptimeMillis();
        if (behind > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the action on the UI thread and waits until it has run, while the main looper keeps running; a modal
     * dialog keeps an action from returning, so the wait ends after two seconds.
     */
    private static void onScreen(final Runnable action) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        n.d().a(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
                    done.countDown();
                }
            }
        });
        long end = Instant.now().toEpochMilli() + 2000;
        while (!done.await(10, TimeUnit.MILLISECONDS) && Instant.now().toEpochMilli() < end) {
            tick();
        }
    }

    /**
     * Depth first through the title area, the content and the commands' buttons; by name (a component that the code
     * builds has none: by its style name), then (text) by text or by its command.
     */
    private static j find(k parent, String name, boolean text) {
        for (k part : parts(parent)) {
            for (int i = 0; part != null && i < part.by(); i++) {
                j c = part.b(i);
                if (c == null || !c.aY()) {
                    continue;
                }
                if (name.equalsIgnoreCase(c.bf()) || c.bf() == null && name.equalsIgnoreCase(c.ae())
                        || text && (name.equalsIgnoreCase(text(c)) || c instanceof d_2 && ((d_2) c).F() != null
                        && name.equalsIgnoreCase(((d_2) c).F().b()))) {
                    return c;
                }
                j inside = c instanceof k ? find((k) c, name, text) : null;
                if (inside != null) {
                    return inside;
                }
            }
        }
        return null;
    }

    /** A form's children stand in three containers of its own. */
    private static k[] parts(k parent) {
        if (!(parent instanceof r)) {
            return new k[] {parent};
        }
        r form = (r) parent;
        return new k[] {form.bG(), form.bB(), form.cz() > 0 ? form.cH() : null};
    }

    private static w findEntry(k parent, String name) {
        for (k part : parts(parent)) {
            for (int i = 0; part != null && i < part.by(); i++) {
                j c = part.b(i);
                w found = c == null || !c.aY() ? null : c instanceof w ? (entry((w) c, name) >= 0 ? (w) c : null)
                        : c instanceof k ? findEntry((k) c, name) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int entry(w list, String name) {
        for (int i = 0; list.I() != null && i < list.x(); i++) {
            String shown = n.cellText(list, i);
            if (name.equalsIgnoreCase(String.valueOf(list.I().a(i)))
                    || shown != null && (" / " + shown + " / ").toLowerCase().contains(" / " + name.toLowerCase() + " / ")) {
                return i;
            }
        }
        return -1;
    }

    // The UI layer stand-in's package-private hooks for typed input (a person's touch and typing).
    private static final Method PRESS = method(j.class, "press");
    private static final Method EDIT = method(ai.class, "edit", String.class);
    private static final Method SELECT = method(w.class, "select", int.class);

    private static Method method(Class<?> owner, String name, Class<?>... types) {
        try {
            Method m = owner.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void hook(Method m, Object target, Object... args) {
        try {
            m.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
