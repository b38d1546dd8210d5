/*
 * Holds the form the app creates and controls it: it builds the form on first start and later
 * reshows the current task instead. It stops the form on pause and drops it on clear, so the next
 * start rebuilds it.
 */
package us.quavemex;

import com.codename1.l.m;
import com.codename1.l.n;
import com.codename1.l.r;

import ee.brivono.framework.mobile.android.AndroidApp;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.menu.Tagged;

public class SessionController {
    private LocationListener2 form;

    public SessionController() {
    }

    public void init(Object context) {
        //DO NOTHING
    }


    public void start(AndroidApp app) {
        // After clear() sets form to null, start skips this branch and creates a fresh form.
        if(form != null) {
            n n1 = n.d();
            if(n1 != null) {
                r r1 = n1.y();
                if(r1 != null) {
                    r1.bM();
                    return;
                }
            }
        }
        form = app.createMainForm();
    }

    public void suspend() {
        r r1 = n.d().y();
        // Only an m that is not Tagged receives bO.
        if(r1 instanceof m && !(r1 instanceof Tagged)) {
            ((m) r1).bO();
        }
    }

    public void clear() {
        form = null;
    }

    public void pause() {
        if(form != null) {
            form.onStop();
        }
    }

    public boolean update(AndroidApp app) {
        if(form != null) {
            form.onUpdate(app.getIntentRequest(), false);
        }
        // Always false, so the activity's run() still reaches start unless it restored a task.
        return false;
    }

}
