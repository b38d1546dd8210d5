/*
 * A broadcast receiver whose onReceive is empty, so it ignores every broadcast it is given.
 */
package ee.brivono.framework.mobile.android.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MultipleAnalyticsTrackersReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
