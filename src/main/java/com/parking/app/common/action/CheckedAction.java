package com.parking.app.common.action;

import com.parking.app.ParkingController;

/**
 * Adapter whose execute always reports success; failure is signalled only by an exception thrown
 * from performAction.
 */
public abstract class CheckedAction extends ActionListenerBase
{
	public CheckedAction( final ParkingController app )
	{
		super( app );
	}

	@Override
	public boolean execute() throws Exception
	{
		performAction();

		// by default action always succeeds if no exception
		return true;
	}

	/**
	 * Subclasses implement the actual action here.
	 */
	public abstract void performAction() throws Exception;
}
