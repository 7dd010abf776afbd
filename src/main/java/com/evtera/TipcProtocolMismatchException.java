package com.evtera;

/** 
 * Thrown when a protocol mismatch is detected.
 */
public class TipcProtocolMismatchException extends TipcException
{
    /** 
     * Constructor.
     */
    public TipcProtocolMismatchException() {
	// Carries no detail message. Use the String constructor to describe the mismatch.
	super();
    }


    /**
     * Constructor.
     * 
     * @param detail String the exception's detail message
     */
    public TipcProtocolMismatchException(String detail) 
    {
	super(detail);
    }
}
