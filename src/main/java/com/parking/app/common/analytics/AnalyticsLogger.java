/*
 * Sends analytics to "now-ui:" connections opened through ConnectionManager: logAppEvent wraps an
 * action and label in an Account2 tagged "appEvent" and hands it to logEvent, while logFormOpen
 * sends just a form name. Each method logs and swallows any exception, so callers never see an
 * analytics failure.
 */
package com.parking.app.common.analytics;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.net.Account2;

public class AnalyticsLogger
{
	public static void logAppEvent( String action, String label )
	{
		logEvent( new Account2( "appEvent", action, label ) );
	}

	public static void logEvent( Account2 event )
	{
		try
		{
			ConnectionManager.openConnection( "now-ui:logAnalyticsEvent" ).run2( event );
		}
		catch( Exception e )
		{
			ParkingController.logError( "logAnalyticsEvent", e );
		}
	}

	public static void logFormOpen( String formName )
	{
		try
		{
			ConnectionManager.openConnection( "now-ui:logFormOpen" ).run2( formName );
		}
		catch( Exception e )
		{
			ParkingController.logError( "logFormOpen", e );
		}
	}
}
