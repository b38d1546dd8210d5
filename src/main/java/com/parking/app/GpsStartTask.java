/*
 * Starts a location fix through controller.gpsBridge and turns its outcome into the next step of
 * either the verify-form flow (mode 2) or the permit detection flow (mode 4). Each run resets the
 * controller's shared location state (pendingCount, currentLocation, lastActivityTime,
 * verificationRunning) and schedules a one-minute watchdog. It then registers a LocationSource
 * whose callback accepts a fix, stops verification and continues on the form thread. If the bridge
 * returns a status other than 1 and promptUser is set, the failure path runs and a
 * platform-specific dialog about location services may be shown.
 */
package com.parking.app;

import com.app.payment.PairListener;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.GpsLocationWrapper;
import ee.brivono.framework.mobile.LocationSource;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;

import java.util.Vector;

class GpsStartTask implements Runnable
{
	final ParkingController controller;

	/**
	 * Only 2 and 4 lead to a follow-up step; any other value only collects a location.
	 */
	final int mode;

	/**
	 * When true, a non-1 status from the bridge triggers the failure path and the location dialog.
	 */
	final boolean promptUser;

	GpsStartTask( ParkingController controller, int mode, boolean promptUser )
	{
		this.controller = controller;
		this.mode = mode;
		this.promptUser = promptUser;
	}


	/**
	 * Runs when no usable location was obtained. Mode 2 refreshes the verify form, mode 4
	 * restarts the booking helper's city detection, and any other mode does nothing.
	 */
	final void onGpsFailed()
	{
		if ( mode == 2 )
		{
			controller.refreshVerifyForm( );
		}
		else
			if ( mode == 4 )
			{
				controller.getPermitController( ).startDetection( );
			}
	}


	/**
	 * Also serves as the listener's isActive, so only modes 2 and 4 reach the form-thread
	 * follow-up.
	 */
	public boolean isGpsMode()
	{
		return mode == 2 || mode == 4;
	}


