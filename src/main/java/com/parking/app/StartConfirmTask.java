/*
 * Confirms the start of a parking session. onStart resolves the zone and location names from the
 * country option and the form. doInBackground, when no session was given, first checks for an
 * existing session through verifySessionThen, then calls confirmStart. confirmStart either reports
 * a duplicate session with an option to view it, runs the start-form callback without
 * confirmation, or builds a confirmation text with location, codes, duration and cost and shows it
 * for confirmation. onError restores the cancel form on the form thread before handling the error.
 */
package com.parking.app;

import com.codename1.l.aj;
import com.codename1.l.r;
import com.app.payment.CountryOption;
import com.app.payment.PairListener;
import com.app.payment.SelectionListener;
import com.b.permit.response.AmountHolder;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.ComboItem;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;

class StartConfirmTask implements TaskCallback
{
	final ParkingController controller;

	final r form;

	final CountryOption country;

	final ParkingSession session;

	final String parkingTitle;

	final aj accessCodeField;

	/**
	 * Set only by verifySessionThen's listener; when non-null, confirmStart denies the start.
	 */
	ParkingRecord activeSession;

	/**
	 * The zone from the country option's query state; read in onStart and used throughout
	 * confirmStart.
	 */
	private ParkingZoneParser parkingType;

	private String locationName;

	/**
	 * Form value read with false; a leading comma is removed in onStart.
	 */
	private String locationNames;

