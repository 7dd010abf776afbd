package com.evtera;

/**
 * I/O exception.
 */
public class TipcIOException extends TipcException {

	/**
	 * Create a new I/O exception.
	 */
	public TipcIOException() {
		super();
	}

	/**
	 * Create a new I/O exception.
	 * 
	 * @param message
	 *                detailed error message
	 */
	public TipcIOException(String message) {
		// Used to rethrow an IOException by its message only, without keeping the cause.
		super(message);
	}
}
