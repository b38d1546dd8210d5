package com.parking.app.common.update;

/**
 * A newer app version: the text to show, where to get it, and whether the app can be used without
 * it.
 */
public class UpdateInfo
{
	private String message;
	private String updateUrl;
	private boolean mandatory;

	public UpdateInfo( String message, String updateUrl, boolean mandatory )
	{
		this.message = message;
		this.updateUrl = updateUrl;
		this.mandatory = mandatory;
	}

	public String getMessage()
	{
		return message;
	}

	public String getUpdateUrl()
	{
		return updateUrl;
	}

	public boolean isMandatory()
	{
		return mandatory;
	}
}
