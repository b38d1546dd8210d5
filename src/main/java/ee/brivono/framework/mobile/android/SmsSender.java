/*
 * Hands an SMS to another app on the device under the sms scheme. run2 takes an SmsMessage and
 * builds an ACTION_SENDTO intent addressed to the recipient, with the body as an extra. It starts
 * that intent on the UI thread and blocks until the runnable has run. It then returns the body, or
 * throws an IOException when no activity can handle the intent.
 */
package ee.brivono.framework.mobile.android;

import android.content.Intent;
import android.net.Uri;

import ee.brivono.framework.mobile.BaseTask;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.net.SmsMessage;

import java.io.IOException;

public class SmsSender extends BaseTask {

    public static void registerSms() {

        new SmsFactory("sms");
    }

    public SmsSender(final String url) {
        super(url);
    }

    @Override
    public Object run2(final Object o) throws Exception {

        final SmsMessage msg = (SmsMessage) o;

        // Cast to AndroidApp, so the object stored under appClassInstance must be one.
        final AndroidApp app = (AndroidApp) StringUtil.cacheGet("appClassInstance");

        // A one-slot array lets the UI-thread runnable hand its error back to the waiting thread.
        final IOException[] exception = new IOException[1];

        Runnable showHint = new Runnable() {

            @Override
            public void run() {

                Uri uri = Uri.parse("smsto:" + msg.getRecipient());
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", msg.getBody());

                if (intent.resolveActivity(app.getPackageManager()) != null) {
                    app.startActivity(intent);
                } else {
                    exception[0] = new IOException("SMS-there is not app to send sms");
                }

                synchronized (this) {
                    notify();
                }
            }
        };

        // The lock is held before posting, so the runnable's notify cannot run until wait has
        // released the lock, and the wake-up is not lost.
        synchronized (showHint) {

            app.runOnUiThread(showHint);
            showHint.wait();
        }

        if (exception[0] != null) {
            throw exception[0];
        }
        return msg.getBody();
    }

    @Override
    public void close2() throws IOException {
    }

    private static class SmsFactory extends ConnectionManager.ProtocolHandler {

        public SmsFactory(final String p) {
            super(p);
        }

        @Override
        public Task open(final String url) {
            return new SmsSender(url);
        }
    }
}
