/*
 * Holds one parking session's display data, set once by the constructor and read through getters,
 * with no setters. createExpiryDialog is a static helper that builds an expiry reminder
 * UpdateRequest from resolved text keys, the cached app config and the given entries.
 * SessionReminder reads these getters to build its QueryRequest.
 */
package com.parking.app.reminder;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.QueryRequest;
import ee.brivono.framework.mobile.ReminderInfo;
import ee.brivono.framework.mobile.ResultHandler;
import ee.brivono.framework.mobile.UpdateRequest;

import java.util.Vector;

public class ParkingSession
{
	private String street, city, message, language;
	
	private long startTime;
	private long endTime;
	private int maxParkings;
	private boolean free, expired, sessionActive, alertEnabled, showExpiry;

	private ReminderInfo options;

	@SuppressWarnings("unused")
	private Vector parkings;

	/**
	 * Private, so code outside this class can only build a session through the full constructor.
	 */
	private ParkingSession()
	{
	}

	/**
	 * Parameters map by position: expiryTime becomes endTime, m_alert becomes alertEnabled and
	 * m_endExpiry becomes showExpiry; the Vector is stored by reference, so later changes the
	 * caller makes to it show through.
	 */
	public ParkingSession( String startMessage, long startTime, long expiryTime, Vector parkings, String m_street, String m_city, int m_maxParkings, String m_language, boolean m_free, boolean m_expired, boolean m_sessionActive, boolean m_alert, boolean m_endExpiry, ReminderInfo options )
	{
		this.message = startMessage;
		this.startTime = startTime;
		this.endTime = expiryTime;
		this.parkings = parkings;
		this.street = m_street;
		this.city = m_city;
		this.maxParkings = m_maxParkings;
		this.language = m_language;
		this.free = m_free;
		this.expired = m_expired;
		this.sessionActive = m_sessionActive;
		this.alertEnabled = m_alert;
		this.showExpiry = m_endExpiry;
		this.options = options;
	}

	public ReminderInfo getOptions()
	{
		return options;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * When true, SessionReminder passes 0 instead of the expiry time to its QueryRequest.
	 */
	public boolean isShowExpiry()
	{
		return showExpiry;
	}

	public boolean isAlertEnabled()
	{
		return alertEnabled;
	}

	public boolean isExpired()
	{
		return expired;
	}

	public boolean isSessionActive()
	{
		return sessionActive;
	}

	public boolean isFree()
	{
		return free;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public static UpdateRequest createExpiryDialog( ResultHandler dialogListener, ParkingController ctrl, QueryRequest[] entries )
	{
		// Argument order must match UpdateRequest's constructor; the extend command comes from
		// CalendarReminders.buildExtendCommand.
		return new UpdateRequest( dialogListener, ctrl.resolve( "expireRemindDialogTitle" ), ctrl.resolve( "messageOkCommand" ), ctrl.resolve( "cancel" ), ctrl.resolve( "openApp" ), ctrl.resolve( "multipleParkingsTitle" ), ctrl.resolve( "expirationReminderShortTitle" ), ctrl.resolve( "viewSession" ), ctrl.resolve( "language_code" ), ctrl.getCachedAppConfig(), entries, CalendarReminders.buildExtendCommand( ctrl ) );
	}

	/**
	 * Returns the same endTime as getEndTime.
	 */
	public long getExpiryTime()
	{
		return endTime;
	}

	public String getStreet()
	{
		return street;
	}

	public String getCity()
	{
		return city;
	}

	public int getMaxParkings()
	{
		return maxParkings;
	}
}
