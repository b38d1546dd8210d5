/*
 * Package-private class holding one private flag that starts false, with an empty constructor and
 * no methods.
 */
package com.parking.app.reminder;

class Placeholder
{
	private boolean flag = false;

	public Placeholder()
	{
	}

}
