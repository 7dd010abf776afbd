package com.evtera;

/** 
 * User-defined write callbacks.
 */
public interface TipcWriteCb 
{ 
    /** Called with a message and the user defined argument attached to the callback.
     */
    void write(TipcMsg msg, Object arg); 
}
