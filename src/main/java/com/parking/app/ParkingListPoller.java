/*
 * Polls the parking list in the background every 10 seconds for as long as the request that
 * created the poller stays current and its form stays in front. When the loaded list differs from
 * the session manager's, the list is delivered and, if polling is still valid on the form thread,
 * a mode-2 task callback is started with it. Polling then ends, so each poller submits at most one
 * changed list.
 */
package com.parking.app;

import com.codename1.l.r;
import com.app.payment.SelectionListener2;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.notify.PauseGate;

import java.util.Vector;

class ParkingListPoller implements TaskCallback
{
	final ParkingController controller;

	/**
	 * Compared with controller.requestCounter; as soon as the counter moves on, this poller stops.
	 */
	final int mode;

	final String expectedForm;

	final String accountKey;

	ParkingListPoller( ParkingController controller, int mode, String expectedForm, String accountKey )
	{
		this.controller = controller;
		this.mode = mode;
		this.expectedForm = expectedForm;
		this.accountKey = accountKey;
	}


	/**
	 * Checks run in order: request still current, controller open, no lifecycle, a platform form
	 * whose name equals expectedForm, no blocking view; the first failure returns false.
	 */
	final boolean canContinuePolling()
	{
		boolean result = true;

		if ( mode != controller.requestCounter )
			result = false;
		else
			if ( controller.closed )
				result = false;
			else
				if ( ConnectionManager.hasLifecycle() )
					result = false;
				else
				{
					r form = controller.formManager.getPlatformForm( );
					if ( form == null )
						result = false;
					else
					{
						String formName = form.bf();
						if ( !expectedForm.equals( formName ) )
							result = false;
						else
							if ( controller.isBlockingViewShown() )
								result = false;
					}
				}

		return result;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ee.brivono.framework.mobile.MobileApp.TaskCallback#doInBackground(ee.
	 * ee.brivono.framework.mobile.MobileApp.CancellableTask, java.lang.Object)
	 */
	@Override
	public void doInBackground( CancellableTask task, Object arg1 ) throws Exception
	{
		while ( true )
		{
			// The pause comes before the check, so the first load happens no sooner than 10
			// seconds after the start.
			PauseGate.pause( 10000 );

			if ( !canContinuePolling() )
				break;

			try
			{
				Vector vector = controller.loadParkingList( );
				// A null or unchanged list keeps the loop polling.
				if ( vector != null && controller.sessionManager.hasChangedFrom( vector ) )
				{
					submitParkingList( vector );
					break;
				}
			}
			catch ( Exception e )
			{
				ParkingController.logError( "parkingListPollingEx", e );
				// After a failed load the extra pause adds to the loop's own, giving about 20
				// seconds before the next try.
				PauseGate.pause( 10000L );
			}
		}
	}


	private void submitParkingList( final Vector vector ) throws Exception
	{
		controller.deliverParking( true, null, null, new SelectionListener2()
		{
			public void onSelected( ParkingRecord arg0, boolean arg1, ParkingSession arg2, ParkingInfo arg3, int arg4 )
			{
				controller.runOnFormThread( new Runnable()
				{
					/*
					 * (non-Javadoc)
					 * 
					 * @see java.lang.Runnable#run()
					 */
					public void run()
					{
						// Checked again on the form thread because the request, form or view may
						// have changed while deliverParking ran.
						if ( canContinuePolling() )
						{
							// The changed list and accountKey go to a new callback with mode 2.
							TaskCallback r = controller.createTaskCallback( accountKey, null, null, 0, false, 2, null, vector );
							controller.runTask( r );
						}
					}
				} );
			}
			
		}, 2, vector );
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ee.brivono.framework.mobile.MobileApp.TaskCallback#onError(ee.brivono.
	 * ee.brivono.framework.mobile.MobileApp.CancellableTask, java.lang.Object,
	 * java.lang.Exception)
	 */
	@Override
	public void onError( CancellableTask arg0, Object arg1, Exception arg2 )
	{
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ee.brivono.framework.mobile.MobileApp.TaskCallback#onStart(ee.brivono
	 * .framework.mobile.MobileApp.CancellableTask, java.lang.Object)
	 */
	@Override
	public void onStart( CancellableTask arg0, Object arg1 )
	{

	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ee.brivono.framework.mobile.MobileApp.TaskCallback#onSuccess(ee.brivono
	 * .framework.mobile.MobileApp.CancellableTask, java.lang.Object)
	 */
	@Override
	public void onSuccess( CancellableTask arg0, Object arg1 )
	{

	}
}
