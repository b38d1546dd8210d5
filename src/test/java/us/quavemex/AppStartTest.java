package us.quavemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.codename1.l.d_2;
import com.codename1.l.n;
import com.codename1.l.r;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the activity starts the controller, which shows the bundle's first form; its buttons reach the controller's hooks. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnTheSplashFormBuiltFromTheBundle() throws Exception {
        Robolectric.buildActivity(MobileNOWUSMainActivity.class).create().start().resume();

        r splash = awaitForm("splashScreen");
        MobileApp engine = (MobileApp) StringUtil.cacheGet("LWUITUtilInstance");
        assertNotNull(engine.findButton("splashRegisterButton", splash));
        final d_2 login = engine.findButton("splashLoginButton", splash);
        assertTrue(login.bw().length() > 0);

        n.d().c(new Runnable() {
            public void run() {
                login.w();
                login.x();
            }
        });
        awaitForm("settingsForm");
        assertNotNull(engine.findTextField("phoneNoField", n.d().y()));
    }

    private static r awaitForm(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        r form = n.d().y();
        while ((form == null || !name.equals(form.bf())) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            form = n.d().y();
        }
        assertNotNull("no form shown", form);
        assertEquals(name, form.bf());
        return form;
    }
}
