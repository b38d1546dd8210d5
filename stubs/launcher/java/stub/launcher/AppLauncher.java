// The host's part, not the app's: starts the parking service stand-in and the app under Robolectric, and stands in for
// the device's screen and touch: lines typed on standard input act on the screen that the UI layer stand-in prints.
package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.MediaStore;
import android.location.Location;
import android.location.LocationManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Deque;
import java.util.Scanner;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.parking.app.XmlRequestHelper;

import ee.brivono.framework.mobile.android.ParkingReminderCommand;
import ee.brivono.framework.mobile.android.render.BitmapButton;
import ee.brivono.framework.mobile.android.render.StyledButton;
import ee.brivono.framework.mobile.android.render.TabBar;
import ee.brivono.framework.mobile.android.render.TabButton;
import ee.brivono.framework.mobile.android.webview.ButtonSkin;
import ee.brivono.framework.mobile.model.BookingResult;
import ee.brivono.framework.mobile.model.ParkingSession;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.parking.ParkingServiceStub;

/**
 * Run with {@code java ... stub.launcher.AppLauncher [port]} (README, "Starting the program"), not by surefire.
 * Lines: press NAME, type NAME TEXT, select NAME INDEX, back, screen, intent stop|extend|boot|tag URL|push TITLE|TEXT
 * |request VALUE, clock MINUTES, scan TEXT, location LAT LON, home, notifications, alarm, tap N, other PIN ZONE PLATE MINUTES, quit.
 */
@RunWith(RobolectricTestRunner.class)
// the app's own classes read the device's clock (Robolectric's), which clock MINUTES moves on
@Config(instrumentedPackages = {"com.app.", "com.b.", "com.parking.", "com.selvevia.", "ee.brivono.", "us.quavemex."})
public class AppLauncher {
    private static final String HELP = "press NAME | type NAME TEXT | select NAME INDEX | back | screen"
            + " | intent stop|extend|boot|tag URL|push TITLE|TEXT|request VALUE | clock MINUTES | scan TEXT"
            + " | location LAT LON | home | notifications | alarm | tap N | other PIN ZONE PLATE MINUTES | quit";
    /** The device's own number (its SIM card's). */
    static final String PHONE = "+12175550123";
    /** Where main hands the parking service's SMS numbers to the app's side (another class loader: Robolectric's). */
    private static final String GATEWAY = "stub.launcher.sms";

