// The host's part, not the app's: starts the parking service stand-in and the app under Robolectric, and stands in for
// the device's screen and touch: lines typed on standard input act on the screen that the UI layer stand-in prints.
package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import com.codename1.l.ai;
import com.codename1.l.h_2;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.n;
import com.codename1.l.r;
import com.codename1.l.v;
import com.codename1.l.w;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.parking.ParkingServiceStub;

/**
 * Run with {@code java ... stub.launcher.AppLauncher [port]} (README, "Starting the program"), not by surefire.
 * Lines: press NAME, type NAME TEXT, select NAME INDEX, back, screen, intent stop|extend|boot|tag URL, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final String HELP = "press NAME | type NAME TEXT | select NAME INDEX | back | screen"
            + " | intent stop|extend|boot|tag URL | quit";

    /** Starts the parking service stand-in (port 0 or none: a free one), then the app pointed at it, until quit. */
    public static void main(String[] args) throws Exception {
        ParkingServiceStub service = ParkingServiceStub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.setProperty("X-Parking-Service-URL", service.getUrl());
        System.out.println("parking service stand-in: " + service.getUrl());
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        service.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private ActivityController<? extends Activity> app;

    @Test
    public void run() throws Exception {
        // Robolectric's clock starts in 1970 and stands still; the device's clock shows the time of day and runs.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // the manifest's launcher activity (MobileNOWUSMainActivity), started as the home screen starts it
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        app = Robolectric.buildActivity(main, launch).create().start().resume().visible();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add("quit");
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        // typed lines don't show when standard input is a file or a pipe
        boolean echo = System.console() == null;
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            tick();
            if (line == null || line.trim().length() == 0) {
                continue;
            }
            line = line.trim();
            if (echo) {
                System.out.println("> " + line);
            }
            if (line.equals("quit")) {
                return;
            }
            try {
                act(line);
            } catch (RuntimeException e) {
                System.out.println(HELP);
            }
        }
    }

    /** The main thread's part: the clock keeps up with the time of day and the main looper runs what is due. */
    private static void tick() {
        long behind = Instant.now().toEpochMilli() - SystemClock.uptimeMillis();
        if (behind > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void act(String line) throws InterruptedException {
        String[] words = line.split("\\s+", 2);
        final String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("press")) {
            onScreen(new Runnable() {
                public void run() {
                    press(rest);
                }
            });
        } else if (words[0].equals("type")) {
            final String[] field = rest.split("\\s+", 2);
            onScreen(new Runnable() {
                public void run() {
                    j c = find(n.d().y(), field[0], false);
                    if (c instanceof ai) {
                        hook(EDIT, c, field.length > 1 ? field[1] : "");
                    } else {
                        System.out.println("no text field " + field[0] + " on this screen");
                    }
                }
            });
        } else if (words[0].equals("select")) {
            final String name = rest.substring(0, rest.lastIndexOf(' ')).trim();
            final int index = Integer.parseInt(rest.substring(rest.lastIndexOf(' ') + 1));
            onScreen(new Runnable() {
                public void run() {
                    j c = find(n.d().y(), name, false);
                    if (c instanceof w && index >= 0 && index < ((w) c).x()) {
                        hook(SELECT, c, index);
                    } else {
                        System.out.println("no list " + name + " with an entry " + index + " on this screen");
                    }
                }
            });
        } else if (words[0].equals("back")) {
            app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (words[0].equals("screen")) {
            onScreen(new Runnable() {
                public void run() {
                    n.d().printCurrent();
                }
            });
        } else if (words[0].equals("intent")) {
            intent(rest);
        } else {
            System.out.println(HELP);
        }
    }

    /**
     * stop / extend: the person taps that action of the app's reminder notification; boot: the device has started;
     * tag URL: an NFC tag holding URL is read.
     */
    private void intent(String what) {
        Context context = app.get();
        if (what.equals("boot")) {
            context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (what.startsWith("tag ")) {
            app.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(what.substring(4).trim())));
        } else if (what.equals("stop") || what.equals("extend")) {
            String action = what.equals("stop") ? "actionStopParking" : "actionExtendParking";
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification shown : notifications.getActiveNotifications()) {
                Notification.Action[] actions = shown.getNotification().actions;
                for (int i = 0; actions != null && i < actions.length; i++) {
                    Intent tapped = shadowOf(actions[i].actionIntent).getSavedIntent();
                    if (action.equals(tapped.getAction())) {
                        app.newIntent(tapped);
                        return;
                    }
                }
            }
            System.out.println("no reminder notification with a " + what + " action");
        } else {
            System.out.println(HELP);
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

    /** A button, command, component or list entry of the current screen, by name or by its text. */
    private static void press(String name) {
        r screen = n.d().y();
        j c = find(screen, name, true);
        if (c != null) {
            hook(PRESS, c);
            return;
        }
        w list = findEntry(screen, name);
        if (list != null) {
            hook(SELECT, list, entry(list, name));
            return;
        }
        System.out.println("no " + name + " on this screen");
    }

    /** Depth first through the title area, the content and the commands' buttons; by name, then (text) by text. */
    private static j find(k parent, String name, boolean text) {
        for (k part : parts(parent)) {
            for (int i = 0; part != null && i < part.by(); i++) {
                j c = part.b(i);
                if (c == null || !c.aY()) {
                    continue;
                }
                if (name.equalsIgnoreCase(c.bf()) || text && name.equalsIgnoreCase(text(c))) {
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

    private static String text(j c) {
        return c instanceof v ? ((v) c).bw() : c instanceof h_2 ? ((h_2) c).bz() : c instanceof ai ? ((ai) c).v() : null;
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
            if (name.equalsIgnoreCase(String.valueOf(list.I().a(i)))) {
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
