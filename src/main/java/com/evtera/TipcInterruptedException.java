package com.evtera;

/**
 * Operation interrupted exception.
 */
public class TipcInterruptedException extends TipcException {

	/**
	 * Create an operation interrupted exception.
	 */
	public TipcInterruptedException() {
		super();
	}

	/**
	 * Create an operation interrupted exception.
	 * 
	 * @param message
	 *                detailed error message
	 */
	public TipcInterruptedException(String message) {
		// Only the message is kept. No cause is attached.
		super(message);
	}
}
