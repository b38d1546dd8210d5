/*
 * Pairs the cached SelectedCar page with the CarInfo it was found for, as returned by
 * PageLoader.getCachedPage.
 */
package com.app.cache.page;

import com.selvevia.car.SelectedCar;

import ee.brivono.framework.mobile.model.CarInfo;

public class PageResult {

	private SelectedCar page;

	private CarInfo info;

	public PageResult(SelectedCar page, CarInfo info) {
		this.page = page;
		this.info = info;
	}

	public SelectedCar getPage() {
		return page;
	}

	public CarInfo getInfo() {
		return info;
	}

}
