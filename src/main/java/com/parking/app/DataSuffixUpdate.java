package com.parking.app;

import ee.brivono.framework.mobile.model.ParkingZoneParser;

/**
 * Sets owner.dataSuffix to the zone's form value for owner.suffixKey, read with false as the third
 * argument.
 */
class DataSuffixUpdate implements Runnable
{
	final DataSuffixTask owner;

	final ParkingZoneParser zone;

	DataSuffixUpdate( DataSuffixTask owner, ParkingZoneParser zone )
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
		owner.dataSuffix = owner.controller.getFormValue( zone, owner.suffixKey, false );
	}
}
