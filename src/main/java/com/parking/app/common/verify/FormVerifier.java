/*
 * Steps through what happens when the verify form is shown. verifyForm either runs a country check
 * first or goes straight to handleManualModeCheck, which shows any post-registration message,
 * clears one-shot markers kept on the form, and may start navigation through
 * showRegistrationPrompt. handleActionFlow picks among a payment web page, a car check and the
 * verify form from a flow number stored on the form; the payment path fetches a URL in the
 * background and opens it on success.
 */
package com.parking.app.common.verify;

import com.codename1.l.r;
import com.parking.app.ParkingController;
import com.selvevia.car.CarRegistrationFlow;
import com.parking.app.ui.form.country.CountryCodes;

import ee.brivono.framework.mobile.MobileApp;

public class FormVerifier
{
	public static void verifyForm( final r form, final ParkingController app )
	{
		final Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				handleManualModeCheck( form, app );
			}
		};
		Boolean b = ( Boolean ) form.e( "verifyFormInManualMode" );
		// Only a Boolean true under "verifyFormInManualMode" goes through runVerification; null or
		// false runs the manual-mode check at once.
		if( b != null && b.booleanValue() )
			runVerification( form, app, runnable );
		else
			runnable.run();
	}

	/**
	 * Shows the verify form without a detected location. The edit callback serves an edit action
	 * that only another product has, so nothing here runs it.
	 */
	public static void open( r form, ParkingController app, Runnable editCallback )
	{
		app.showForm( form.bf() );
	}

	public static void runVerification( r form, ParkingController app, Runnable runnable )
	{
		// When isAvailable returns false the runnable runs here; when it returns true, this method
		// does not run it.
		if( !CountryCodes.isAvailable( form, app, runnable ) )
			runnable.run();
	}

	private static void handleManualModeCheck( final r form, final ParkingController app )
	{
		handleRegisterReturn( form, app, new Runnable()
		{
			@Override
			public void run()
			{
				final Boolean b = ( Boolean ) form.e( "verifyFormMustCallToSetManulOpenMode" );
				// The marker is cleared before onFormLoaded so it acts once; the registration
				// prompt runs whether or not the marker was set.
				if( b != null && b.booleanValue() )
				{
					// remove the marker immediately:
					form.b( "verifyFormMustCallToSetManulOpenMode", ( Object ) null );
					app.onFormLoaded( form );
				}
				showRegistrationPrompt( form, app );
			}
		} );
	}

	/**
	 * Shows a message on return from registration, otherwise runs the given task.
	 */
	public static void handleRegisterReturn( final r form, final ParkingController app, final Runnable next )
	{
		// The WIN marker is cleared as soon as it is seen, and it only counts when the app has
		// payment sources and the account is unlinked.
		boolean comeWithPopup = form.e( "comeFormRegisterShowWIN" ) != null;
		if( comeWithPopup )
		{
			// remove the marker immediately:
			form.b( "comeFormRegisterShowWIN", ( Object ) null );
			comeWithPopup = app.hasPaymentSources() && app.isAccountUnlinked();
		}

		// Either condition clears "comeFromRegister". With both alert text and URL present the
		// message is shown and next is not run; otherwise the welcome dialog's callback runs next
		// on the form thread.
		if( comeWithPopup || form.e( "comeFromRegister" ) != null )
		{
			// remove the marker immediately:
			form.b( "comeFromRegister", ( Object ) null );

			final String text = ( String ) form.e( "alertText" );
			final String url = ( String ) form.e( "alertUrl" );
			if( text != null && url != null )
			{
				app.showMessage( text, url );
			}
			else
				app.showMessageWithCallback( app.resolve( "register.welcomeDialog" ), new Runnable()
				{
					@Override
					public void run()
					{
						app.runOnFormThread( next );
					}
				}, true );
		}
		else
			next.run();
	}

	public static void showRegistrationPrompt( r form, ParkingController app )
	{
		// Navigation starts only when the app is unlocked, needs no verification and has no device
		// token.
		if( !app.isLocked() )
			if( !app.needsVerification() && app.deviceToken == null )
				app.runTask( app.createNavigateCallback( true, 3 ) );
	}

	public static void handleActionFlow( MobileApp app, ParkingController controller )
	{
		// Flow 2 fetches and opens a payment page, flow 3 runs the car check, and null or any
		// other value shows the verify form.
		Integer flow = ( Integer ) app.findRadio( "addPaymentSourceButton", app.getForm( "verifyForm" ) ).e( "verifyFormActionFlow" );
		if( flow != null && flow.intValue() == 2 )
			controller.runTask( createPaymentListener( app, controller ) );
		else if( flow != null && flow.intValue() == 3 )
			CarRegistrationFlow.checkCarAndProceed( controller, app );
		else
			controller.showForm( app.getForm( "verifyForm" ) );
	}

	private static MobileApp.TaskCallback createPaymentListener( final MobileApp app, final ParkingController controller )
	{
		return new MobileApp.TaskCallback()
		{
			// Written in doInBackground and read in onSuccess, so the form opened is the URL just
			// fetched.
			private String url;

			@Override
			public void onStart( MobileApp.CancellableTask task, Object param )
			{
				controller.showLoading( app.getPlatformForm() );
			}

			@Override
			public void doInBackground( MobileApp.CancellableTask task, Object param ) throws Exception
			{
				url = controller.fetchWebAccessUrl();
			}

			@Override
			public void onSuccess( MobileApp.CancellableTask task, Object param )
			{
				controller.stopLoading();
				controller.openForm( url, null );
			}

			@Override
			public void onError( MobileApp.CancellableTask task, Object param, Exception ex )
			{
				// Loading is stopped before the error is handled, just as onSuccess stops it
				// before opening the URL.
				controller.stopLoading();
				controller.handleError( task, ex );
			}
		};
	}
}