	public void run()
	{
		// Without a bridge nothing starts and only a diagnostic line is printed.
		if ( controller.gpsBridge != null )
		{
			// A verification still running is stopped before the new one is marked as running.
			if ( controller.verificationRunning )
				controller.stopVerificationTask( );
				
			controller.verificationRunning = true;
			controller.pendingCount = 0; // previous locations are not valid
			// The previous fix is kept in secondaryCredential before currentLocation is cleared,
			// so a null currentLocation later means no fix has arrived during this run.
			controller.secondaryCredential = controller.currentLocation;
			controller.currentLocation = null;
			// The watchdog measures its minute from this stamp.
			controller.lastActivityTime = System.currentTimeMillis( );
			
			try
			{
				if ( controller.refreshTimer == null )
				{
					System.out.println( "strange, timer == null" );
				}
				else
				{
					// give up waiting for a location after one minute
					controller.fireLongEvent( new ScheduledTask( controller )
					{
						@Override
						public void execute()
						{
							try
							{
								// If a newer run has reset lastActivityTime within the last 60000
								// ms, this earlier watchdog does nothing.
								if ( System.currentTimeMillis( ) - controller.lastActivityTime < 60000 )
									;
								else
								{
									// With no fix yet, the bridge is asked for its best possible
									// location as a last resort; any exception there is ignored.
									if ( controller.currentLocation == null )
									{
										try
										{
											GpsLocation location = ( GpsLocation ) controller.gpsBridge.run2( "giveTheBestPossibleLocation" );
											if ( location != null )
											{
												controller.currentLocation = location;
												controller.lastUpdateTime = System.currentTimeMillis( );
											}
										}
										catch ( Exception e )
										{
										}
									}
									
									// Verification stops and the failure path runs even when the
									// fallback produced a location.
									controller.stopVerificationTask( );
									
									onGpsFailed( );
								}
							}
							catch ( Exception e )
							{
								ParkingController.logError( "gps stop timer err", e );
							}
						}
					}, 60000L );
				}
			}
			catch ( Exception e )
			{
				ParkingController.logError( "gpsCloseTimerSchdule", e );
			}
			
			try
			{
				// The returned Integer is a status: 1 counts as success below, and -2 selects the
				// access-denied texts on iOS.
				Integer integer = ( Integer ) controller.gpsBridge.run2( new LocationSource()
				{
					@Override
					public void onLocation( GpsLocation location, boolean timeout )
					{
						// pendingCount counts fixes in this run: the first fix (count 1) is stored
						// but acted on only if it came with timeout, while the second fix, or any
						// fix with timeout, finishes the run.
						controller.pendingCount++;
						long currentTimeMillis = System.currentTimeMillis( );
						controller.currentLocation = location;
						controller.lastUpdateTime = currentTimeMillis;
						
						if ( controller.pendingCount > 1 || timeout )
						{
							controller.activeProfile = location;
							controller.lastActionTime = currentTimeMillis;
							controller.discoverCar( false );
							controller.stopVerificationTask( );
							
							if ( isActive( ) )
							{
								if ( controller.formManager != null )
									controller.runOnFormThread( new Runnable()
									{
										public void run()
										{
											com.codename1.l.r form = controller.formManager.getPlatformForm( );
											String formName = form.bf();
											// The follow-up is skipped while
											// ConnectionManager.hasLifecycle() is true or when
											// formName is null.
											if ( ConnectionManager.hasLifecycle() || formName == null )
												;
											else
											{
												if ( mode == 2 && formName.equals( "verifyForm" ) )
												{
													// A lookup from the current fix starts only when the
													// "assetsList" value of the verify form is null;
													// with no fix, the form is refreshed instead.
													if ( ( Vector ) form.e( "assetsList" ) == null )
													{
														if ( controller.currentLocation != null )
														{
															controller.runTask( ParkingLocator.createDetermineListener( ParkingController.instance, GpsLocationWrapper.wrap( controller.currentLocation, false ) ) );
														}
														else
															controller.refreshVerifyForm( );
													}
												}
												else
													if ( mode == 4 )
													{
														PermitController queryHelper = controller.getPermitController( );
														queryHelper.onLocationResult( form, controller.currentLocation );
													}
											}
										}
									} );
							}
						}
					}
					
					
					@Override
					public boolean isActive()
					{
						return isGpsMode( );
					}
				} );
				
				// A null status or 1 shows nothing; for example, -2 with promptUser set first runs
				// onGpsFailed for modes 2 and 4, then may show the dialog.
				if ( promptUser && integer != null && integer.intValue( ) != 1 )
				{
					if ( isGpsMode( ) )
					{
						onGpsFailed( );
					}
					
					// isConfirming stops a second dialog, and a stored "noGps" record of "1"
					// suppresses it permanently.
					if ( controller.isConfirming || "1".equals( StringUtil.readRecord( controller.navigator, ParkingController.sessionStore, "noGps" ) ) )
						;
					else
					{
						controller.isConfirming = true;
						
						if ( "iOS".equals( MobileApp.getProperty( "OS" ) ) )
						{
							// -2 means that the access is denied
							String title = controller.resolve( integer.intValue( ) == -2 ? "iOSLocationServicesAccessIsDenied" : "iOSLocationServicesAreTurnedOff" );
							String message = controller.resolve( integer.intValue( ) == -2 ? "iOSLocationServicesAccessIsDeniedMessage" : "iOSLocationServicesAreTurnedOffMessage" );
							controller.showConfirmRun( title, message, controller.resolve( "neverShowThisAgainIOS" ), controller.resolve( "infoOkCommand" ), new Runnable()
							{
								/*
								 * (non-Javadoc)
								 * 
								 * @see java.lang.Runnable#run()
								 */
								public void run()
								{
									// The runnable given to showConfirmRun stores noGps=1 on the
									// form thread.
									controller.runOnFormThread( new Runnable()
									{
										/*
										 * (non-Javadoc)
										 * 
										 * @see java.lang.Runnable#run()
										 */
										public void run()
										{
											controller.saveConfig( "noGps", "1" );
										}
									} );
								}
							} );
						}
						else
						{
							controller.showConfirm( controller.resolve( "gpsIsDisabledTitle" ), controller.resolve( "gpsIsDisabledAndroidMessage" ), controller.resolve( "settingsCommand" ), controller.resolve( "skipCommand" ), controller.resolve( "neverShowThisAgain" ), new PairListener() {
							    
							    @Override
								public void onPairChanged( boolean opt0, boolean opt1 ) {

                                    // Both flags can be true: opt1 stores noGps, and opt0 opens
                                    // the GPS settings through the "now-ui:openGpsSettings"
                                    // connection.
                                    if (opt1) {
							            controller.saveConfig("noGps", "1");
                                    }

                                    if (opt0) {
                                    try {
                                        ConnectionManager.openConnection("now-ui:openGpsSettings").run2(StringUtil.cacheGet("appClassInstance"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    }
                                }
                            } );
						}
					}
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace( );
				// Clearing gpsBridge after a bridge failure sends later runs to the "do not start
				// gps" branch.
				controller.stopVerificationTask( );
				controller.gpsBridge = null;
			}
		}
		else
			System.out.println( "do not start gps " + controller.gpsBridge + " " + controller.currentLocation );
		
	}
}
