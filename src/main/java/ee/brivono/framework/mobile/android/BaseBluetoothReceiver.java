/*
 * Empty abstract broadcast receiver with no behaviour of its own.
 */
package ee.brivono.framework.mobile.android;

import android.content.BroadcastReceiver;

public abstract class BaseBluetoothReceiver extends BroadcastReceiver {
}
