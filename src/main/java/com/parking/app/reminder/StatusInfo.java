package com.parking.app.reminder;

/**
 * Immutable pair of an enabled flag and a label; both are set only in the constructor.
 */
class StatusInfo
{
	private boolean enabled;
	private String label;

	public StatusInfo( boolean enabled, String label )
	{
		this.enabled = enabled;
		this.label = label;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getLabel()
	{
		return label;
	}
}
