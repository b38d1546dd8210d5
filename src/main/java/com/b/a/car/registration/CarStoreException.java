package com.b.a.car.registration;

// thrown when car store returns an informative error message
public class CarStoreException extends Exception {
	private String message;

	/**
	 * CarStoreLoader only creates this with a non-empty fault message.
	 */
	public CarStoreException(String message) {
		super(message);
		this.message = message;
	}
}
