/*
 * Activity base that hides the window title and offers static helpers to finish an activity with a
 * result carrying the selected tab and, when available, an auth token.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ee.brivono.framework.mobile.data.ChannelRecord;

public abstract class NOWSeparateActivity extends Activity {

	public NOWSeparateActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features before content is set, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

  public static void finishWithResult(Activity activity, String s, ChannelRecord cr){
    Intent r = new Intent();
    r.putExtra("selTab", s);
    
    putAuthToken(r, cr);
    // Uses the fixed result code 83, with the tab name under "selTab".
    activity.setResult(83, r);
    activity.finish();
  }
  public static void putAuthToken(Intent i, ChannelRecord cr) {
    if (cr == null) {
      return;
    }
    // Reads "authToken" from a copy of the record's table; the extra is added only when the token
    // is non-null.
    String tk = (String)cr.getTable().copyTable().get("authToken");
    if (tk != null) {
      i.putExtra("authAuthToken", tk);
    }
  }

}
