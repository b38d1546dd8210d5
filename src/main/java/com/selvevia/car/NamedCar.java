package com.selvevia.car;

/**
 * A selectable car option with a display name.
 */
public class NamedCar extends SelectedCar {
	private String displayName;

	private boolean flag;
	
	/**
	 * Custom model and charge status are always null for named options.
	 */
	public NamedCar(String displayName, String carId, String countryCode, boolean flag) {
		super(carId, countryCode, null, null);
		this.displayName=displayName;
		this.flag=flag;
	}

	/**
	 * List widgets show displayName.
	 */
	@Override
	public String toString() {
		return displayName;
	}	
}
