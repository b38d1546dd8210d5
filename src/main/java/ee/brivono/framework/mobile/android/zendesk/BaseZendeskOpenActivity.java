/*
 * Abstract launcher activity that shows a loading text, sets up the Zendesk SDK from a
 * subclass-supplied config on a background thread, signs in with a JWT from the intent and opens
 * the support screen once help-center categories load. Result code 95 marks a normal finish and 94
 * a failure. The open stamp from the intent is saved in private preferences after setup, and
 * onCreate finishes at once when that stamp was saved before. onStart runs setup only while
 * started is false, and onResume finishes the activity once the background thread has set ready.
 */
package ee.brivono.framework.mobile.android.zendesk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.model.helpcenter.Category;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public abstract class BaseZendeskOpenActivity extends Activity {


	/**
	 * Set when setup was launched or skipped, so onStart starts the background thread at most once
	 * per instance.
	 */
	private boolean started = false;
	/**
	 * Set by the background thread after the SDK is initialised and the categories request is
	 * sent; a later onResume then finishes the activity.
	 */
	private boolean ready = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		final TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundColor(Color.WHITE);

		// Without a loadingTextParam extra, getString yields null and the view stays empty.
		Intent intent = getIntent();
		if(intent != null) {			
			Bundle extras = intent.getExtras();
			if(extras != null) {			
				String loadingText = extras.getString("loadingTextParam");
				textView.setText(loadingText);
			}
		}


		setContentView(textView);

		// A missing intent or extras bundle makes this block throw, which ends the activity
		// through handleException with code 94.
		try {

			Bundle extras = intent.getExtras();

			long stamp = extras.getLong("openStampParam");

			final SharedPreferences zendeskPreferences = getSharedPreferences("zendeskOpenData",Context.MODE_PRIVATE);

			// Both reads default to 0, so with no saved stamp an intent lacking openStampParam
			// also matches and finishes at once.
			long last = zendeskPreferences.getLong("openedForStamp", 0);

			// Support was already opened for this stamp, so return right away
			if(last == stamp) {
				started = true;
				finishWithSuccess();
			}

		} catch(Exception ex) {
			handleException(ex);
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		if(!started) {
			try {

				final Bundle extras = getIntent().getExtras();

				final String accesToken = extras.getString("accesToken");
				final long stamp = extras.getLong("openStampParam");

				// Setup runs off the UI thread; SDK results that touch the screen are posted back
				// with runOnUiThread.
				Thread thread = new Thread() {
					public void run() {
						ZendeskSettings zendeskSettings;
						try {
							zendeskSettings = createSession(BaseZendeskOpenActivity.this, getZendeskConfig());
						} catch(Exception ex) {
							// A failure to read the resource strings ends the activity with code
							// 94 before any SDK call.
							handleException(new RuntimeException(ex));
							return;
						}
						try {
							ZendeskConfig.INSTANCE.init(BaseZendeskOpenActivity.this, zendeskSettings.getZendeskUrl(), zendeskSettings.getApplicationId(), zendeskSettings.getOauthClientId());

							JwtIdentity jwtIdentity = new JwtIdentity(accesToken);
							ZendeskConfig.INSTANCE.setIdentity(jwtIdentity);

							// The support screen opens only after this request succeeds; an error
							// response ends the activity with code 94 on the UI thread.
							ZendeskConfig.INSTANCE.provider().helpCenterProvider().getCategories(new ZendeskCallback() {

								@Override
								public void onSuccess(Object result) {
									showSupport((List<Category>)result);

								}

								public void showSupport(final List<Category> result) {

									Runnable action = new Runnable() {
										public void run() {

											new SupportActivity.Builder()
											.show(BaseZendeskOpenActivity.this);

										}
									};
									runOnUiThread(action);
								}

								@Override
								public void onError(final ErrorResponse responseError) {
									Runnable action = new Runnable() {
										public void run() {

											handleException(new Exception("user get error: " + responseError));

										}
									};
									runOnUiThread(action);

								}
							});

							// These steps run as soon as the request is sent, not in its callback;
							// commit writes the stamp synchronously so the next onCreate sees it.
							ready = true;

							SharedPreferences zendeskPreferences = getSharedPreferences("zendeskOpenData",Context.MODE_PRIVATE);					            	
							SharedPreferences.Editor editor = zendeskPreferences.edit();

							editor.putLong("openedForStamp", stamp);
							editor.commit();		


						} catch(Exception ex) {
							handleException(ex);
						}
					}
				};

				thread.start();

			} catch(Exception ex) {
				handleException(ex);
			}

			// Set even when starting the thread threw, so onStart does not retry in this instance.
			started = true;
		}

	}	

	protected void onResume() {
		super.onResume();

		if(ready) {			
			finishWithSuccess();
		}

	}


	private void finishWithSuccess() {

		setResult(95);
		
		finish();
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back finishes with the success code instead of the platform's default cancel result.
		if(keyCode == KeyEvent.KEYCODE_BACK) {

			finishWithSuccess();
			
		    return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Logs to standard output and finishes with code 94; reached from onCreate, onStart, the setup
	 * thread and the error callback.
	 */
	private void handleException(Exception ex) {
		System.out.println("zendesk handle ex");		
		ex.printStackTrace(System.out);

		setResult(94);	
        
		finish();
	}

	/**
	 * Supplies the resource ids of the Zendesk URL, application id and OAuth client id that
	 * createSession resolves.
	 */
	public abstract ee.brivono.framework.mobile.android.ZendeskConfig getZendeskConfig();


	public static ZendeskSettings createSession(Context context, ee.brivono.framework.mobile.android.ZendeskConfig settings)
			throws ClassNotFoundException, NoSuchMethodException, InstantiationException, 
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		return new ZendeskSettings(context.getString(settings.getZendeskUrlResId()),
				context.getString(settings.getApplicationIdResId()),
				context.getString(settings.getOauthClientIdResId()));
	}	  


}
