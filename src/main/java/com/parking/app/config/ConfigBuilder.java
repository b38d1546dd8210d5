/*
 * Collects per-record options through chained setters, such as new
 * ConfigBuilder(rec).setSticky(true).setStopMode(2); the fields are public, so callers can also
 * read or assign them directly.
 */
package com.parking.app.config;

import ee.brivono.framework.mobile.model.ParkingRecord;

/**
 * Chainable settings for one record: every setter returns this. All flags start false and the
 * stop mode starts at 0.
 */
public class ConfigBuilder
{
	/**
	 * Setters apply no validation: each flag takes whatever boolean is given, and stopMode accepts
	 * any int.
	 */
	public boolean closeOnBack = false, retryOnFailure = false, showProgress = false, sticky = false, allowCancel = false;
	public int stopMode = 0;

	/**
	 * Holds the record passed to the constructor by reference; nothing here checks it for null.
	 */
	public ParkingRecord target;

	public ConfigBuilder( ParkingRecord entry )
	{
		this.target = entry;
	}

	public ConfigBuilder setShowProgress( final boolean showProgress )
	{
		this.showProgress = showProgress;
		return this;
	}

	public ConfigBuilder setRetryOnFailure( final boolean retryOnFailure )
	{
		this.retryOnFailure = retryOnFailure;
		return this;
	}

	public ConfigBuilder setCloseOnBack( final boolean closeOnBack )
	{
		this.closeOnBack = closeOnBack;
		return this;
	}

	public ConfigBuilder setAllowCancel( final boolean allowCancel )
	{
		this.allowCancel = allowCancel;
		return this;
	}

	public ConfigBuilder setSticky( final boolean sticky )
	{
		this.sticky = sticky;
		return this;
	}

	public ConfigBuilder setStopMode( final int stopMode )
	{
		this.stopMode = stopMode;
		return this;
	}
}
