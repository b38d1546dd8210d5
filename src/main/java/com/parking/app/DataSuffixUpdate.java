package com.parking.app;

import ee.brivono.framework.mobile.model.ParkingZoneParser;

/**
 * Sets owner.dataSuffix to the zone's form value for owner.form, read with false as the third
 * argument.
 */
class DataSuffixUpdate implements Runnable
{
	final ParkingController.ParkingController$64 owner;

	final ParkingZoneParser zone;

	DataSuffixUpdate( ParkingController.ParkingController$64 owner, ParkingZoneParser zone )
	{
		this.owner = owner;
		this.zone = zone;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		owner.dataSuffix = owner.controller.findFormValue( zone, owner.form, false );
	}
}
