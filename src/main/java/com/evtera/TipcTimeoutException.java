package com.evtera;

/** 
 * Thrown when a call to a method times out.
 */
public class TipcTimeoutException extends TipcException
{
    /**
     * Constructor.
     */
    public TipcTimeoutException()
    {
        // Carries no detail message. Use the String constructor to name the call.
        super();
    }


    /**
     * Constructor.
     * 
     * @param detail String the exception's detail message
     */
    public TipcTimeoutException(String detail)
    {
        super(detail);
    }
}
