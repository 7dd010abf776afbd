package com.evtera;

/**
 * Signals a runtime exception raised by the TipcSvc run-time system.
 */
public class TipcRuntimeException extends RuntimeException
{
    /**
     * Constructor.
     */
    public TipcRuntimeException() {
        // Unchecked, so callers need not declare or catch it.
        super();
    }


    /**
     * Constructor.
     */
    public TipcRuntimeException(String detail) {
        super(detail);
    }
}