	StartConfirmTask( ParkingController controller, r form, CountryOption country, ParkingSession session, String parkingTitle, aj accessCodeField )
	{
		this.controller = controller;
		this.form = form;
		this.country = country;
		this.session = session;
		this.parkingTitle = parkingTitle;
		this.accessCodeField = accessCodeField;
		this.activeSession = null;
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
	public void onError( CancellableTask arg0, Object arg1, Exception e )
	{
		controller.runOnFormThread( new Runnable()
		{
			public void run()
			{
				controller.setupCancelForm( form );
			}
		} );
		
		controller.handleError( arg0, e );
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
		// busy5 is cleared and the cancel form reset before the zone values are read.
		controller.busy5 = false;
		controller.resetCancelForm( form );
		
		AmountHolder holder = country.getQueryState();
		parkingType = holder != null ? holder.getAmount() : null;
		locationName = controller.findFormValue( parkingType, form, true );
		locationNames = controller.findFormValue( parkingType, form, false );

		// Only strings longer than one character lose the comma: ",A,B" becomes "A,B", while ","
		// stays as is.
		if ( locationNames != null && locationNames.length() > 1 && locationNames.startsWith( "," ) )
			locationNames = locationNames.substring( 1 );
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
		// not applicable
	}


	/* (non-Javadoc)
	 * @see ee.brivono.framework.mobile.MobileApp.TaskCallback#doInBackground(ee.brivono.framework.mobile.MobileApp.CancellableTask, java.lang.Object)
	 */
	@Override
	public void doInBackground(CancellableTask task, Object obj) throws Exception {

        if ( session == null )
        {
            AmountHolder holder = country.getQueryState( );
            
            // The existing-session check gets the zone and locationNames; its listener stores the
            // record found and continues with confirmStart.
            controller.verifySessionThen( holder != null ? holder.getAmount( ) : null, locationNames, new SelectionListener()
            {
                @Override
                public void onSelect( ParkingRecord activeSession )
                {
                    StartConfirmTask.this.activeSession = activeSession;
                    confirmStart();
                }
            } );
        }
        else
            confirmStart( );
	}



	final void confirmStart()
	{
        // The zone id comes from the source's zoneMatch; a null or blank value falls back to the
        // zoneId of the query state's amount.
        String zoneId = country.getSource().zoneMatch;
        if (zoneId == null || zoneId.trim().length() == 0) {
            zoneId = country.getQueryState().getAmount().zoneId;
        }

        if ( activeSession != null )
        {
            controller.setupCancelForm( form );
            String mst = controller.format(parkingType);
            String msg;
            
            // Checked in order: "startFormCar" and a normal zone without a special code insert
            // locationName, a normal zone with a special code and an external zone insert zoneId,
            // and any other zone gets the generic text.
            if ("startFormCar".equals(mst)) {
                msg = StringUtil.replaceAll(controller.resolve( "duplicateSessionDeniedErrorCar"), "%s", locationName);
            }
            else
            if ( parkingType.isNormalZone() && !parkingType.hasSpecialCode()) {
                msg = StringUtil.replaceAll(controller.resolve( "duplicateSessionDeniedErrorSpace"), "%s", locationName);
            }
            else
            if (parkingType.isNormalZone()) {
                msg = StringUtil.replaceAll(controller.resolve( "duplicateSessionDeniedErrorParkingLocationNumber"), "%s", zoneId);
            }
            else
            if ( parkingType.isExternalZone() ) {
                msg = StringUtil.replaceAll(controller.resolve( "duplicateSessionDeniedErrorEVCLocationNumber"), "%s", zoneId);
            }
            else
            {
                msg = controller.resolve( "duplicateSessionDeniedError" );
            }
            
            controller.showConfirmRun( controller.resolve( "sessionWasNotStarted" ), msg, controller.resolve( "viewSession" ), controller.resolve( "cancel" ), new Runnable()
            {
                @Override
                public void run()
                {
                    // The "view session" choice opens the comment form for the existing session.
                    controller.openCommentForm( activeSession );
                }
            } );
        }
        else
        {
            // The condition holds only when session is null and the zone is available, and then
            // the start form runs with no confirmation dialog.
            if ( !(session != null || !controller.getAppConfigLogic().isAvailable( parkingType )) )
                controller.runTask( controller.createFormCallback( controller.formManager.getForm( "startForm" ), null, true, session ) );
            else
            {
    			StringBuffer stringbuilder = new StringBuffer( );
    			
    			controller.appendLocationInfo( stringbuilder, parkingTitle, zoneId, parkingType, locationName );
    			
    			// Only temporary zones add a ticket code, and only when the trimmed "idField" text
    			// is not empty.
    			if ( parkingType.isTemporaryZone( ) )
    			{
    				String text = controller.formManager.findSpinner( "idField", form ).v( ).trim( );
    				if ( text.length( ) > 0 )
    					stringbuilder.append( "\n" + controller.resolve( "startTicketCodeLabel" ) + " " + text );
    			}
    			
    			// The access code is added only while "accessCodeRow" is not replaced and the
    			// field is not blank.
    			if ( controller.formManager.isNotReplaced( controller.formManager.findContainer( "accessCodeRow", form ) ) )
    			{
    				String text = accessCodeField.v( ).trim( );
    				if ( text.length( ) > 0 )
    					stringbuilder.append( "\n" + controller.resolve( "startAccessCodeLabel" ) + " " + text );
    			}
    			
    			// the selected duration is shown, or a notice when the session's actual duration differs from it
    			boolean allowed = true;
    			if (parkingType.durations.hasDurations()) {
    			    try {
                        ComboItem si = (ComboItem) controller.formManager.findScroll( "durationCombo", form ).H();
                        
                        if (si != null) {
                            String dst = si.toString();
                            String dsv = si.getValue();
                            
                            if (dsv.length() > 0) {
                                // dd stays -1 when the value fails to parse, so nothing about
                                // duration is appended.
                                int dd = -1;
                                try {
                                    dd = Integer.parseInt(dsv);
                                }
                                catch (Exception x) {
                                    ParkingController.logError( "min parse ex", x );
                                }
                                
                                if (dd > 0) {
                                    if (session != null) {
                                        // actual is the session span divided by 60; e.g. start
                                        // 1000 and stop 4600 give 60, so dd 58 (difference 2) adds
                                        // the change notice and dd 59 shows the selected duration.
                                        int actual = (session.anticipatedStopTime - session.startTime) / 60;
        				    			if ( actual > 0 && session.anticipatedStopTime > 0 && session.startTime > 0 )
        				    			{
        				    				if ( Math.abs( actual - dd ) > 1 /*step*/ )
        				    				{
        				    					String duration = controller.formatDuration( actual * 60, true );
        				    					String message = StringUtil.replaceAll( StringUtil.replaceAll( StringUtil.replaceAll( controller.resolve( "confirmStartDurationChange" ), "%requestedDuration", dst ), "%actualDuration", duration.trim() ), "%sessionStopTime", StringUtil.selectName(session.startTimeText, session.anticipatedStopTimeText) );
        				    					stringbuilder.append( "\n\n" );
        				    					stringbuilder.append( message );
        				    					allowed = false;
        				    				}
        				    			}
        				    			else
                                        {
                                            // A session with missing times or a span under 60 gets
                                            // neither the notice nor the duration label.
                                            allowed = false;
                                        }
                                    }
                                    
                                    // Without a session, a positive dd always adds the duration
                                    // label.
                                    if ( allowed )
                                    {
        				    			stringbuilder.append( "\n\n" );
        				    			stringbuilder.append( controller.resolve( "startDurationLabel" ) + " " + dst );
        							}
                                }
                            }
                        }
                    }
                    catch (Exception x) {
                        ParkingController.logError( "Duration parse err", x );
                    }
    			}
    			
    			// Cost info is appended after the duration part.
    			controller.appendCostInfo( stringbuilder, parkingType, session );
    			
    			// The cancel form is restored on the form thread before the dialog appears.
    			controller.runOnFormThread( new Runnable() {
                    public void run()
                    {
                        controller.setupCancelForm( form );
                    }
                } );
    			
    			final String msg = stringbuilder.toString( );
    			
                // Outside debug mode the dialog always shows. In debug mode it is skipped when
                // ApplePayFlow.openPayView opens the pay view instead.
                if (!controller.debugMode || !ApplePayFlow.openPayView(controller, msg, session)) {
                    controller.showConfirm( controller.resolve( "pleaseConfirmTitle" ), msg, controller.resolve( "confirmButton" ), controller.resolve( "cancel" ), null, new PairListener()
                    {
                        
                        @Override
                        public void onPairChanged(boolean opt0, boolean opt1) {
                            // showStartForm receives the first choice and the session; the second
                            // flag is not passed on.
                            controller.showStartForm(opt0, session);
                        }
                    } );
                }
            }
        }
	}
}
