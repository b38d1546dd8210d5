/*
 * Passes an Account2 of event properties to the "now-ui:logMixpanelEvent" connection, logging and
 * swallowing any exception so callers never fail on it; noOp has an empty body.
 */
package com.parking.app.common.analytics;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.net.Account2;

public class MixpanelLogger
{
	public static void logMixpanelEvent( Account2 props )
	{
		try
		{
			ConnectionManager.openConnection( "now-ui:logMixpanelEvent" ).run2( props );
		}
		catch( Exception e )
		{
			ParkingController.logError( "logMixpanelEvent", e );
		}
	}

	public static void noOp()
	{
		// noop
	}
}
