// The host's part, not the app's: the device that runs the app under Robolectric, with its screen and touch. The
// launcher and the job tests act through it on the screen that the UI layer stand-in shows.
package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.codename1.l.ai;
import com.codename1.l.d_2;
import com.codename1.l.h_2;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.n;
import com.codename1.l.r;
import com.codename1.l.v;
import com.codename1.l.w;
import com.google.a.l;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.android.BarcodeScanner;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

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
            pointAt(serviceUrl.substring(0, serviceUrl.indexOf('/', "http://".length())));
        }
        // Robolectric's clock starts in 1970 and stands still; the device's clock shows the time of day and runs.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        mediaPlayer();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return new AppHost(Robolectric.buildActivity(main, launch).create().start().resume().visible());
    }

    /**
     * The device's media player plays a sound that the app hands it by file descriptor (its res/raw sounds) for as long
     * as the sound lasts, read from the file as the device does; Robolectric's player has to be told that length.
     */
    private static void mediaPlayer() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String source = fd + "@" + offset;
            try {
                FileInputStream in = new FileInputStream(fd); // not closed: the descriptor is the app's
                in.getChannel().position(offset);
                AudioInputStream sound = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(
                        (int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate()), 0));
            } catch (IOException | UnsupportedAudioFileException e) {
                ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException(e));
            }
            return source;
        });
    }

    /**
     * The other settings that name the parking service on this machine (res/values/strings.xml: terms page, QR code
     * generator, splash images' download prefix) name the stand-in at origin (http://host:port) instead.
     */
    private static void pointAt(String origin) {
        Context context = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"TC-URL", "QRCodeGen-URL", "Download-File-Prefix"}) {
            String value = context.getString(context.getResources().getIdentifier("XParking" + name.replace("-", ""),
                    "string", context.getPackageName()));
            System.setProperty("X-Parking-" + name, value.replace("http://127.0.0.1:8080", origin));
        }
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
        back(app.get());
    }

    /** The device's back key on that activity. */
    public static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        tick();
    }

    /**
     * Waits (at most 5 s) until the app starts one of its own activities for requestCode, and runs it in front of the
     * app as the device does; null if it starts none.
     */
    public ActivityController<? extends Activity> started(int requestCode) throws Exception {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 100 && (started == null || started.requestCode != requestCode); i++) {
            idle(50);
            started = shadowOf(app.get()).getNextStartedActivityForResult();
        }
        if (started == null || started.requestCode != requestCode) {
            return null;
        }
        app.pause();
        Class<?> kind = Class.forName(started.intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(kind.asSubclass(Activity.class), started.intent).setup();
        app.stop();
        return screen;
    }

    /** The activity has finished: its result goes to the app, which comes back to the front. */
    public void returned(ActivityController<? extends Activity> screen) {
        ShadowActivity done = shadowOf(screen.get());
        screen.pause();
        shadowOf(app.get()).receiveResult(screen.get().getIntent(), done.getResultCode(), done.getResultIntent());
        app.restart().resume();
        screen.stop().destroy();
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

    /** How far the device's clock was moved on ahead of the time of day (clock). */
    private static long ahead;

    /** Moves the device's clock on by ms; what falls due meanwhile (timers, alarms) runs, and the clock runs on. */
    public static void clock(long ms) {
        ahead += ms;
        tick();
    }

    /** The main thread's part: the clock keeps up with the time of day and the main looper runs what is due. */
    public static void tick() {
        long behind = Instant.now().toEpochMilli() + ahead - SystemClock.uptimeMillis();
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

    /** Gives the device a camera, for the app's scanner, and a camera app that takes photos for other apps. */
    public static void camera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.CaptureActivity");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.addActivityIfNotPresent(camera);
        device.addIntentFilterForActivity(camera, capture);
    }

    /**
     * The camera shows the app's waiting scanner (the now-cam task, its screen showing) a code holding text; false if
     * none waits.
     */
    public boolean scan(String text) {
        try {
            Field pending = ConnectionManager.class.getDeclaredField("pendingTasks");
            pending.setAccessible(true);
            for (Object task : ((Vector<?>) pending.get(null)).toArray()) {
                if (task instanceof BarcodeScanner && ((BarcodeScanner) task).c() != null
                        && ((BarcodeScanner) task).c().getVisibility() == View.VISIBLE) {
                    ((BarcodeScanner) task).a(new l(text), null);
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers the app's last permission request as the platform does: the dialog's result, which also ends the
     * activity's open request; allow grants the permissions first.
     */
    public void answerPermissions(boolean allow) {
        PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(app.get()).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                Activity.RESULT_OK, answer);
    }

    /**
     * The camera app answers the app's capture request (MediaStore.ACTION_IMAGE_CAPTURE), after which the app, stopped
     * meanwhile, comes back to the front: taken, it stores a small placeholder photo (a blue rectangle on grey) where
     * the app asked for it.
     */
    public void photo(Intent capture, boolean taken) {
        if (taken) {
            BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = photo.createGraphics();
            g.setColor(java.awt.Color.LIGHT_GRAY);
            g.fillRect(0, 0, 64, 48);
            g.setColor(java.awt.Color.BLUE);
            g.fillRect(16, 12, 32, 24);
            g.dispose();
            try (OutputStream out = app.get().getContentResolver().openOutputStream(
                    (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                ImageIO.write(photo, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        app.restart();
        shadowOf(app.get()).receiveResult(capture, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        app.resume();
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
