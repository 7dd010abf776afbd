package com.evtera;

/** 
 * Thrown when attempting to set an option which is read only.
 */
public class TipcReadOnlyException extends TipcException
{
    /**
     * Constructor.
     */
    public TipcReadOnlyException()
    {
        super();
    }

    /**
     * Constructor.
     * 
     * @param detail String the exception's detail message
     */
    public TipcReadOnlyException(String detail) 
    {
        // TipcProperties.setOption throws this with a message naming the option.
        super(detail);
    }
}
