package com.evtera;

/**
 * URL parser exception.
 */
public class TipcMalformedURLException extends TipcException {

	/**
	 * Create a new URL parser exception.
	 */
	public TipcMalformedURLException() {
		super();
	}

	/**
	 * Create a new URL parser exception.
	 * 
	 * @param message
	 *                detailed error message
	 */
	public TipcMalformedURLException(String message) {
		// Carries only the message text. No cause is attached.
		super(message);
	}
}
