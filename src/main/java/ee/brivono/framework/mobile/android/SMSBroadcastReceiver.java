package ee.brivono.framework.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ee.brivono.framework.mobile.net.TextListener;

/**
 * Receives the verification SMS that the Play services SMS retriever broadcasts and hands its text
 * to the listener set last.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {
    private static TextListener listener;

    public static void setListener(TextListener listener) {
        SMSBroadcastReceiver.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
        if (listener != null && message != null) {
            listener.onText(message);
        }
    }
}