    /** Starts the parking service stand-in (port 0 or none: a free one), then the app pointed at it, until quit. */
    public static void main(String[] args) throws Exception {
        ParkingServiceStub service = ParkingServiceStub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.setProperty("X-Parking-Service-URL", service.getUrl());
        System.getProperties().put(GATEWAY, (Function<String[], String>) sms -> service.receiveSms(sms[0], sms[1], sms[2]));
        System.out.println("parking service stand-in: " + service.getUrl() + "; the device's number: " + PHONE);
        System.out.println("lines: " + HELP);
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        service.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private AppHost app;
    /** Another app's screen in front of the app (a permission dialog, the messaging app that it opened), or null. */
    private Intent otherApp;
    /** The platform's last dialog and toast that the app showed. */
    private AlertDialog dialog;
    private Toast toast;
    /** The app's own activities in front of its main one (the web view, the support desk), the top one first. */
    private final Deque<ActivityController<? extends Activity>> own = new ArrayDeque<ActivityController<? extends Activity>>();
    /** Each one's request code (-1: started for no result). */
    private final Deque<Integer> requests = new ArrayDeque<Integer>();

    @Test
    public void run() throws Exception {
        app = AppHost.start(System.getProperty("X-Parking-Service-URL"));
        // a phone: a SIM card, and a messaging app for the texts that apps hand to it
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager device = shadowOf(context.getPackageManager());
        device.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
        ComponentName messaging = new ComponentName("com.android.messaging", "com.android.messaging.ComposeActivity");
        IntentFilter sms = new IntentFilter(Intent.ACTION_SENDTO);
        sms.addCategory(Intent.CATEGORY_DEFAULT);
        sms.addDataScheme("smsto");
        device.addActivityIfNotPresent(messaging);
        device.addIntentFilterForActivity(messaging, sms);
        // Bluetooth, off, with two car radios paired; alarms go off when the device's clock reaches them
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(car).setName("My car");
        BluetoothDevice van = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(van).setName("Van");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(car, van)));
        ShadowAlarmManager.setAutoSchedule(true);
        AppHost.camera();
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
            AppHost.tick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (opened != null && opened.getComponent() != null) {
                startOwn(opened);
            } else if (opened != null && otherApp == null) {
                // another app's screen comes to the front: the app pauses, and stops unless it is a system dialog
                otherApp = opened;
                app.activity().pause();
                if (!asksPermission() && !asksBluetooth()) {
                    app.activity().stop();
                }
                printOtherApp();
            }
            while (!own.isEmpty() && own.peek().get().isFinishing()) {
                closeOwn();
            }
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                printDialog();
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
            }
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

    private void act(String line) throws InterruptedException {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("clock")) {
            clock(rest);
            return;
        }
        if (otherApp != null) {
            otherApp(words[0], rest);
        } else if (!own.isEmpty()) {
            ownActivity(words[0], rest);
        } else if (dialog != null && dialog.isShowing()) {
            dialog(words[0], rest);
        } else if (words[0].equals("press")) {
            if (!app.press(rest)) {
                System.out.println("no " + rest + " on this screen");
            }
        } else if (words[0].equals("type")) {
            String[] field = rest.split("\\s+", 2);
            if (!app.type(field[0], field.length > 1 ? field[1] : "")) {
                System.out.println("no text field " + field[0] + " on this screen");
            }
        } else if (words[0].equals("select")) {
            String name = rest.substring(0, rest.lastIndexOf(' ')).trim();
            int index = Integer.parseInt(rest.substring(rest.lastIndexOf(' ') + 1));
            if (!app.select(name, index)) {
                System.out.println("no list " + name + " with an entry " + index + " on this screen");
            }
        } else if (words[0].equals("back")) {
            app.back();
        } else if (words[0].equals("screen")) {
            app.screen();
        } else if (words[0].equals("intent")) {
            intent(rest);
        } else if (words[0].equals("scan")) {
            scan(rest);
        } else if (words[0].equals("location")) {
            location(rest);
        } else if (words[0].equals("home")) {
            home();
        } else if (words[0].equals("notifications")) {
            notifications();
        } else if (words[0].equals("alarm")) {
            alarm();
        } else if (words[0].equals("tap")) {
            tap(Integer.parseInt(rest));
        } else if (words[0].equals("other")) {
            otherDevice(rest);
        } else {
            System.out.println(HELP);
        }
    }

    /** scan TEXT: the camera shows the waiting scanner a code holding TEXT, which its decoder reads. */
    private void scan(String text) throws InterruptedException {
        if (!app.scan(text)) {
            System.out.println("no scanner is waiting for a code");
        }
    }

    private boolean asksPermission() {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(otherApp.getAction());
    }

    /** The system's dialog that asks to turn Bluetooth on. */
    private boolean asksBluetooth() {
        return BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(otherApp.getAction());
    }

    /** The e-mail inside the chooser that the app opened (null if it holds none). */
    private MailTo mail() {
        Intent inside = Intent.ACTION_CHOOSER.equals(otherApp.getAction()) ? otherApp.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        return inside != null && inside.getData() != null && MailTo.isMailTo(inside.getData().toString())
                ? MailTo.parse(inside.getData().toString()) : null;
    }

    /** The other app's screen: a permission dialog, or the messaging app with the text that the app handed to it. */
    private void printOtherApp() {
        if (asksPermission()) {
            PermissionsRequest asked = shadowOf(app.activity().get()).getLastRequestedPermission();
            System.out.println("== Permission dialog: allow the app " + Arrays.toString(asked.requestedPermissions)
                    + "? ==\n  Button Allow\n  Button Deny");
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(otherApp.getAction())) {
            System.out.println("== Camera app: take a photo ==\n  Button Shutter");
        } else if (Intent.ACTION_SENDTO.equals(otherApp.getAction())) {
            System.out.println("== Messaging app: new message to " + otherApp.getData().getSchemeSpecificPart()
                    + " ==\n"
                    + "  TextField message \"" + otherApp.getStringExtra("sms_body") + "\"\n  Button Send");
        } else if (asksBluetooth()) {
            System.out.println("== System dialog: an app wants to turn on Bluetooth ==\n  Button Allow\n  Button Deny");
        } else if (mail() != null) {
            System.out.println("== Chooser \"" + otherApp.getStringExtra(Intent.EXTRA_TITLE) + "\": an e-mail to "
                    + mail().getTo() + " ==\n  Subject \"" + mail().getSubject() + "\"\n  Text \""
                    + (mail().getBody() == null ? "" : mail().getBody()) + "\"");
        } else if (Intent.ACTION_VIEW.equals(otherApp.getAction()) && otherApp.getData() != null
                && otherApp.getData().getScheme().startsWith("http")) {
            printPage("Browser", otherApp.getDataString(), page(otherApp.getDataString()));
        } else {
            System.out.println("== Another app: " + otherApp.toUri(0) + " ==");
        }
    }

    /**
     * The other app in front: Allow / Deny answer a permission dialog, Send sends the message (from this phone to the
     * service's number) and shows the service's answer, back returns to the app.
     */
    @SuppressWarnings("unchecked")
    private void otherApp(String word, String rest) throws InterruptedException {
        boolean press = word.equals("press");
        boolean answer = word.equals("back") || press && (rest.equalsIgnoreCase("Allow") || rest.equalsIgnoreCase("Deny"));
        if (asksPermission() && answer) {
            app.answerPermissions(press && rest.equalsIgnoreCase("Allow"));
            backToApp();
        } else if (asksBluetooth() && answer) {
            // Allow turns the radio on; the app gets the answer as it comes back to the front
            boolean allow = press && rest.equalsIgnoreCase("Allow");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(allow);
            shadowOf(app.activity().get()).receiveResult(otherApp, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            backToApp();
        } else if (press && rest.equalsIgnoreCase("Send") && Intent.ACTION_SENDTO.equals(otherApp.getAction())) {
            Function<String[], String> gateway = (Function<String[], String>) System.getProperties().get(GATEWAY);
            String to = otherApp.getData().getSchemeSpecificPart();
            String reply = gateway.apply(new String[] {PHONE, to, otherApp.getStringExtra("sms_body")});
            System.out.println("message sent");
            if (reply != null) {
                System.out.println("SMS from " + to + ": " + reply);
            }
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(otherApp.getAction()) && (word.equals("back")
                || press && rest.equalsIgnoreCase("Shutter"))) {
            photo(press);
        } else if (word.equals("back")) {
            backToApp();
        } else if (word.equals("screen")) {
            printOtherApp();
        } else {
            System.out.println("another app is in front: press Allow | press Deny | press Send | back | screen");
        }
    }

    private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
        DialogInterface.BUTTON_NEUTRAL};

    /** A dialog of the platform's (not the UI layer's) that the app shows: its title, message, items and buttons. */
    private void printDialog() {
        StringBuilder out = new StringBuilder("== Android dialog \"").append(shadowOf(dialog).getTitle());
        out.append("\" ==\n");
        if (shadowOf(dialog).getMessage() != null && shadowOf(dialog).getMessage().length() > 0) {
            out.append("  Message \"").append(shadowOf(dialog).getMessage()).append("\"\n");
        }
        CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
        for (int i = 0; items != null && i < items.length; i++) {
            out.append("  - ").append(items[i]).append('\n');
        }
        EditText text = find(dialog.getWindow().getDecorView(), EditText.class);
        if (text != null) {
            out.append("  TextField text \"").append(text.getText()).append("\"\n");
        }
        CheckBox check = find(dialog.getWindow().getDecorView(), CheckBox.class);
        if (check != null) {
            out.append("  CheckBox \"").append(check.getText()).append(check.isChecked() ? "\" [selected]\n" : "\"\n");
        }
        for (int which : BUTTONS) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == Button.VISIBLE && button.getText().length() > 0) {
                out.append("  Button \"").append(button.getText()).append("\"\n");
            }
        }
        System.out.print(out);
    }

    /** The view of that kind that the app put in the dialog (a text box, a check box), or null. */
    private static <T extends View> T find(View view, Class<T> kind) {
        if (kind.isInstance(view)) {
            return kind.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog in front: press a button, an item or its check box by its text, type text, back cancels it. */
    private void dialog(String word, String rest) throws InterruptedException {
        EditText text = find(dialog.getWindow().getDecorView(), EditText.class);
        CheckBox check = find(dialog.getWindow().getDecorView(), CheckBox.class);
        if (word.equals("type") && text != null && rest.startsWith("text ")) {
            text.setText(rest.substring(5));
        } else if (word.equals("press") && check != null && rest.equalsIgnoreCase(check.getText().toString())) {
            check.performClick();
        } else if (word.equals("press")) {
            CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (rest.equalsIgnoreCase(items[i].toString())) {
                    shadowOf(dialog).clickOnItem(i);
                    return;
                }
            }
            for (int which : BUTTONS) {
                Button button = dialog.getButton(which);
                if (button != null && rest.equalsIgnoreCase(button.getText().toString())) {
                    button.performClick();
                    return;
                }
            }
            System.out.println("no " + rest + " in this dialog");
        } else if (word.equals("back")) {
            if (shadowOf(dialog).isCancelable()) {
                dialog.cancel();
            }
        } else if (word.equals("screen")) {
            printDialog();
        } else {
            System.out.println("a dialog is in front: press BUTTON | press ITEM | press CHECKBOX | type text TEXT | back"
                    + " | screen");
        }
    }

    /** The activity in front: the top one of the app's own, or its main one. */
    private ActivityController<? extends Activity> front() {
        return own.isEmpty() ? app.activity() : own.peek();
    }

    /** The app starts one of its own activities: it comes to the front as on the device, the one below stops. */
    private void startOwn(Intent intent) throws Exception {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(app.activity().get()).getNextStartedActivityForResult();
        } while (started != null && started.intent != intent);
        ActivityController<? extends Activity> below = front();
        below.pause();
        Class<? extends Activity> kind = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        try {
            own.push(Robolectric.buildActivity(kind, intent).setup());
        } catch (RuntimeException e) {
            System.out.println("(the app opens " + kind.getSimpleName() + ", which fails here: " + e + ")");
            below.resume();
            return;
        }
        requests.push(started == null ? -1 : started.requestCode);
        below.stop();
        if (!own.peek().get().isFinishing()) {
            printOwn();
        }
    }

    /** The activity in front has finished: its result goes to the one below, which comes back to the front. */
    private void closeOwn() {
        ActivityController<? extends Activity> done = own.pop();
        int request = requests.pop();
        ActivityController<? extends Activity> below = front();
        done.pause();
        if (request >= 0) {
            ShadowActivity result = shadowOf(done.get());
            shadowOf(below.get()).receiveResult(done.get().getIntent(), result.getResultCode(), result.getResultIntent());
        }
        below.restart().resume();
        done.stop().destroy();
        if (!own.isEmpty()) {
            printOwn();
        }
    }

    /**
     * The app's own activity in front: a web view prints its title, address and the page's text as the service
     * serves it; another activity its texts, text fields (by their hint) and buttons.
     */
    private void printOwn() {
        Activity activity = own.peek().get();
        View root = activity.getWindow().getDecorView();
        WebView web = find(root, WebView.class);
        if (web != null) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
            String url = data != null ? data.baseUrl : shadowOf(web).getLastLoadedUrl();
            printPage("Web view", url, data != null ? data.data : page(url));
        } else {
            System.out.println("== Activity " + activity.getClass().getSimpleName() + " ==");
        }
        printViews(root);
    }

    /** A web page: its title (or first heading), address and text without tags. */
    private static void printPage(String kind, String url, String page) {
        String title = page.replaceAll("(?s).*?<(title|h\\d)>(.*?)</\\1>.*|.*", "$2");
        System.out.println("== " + kind + " \"" + title + "\": " + url + " ==");
        System.out.println("  " + page.replaceAll("(?s)<(head|script|style).*?</\\1>", "").replaceAll("<[^>]*>", "\n")
                .replaceAll("[ \t]+", " ").trim().replaceAll("\\s*\n\\s*", "\n  "));
    }

    /** The page as served, or what went wrong. */
    private static String page(String url) {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        } catch (Exception e) {
            return "(" + e + ")";
        }
    }

    private static void printViews(View view) {
        if (view.getVisibility() != View.VISIBLE || view instanceof WebView) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("  TextField " + ((EditText) view).getHint() + " \"" + ((EditText) view).getText() + "\"");
        } else if (view instanceof Button || view instanceof TextView && view.isClickable()) {
            System.out.println("  Button \"" + label(view) + "\"");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  Label \"" + ((TextView) view).getText() + "\"");
        } else if (!(view instanceof ViewGroup) && view.isClickable() && view.getContentDescription() != null) {
            System.out.println("  Button \"" + view.getContentDescription() + "\"");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printViews(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * A button's text, or what it says to a reader; the web view's buttons are drawn: its title bar's left one is
     * upperBackButton, the middle one upperLogoButton, its tabs are named by the commands they stand for, its lower
     * button by the text it draws.
     */
    private static String label(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (view instanceof BitmapButton) {
            return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0
                    ? "upperBackButton" : "upperLogoButton";
        } else if (view instanceof TabButton) {
            return ((TabBar) field(view, "tabBar")).getIds()[((ViewGroup) view.getParent()).indexOfChild(view)];
        } else if (view instanceof StyledButton) {
            return ((ButtonSkin) field(view, "source")).getSettings().getTitle();
        }
        return String.valueOf(text != null && text.length() > 0 ? text : view.getContentDescription());
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible view that reads name (a button by its text, a text field by its hint), or null. */
    public static View named(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText ? name.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()))
                : view.isClickable() && name.equalsIgnoreCase(label(view))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = named(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The app's own activity in front: press a button, type into a text field, back is the device's back key. */
    private void ownActivity(String word, String rest) {
        Activity activity = own.peek().get();
        View root = activity.getWindow().getDecorView();
        String[] field = rest.split("\\s+", 2);
        View view = named(root, word.equals("type") ? field[0] : rest);
        if (word.equals("press") && view != null) {
            view.performClick();
            AppHost.tick();
            if (!activity.isFinishing()) {
                printOwn();
            }
        } else if (word.equals("type") && view instanceof EditText) {
            ((EditText) view).setText(field.length > 1 ? field[1] : "");
        } else if (word.equals("back")) {
            AppHost.back(activity);
        } else if (word.equals("screen")) {
            printOwn();
        } else {
            System.out.println("the app's " + activity.getClass().getSimpleName() + " is in front: press BUTTON"
                    + " | type FIELD TEXT | back | screen");
        }
    }

    /**
     * The camera app in front: Shutter stores a small placeholder photo where the app asked for it, back takes none;
     * the app gets the answer as it comes back to the front.
     */
    private void photo(boolean taken) throws InterruptedException {
        Intent asked = otherApp;
        otherApp = null;
        app.photo(asked, taken);
    }

    private void backToApp() throws InterruptedException {
        if (!asksPermission() && !asksBluetooth()) {
            app.activity().restart();
        }
        otherApp = null;
        app.activity().resume();
    }

    /**
     * stop / extend: the actions of the app's reminder notification (ParkingReminderCommand); boot: the device has
     * started; tag URL: an NFC tag holding URL is read; push TITLE|TEXT: a push message is tapped; request VALUE: a
     * widget or shortcut asks for a screen. Android hands an intent to the running app as it does: the activity
     * pauses, gets it, and resumes.
     */
    private void intent(String what) {
        Activity activity = app.activity().get();
        Intent intent;
        if (what.equals("boot")) {
            activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            return;
        } else if (what.startsWith("tag ")) {
            intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(what.substring(4).trim()));
        } else if (what.equals("stop")) {
            intent = ParkingReminderCommand.buildStopIntent(activity, activity.getClass());
        } else if (what.equals("extend")) {
            intent = new Intent(activity, activity.getClass()).setAction("actionExtendParking")
                    .putExtra(activity.getPackageName() + ".intentRequest", "actionExtendParking");
        } else if (what.startsWith("push ")) {
            intent = push(activity.getPackageName(), what.substring(5).split("\\|", 2));
        } else if (what.startsWith("request ")) {
            intent = new Intent(Intent.ACTION_MAIN).putExtra(activity.getPackageName() + ".intentRequest", what.substring(8).trim());
        } else {
            System.out.println(HELP);
            return;
        }
        app.activity().pause().newIntent(intent).resume();
    }

    /** The intent of a tapped push message (AndroidApp.handleIntent): TITLE|TEXT, or TEXT alone. */
    private static Intent push(String prefix, String[] message) {
        return new Intent(prefix + ".showPushNotification").putExtra(prefix + ".viewPushTitle", message.length > 1 ? message[0].trim() : null)
                .putExtra(prefix + ".viewPushMessage", message[message.length - 1].trim());
    }

    /** clock MINUTES: the device's clock moves on, and what falls due meanwhile (timers, alarms) runs. */
    private void clock(String minutes) {
        AppHost.clock(Long.parseLong(minutes.trim()) * 60000);
        System.out.println("the device's clock: " + new Date(ShadowSystem.currentTimeMillis()));
    }

    /** location LAT LON: the device's GPS has a fresh fix there (the app reads it once it may). */
    private void location(String latLon) {
        String[] f = latLon.trim().split("\\s+");
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(Double.parseDouble(f[0]));
        here.setLongitude(Double.parseDouble(f[1]));
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
    }

    /** home: the person goes to the home screen and comes back to the app (it stops, then restarts). */
    private void home() {
        app.activity().pause().stop();
        app.activity().restart().start().resume();
    }

    /** notifications: the app's notifications, numbered for tap N, with their buttons. */
    private void notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] all = manager.getActiveNotifications();
        System.out.println("== Notifications (" + all.length + ") ==");
        for (int i = 0; i < all.length; i++) {
            Notification n = all[i].getNotification();
            StringBuilder line = new StringBuilder("  " + i + " [" + n.getChannelId() + "] \""
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            for (int b = 0; n.actions != null && b < n.actions.length; b++) {
                line.append(b == 0 ? " buttons: " : ", ").append(n.actions[b].title);
            }
            System.out.println(line);
        }
    }

    /** alarm: the next alarm that the app set goes off now (its time is printed) and is taken off. */
    private void alarm() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(manager).getNextScheduledAlarm();
        if (next == null) {
            System.out.println("no alarm is set");
            return;
        }
        System.out.println("alarm set for " + new java.util.Date(next.triggerAtTime) + " goes off");
        manager.cancel(next.operation);
        fire(next.operation);
    }

    /** tap N: the person taps notification N (as numbered by notifications). */
    private void tap(int index) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification tapped = manager.getActiveNotifications()[index];
        if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(tapped.getTag(), tapped.getId());
        }
        fire(tapped.getNotification().contentIntent);
    }

    /** A pending intent is sent: one for the app's activity reaches the running app as Android hands it on. */
    private void fire(PendingIntent pending) {
        if (shadowOf(pending).isActivityIntent()) {
            app.activity().pause().newIntent(shadowOf(pending).getSavedIntent()).resume();
        } else {
            try {
                pending.send();
            } catch (PendingIntent.CanceledException e) {
                System.out.println("cancelled: " + e.getMessage());
            }
        }
    }

    /**
     * other PIN ZONE PLATE MINUTES: another device signed in to this account (the device's number, with PIN) starts
     * parking in ZONE through the service, asking for the driver's consent where the zone asks for it (zone 103).
     */
    private void otherDevice(String args) {
        String[] f = args.trim().split("\\s+");
        Hashtable params = new Hashtable();
        params.put("phoneNo", PHONE.replaceAll("[^0-9]", ""));
        params.put("PIN", f[0]);
        params.put("data", f[1] + "," + f[2] + "," + f[3]);
        params.put("psrAPIOps", "account_fund,payment_start,ask_pay_confirm");
        BookingResult connection = new BookingResult();
        connection.serverUrl = System.getProperty("X-Parking-Service-URL");
        connection.language = "en";
        connection.version = "2.6";
        ParkingSession started = new ParkingSession();
        try {
            XmlRequestHelper.parseXmlResponse("parking_start", params, null, null, started, connection);
            System.out.println(started.isError() ? "the service refused: " + started.errorInfo
                    : "the other device started session " + started.sessionID + " (" + started.status + ")");
        } catch (Exception e) {
            System.out.println("the other device got no answer: " + e);
        }
    }
}
