package com.evtera;

/** 
 * Thrown when an operation would block.
 */
public class TipcWouldBlockException extends TipcException
{
    /**
     * Constructor.
     */
    public TipcWouldBlockException() {
	// Carries no detail message. Use the String constructor to name the operation.
	super();
    }


    /**
     * Constructor.
     * 
     * @param detail String the exception's detail message
     */
    public TipcWouldBlockException(String detail) {
	super(detail);
    }
}
