package com.evtera;

/** 
 * Thrown when a connection is created on an instance that is already
 * connected.
 */
public class TipcSrvAlreadyConnectedException extends TipcException
{
    /**
     * Constructor.
     */
    public TipcSrvAlreadyConnectedException() 
    {
        // Carries no detail message. Use the String constructor to say which connection.
        super();
    }


    /**
     * Constructor.
     * 
     * @param detail String the exception's detail message
     */
    public TipcSrvAlreadyConnectedException(String detail) 
    {
        super(detail);
    }
}
