package com.evtera;

/**************************************************************************
 * The callback interface to handle the callback and return error message.
 *********************************************************************** 
 */  

public interface TipcErrorCb {
    /**
     * errNum is an int code; the ERROR_* constants on TipcConnClient are values of this kind.
     */
    void error(int errNum, String errString, Object arg);
}
