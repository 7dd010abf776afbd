/*
 * TipcException subtype for a missing file; neither constructor sets an error number, so getErrNum
 * returns 0 until setErrNum is called.
 */
package com.evtera;

/**************************************************************************
 * Signals that a file was not found.
 *********************************************************************** 
 */  


public class TipcFileNotFoundException extends TipcException {
    public TipcFileNotFoundException() {}
    public TipcFileNotFoundException(String msg) {
        super(msg);
    }
}
