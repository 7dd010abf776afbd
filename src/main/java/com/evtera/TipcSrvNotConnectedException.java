package com.evtera;

/** 
 * Thrown when a method is invoked on an unconnected TipcSrv instance.
 */
public class TipcSrvNotConnectedException extends TipcException
{
    /**
     * Constructor.
     */
    public TipcSrvNotConnectedException() 
    {
        // Carries no detail message. Use the String constructor to name the call made.
        super();
    }


    /**
     * Constructor.
     * 
     * @param detail String the exception's detail message
     */
    public TipcSrvNotConnectedException(String detail) 
    {
        super(detail);
    }
}
