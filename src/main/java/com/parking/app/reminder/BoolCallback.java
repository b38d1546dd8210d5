/*
 * Callback with a single method, onToggled, that receives a boolean state.
 */
package com.parking.app.reminder;

public interface BoolCallback
{
	public void onToggled( boolean state );
}
