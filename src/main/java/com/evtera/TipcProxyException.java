/*
 * Exception type for proxy failures, built empty or with an error number and detail.
 */
package com.evtera;

/** 
 * Signals a proxy-related exception.
 */
public class TipcProxyException extends TipcException
{
    public TipcProxyException()
    {
	super();
    }


    public TipcProxyException(int errnum, String detail)
    {
	super(errnum, detail); 
    }
}
