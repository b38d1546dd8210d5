/*
 * Pairs a QueryRequest with the ParkingSession it was built from and a key string, made through
 * three static factories. createPlain builds the dialog from key and title alone and keeps no
 * session, while create and createForSession copy session fields into the dialog through
 * buildDialog.
 */
package com.parking.app.reminder;

import ee.brivono.framework.mobile.QueryRequest;

public class SessionReminder
{
	private ParkingSession session;
	private QueryRequest dialog;
	private String key;
	
	private SessionReminder()
	{
	}

	private SessionReminder( final String entry )
	{
		this.key = entry;
	}

	public static SessionReminder createPlain( final String key, final String title )
	{
		// The stored key is the title; the key argument goes only to the QueryRequest.
		final SessionReminder sdata = new SessionReminder( title );
		sdata.dialog = new QueryRequest( key, title );
		return sdata;
	}

	public static SessionReminder create( final String key, final String title, final ParkingSession data )
	{
		final SessionReminder sdata = new SessionReminder( title );
		sdata.dialog = buildDialog(key, data);
		sdata.session = data;
		return sdata;
	}

	public static SessionReminder createForSession( final String key, final ParkingSession data )
	{
		// Here the key argument is stored, and the dialog gets a null key.
		final SessionReminder sdata = new SessionReminder( key );
		sdata.dialog = buildDialog( null, data );
		sdata.session = data;
		return sdata;
	}


	private static QueryRequest buildDialog( String key, ParkingSession data )
	{
		// An expiry time of 0 is passed when the session's showExpiry flag is set; otherwise the
		// real expiry time is passed.
		QueryRequest e = new QueryRequest( key, data.getStreet(), data.getStartTime(), data.getCity(), data.isShowExpiry() ? 0 : data.getExpiryTime(), data.getMaxParkings(), data.isFree(), data.isExpired(), data.isSessionActive(), data.isAlertEnabled(), data.getMessage(), data.getOptions() );
		return e;
	}

	public QueryRequest getDialog()
	{
		return dialog;
	}

	public boolean isDismissable()
	{
		// Every factory sets dialog, so this reads its isRemoved flag without a null check.
		return dialog.isRemoved();
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * Proxies to current session
	 * 
	 * @return session end time
	 */
	public long getEndTime()
	{
		// Reminders from createPlain have no session, so this and getStartTime throw
		// NullPointerException for them.
		return session.getEndTime();
	}

	/**
	 * Proxies to current session
	 * 
	 * @return session start time
	 */
	public long getStartTime()
	{
		return session.getStartTime();
	}
}
