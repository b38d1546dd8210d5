package com.parking.app.common.action;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.MobileApp;

/**
 * Implements support for executing an action.<br>
 * Initially shows progress dialog and on completion closes it and on success performs the action.
 * Calls {@link #onFinish()} on success or failure. 
 */
public abstract class ActionListenerBase implements MobileApp.TaskCallback
{
	private ParkingController app;
	/**
	 * Set by the background step and read in onSuccess. When execute returns false, neither
	 * onFinish, stopLoading nor onSuccess runs.
	 */
	private boolean succeeded;

	public ActionListenerBase( final ParkingController app )
	{
		this.app = app;
	}

	@Override
	public void onStart( MobileApp.CancellableTask task, Object param )
	{
		// start showing progress immediately for immediate user feedback:
		final MobileApp f = app.getTranslationManager();
		if( f != null )
			app.showLoading( f.getPlatformForm() );
	}

	@Override
	public void doInBackground( final MobileApp.CancellableTask task, final Object param ) throws Exception
	{
		succeeded = execute();
	}

	@Override
	public void onSuccess( final MobileApp.CancellableTask task, final Object param )
	{
		if( succeeded )
		{
			// Completion hooks run on the form thread, not on the background thread that set
			// succeeded.
			app.runOnFormThread( new Runnable() {
				@Override
				public void run()
				{
					finish();
				}
			} );
		}
	}

	public void finish()
	{
		// Order is onFinish, then stopLoading, then onSuccess; onError keeps the same
		// onFinish-then-stopLoading order before handling the error.
		onFinish();
		app.stopLoading();

		// actual action performed inside onSuccess
		onSuccess();
	}

	@Override
	public void onError( final MobileApp.CancellableTask task, final Object param, final Exception ex )
	{
		onFinish();
		app.stopLoading();
		app.handleError( task, ex );
	}

	/**
	 * Subclasses can implement this to provide custom behavior.
	 */
	public void onFinish()
	{
		// noop
	}

	/**
	 * Subclasses implement this to act on a successful execution.
	 */
	public abstract void onSuccess();

	/**
	 * Subclasses must implement and provide actual action.
	 */
	public abstract boolean execute() throws Exception;
}
