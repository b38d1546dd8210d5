package ee.brivono.framework.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.codename1.l.r;

public class MobileAppTest {
    private static final String TEXTS = "<resources><l10n name=\"Texts\">"
            + "<lang code=\"en\"><text key=\"hello\" value=\"Hello\"/></lang>"
            + "<lang code=\"fr\"><text key=\"hello\" value=\"Bonjour\"/></lang>"
            + "<lang code=\"ee\"><text key=\"hello\" value=\"Tere\"/></lang>"
            + "</l10n></resources>";

    private final Locale savedLocale = Locale.getDefault();
    private MobileApp app;

    private MobileApp start(String localeMap) {
        app = new MobileApp(new com.codename1.l.h.e(), new MobileApp.FormListener() {
            public void beforeShow(r f) {
            }

            public void afterShow(r f) {
            }
        }, localeMap, null, false);
        return app;
    }

    private String greetingAfterLoad() throws Exception {
        app.loadResources(com.codename1.l.h.d.c(new ByteArrayInputStream(TEXTS.getBytes("UTF-8"))), null, null, false);
        return com.codename1.l.f.g.a().c("hello", null);
    }

    @After
    public void tearDown() {
        Locale.setDefault(savedLocale);
        if (app != null) {
            app.destroy();
        }
    }

    @Test
    public void queueRunsTasksInOrderAndAFailureDoesNotStopIt() throws Exception {
        start(null);
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        app.enqueueTask(step(ran, "a", null));
        app.enqueueTask(new MobileApp.ThrowingRunnable() {
            public void run() throws Exception {
                throw new Exception("task failed on purpose");
            }
        });
        app.enqueueTask(step(ran, "b", null));
        app.enqueueTask(step(ran, "c", done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // the queue ran empty; a task queued now must still run
        final CountDownLatch later = new CountDownLatch(1);
        app.enqueueTask(step(ran, "d", later));
        assertTrue(later.await(5, TimeUnit.SECONDS));
        assertEquals("[a, b, c, d]", ran.toString());
    }

    private static MobileApp.ThrowingRunnable step(final List<String> ran, final String name, final CountDownLatch done) {
        return new MobileApp.ThrowingRunnable() {
            public void run() {
                ran.add(name);
                if (done != null) {
                    done.countDown();
                }
            }
        };
    }

    @Test
    public void localeIsMappedThroughTheTranslationMap() throws Exception {
        Locale.setDefault(new Locale("et", "EE"));
        start("lv-LV:lv;et-EE,et:ee");
        assertEquals("Tere", greetingAfterLoad());
    }

    @Test
    public void unmappedLocaleKeepsItsLanguageAndMissingTextsFallBackToEnglish() throws Exception {
        Locale.setDefault(new Locale("fr", "CA"));
        start("et-EE:ee");
        assertEquals("Bonjour", greetingAfterLoad());
        app.destroy();
        Locale.setDefault(new Locale("de", "DE"));
        start(null);
        assertEquals("Hello", greetingAfterLoad());
    }

    @Test
    public void failedTaskReportsItsErrorAndAStaleTaskRunsNothing() throws Exception {
        start(null);
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final Exception failure = new Exception("no network");
        final Exception[] reported = new Exception[1];
        final CountDownLatch finished = new CountDownLatch(1);
        MobileApp.TaskCallback callback = new MobileApp.TaskCallback() {
            public void onStart(MobileApp.CancellableTask task, Object argument) {
                calls.add("start " + argument);
            }

            public void doInBackground(MobileApp.CancellableTask task, Object argument) throws Exception {
                calls.add("background");
                throw failure;
            }

            public void onSuccess(MobileApp.CancellableTask task, Object argument) {
                calls.add("success");
                finished.countDown();
            }

            public void onError(MobileApp.CancellableTask task, Object argument, Exception error) {
                reported[0] = error;
                calls.add("error");
                finished.countDown();
            }
        };
        MobileApp.CancellableTask task = new MobileApp.CancellableTask(app, callback);
        assertTrue(task.start2("x"));
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertSame(failure, reported[0]);
        assertEquals("[start x, background, error]", calls.toString());

        calls.clear();
        MobileApp.CancellableTask stale = new MobileApp.CancellableTask(app, callback);
        app.invalidate();
        stale.run();
        assertEquals("[]", calls.toString());
    }
}
