/*
 * Callback with a single method, onCountChanged, that receives an int count.
 */
package com.parking.app.reminder;

public interface IntCallback
{
	public void onCountChanged( int count );
}
