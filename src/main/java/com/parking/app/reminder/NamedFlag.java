/*
 * Immutable pairing of a name and an active flag; the constructor sets both and no setters exist.
 */
package com.parking.app.reminder;

public class NamedFlag
{
	private String name;
	private boolean active;

	public NamedFlag( String name, boolean active )
	{
		this.name = name;
		this.active = active;
	}

	public String getName()
	{
		return name;
	}

	public boolean isActive()
	{
		return active;
	}
}
