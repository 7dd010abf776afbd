package com.evtera;

/**************************************************************************
 * The callback interface for messages not handled by any other callback.
 *********************************************************************** 
 */  

public interface TipcDefaultCb {
    /**
     * input is the Object arg supplied when this callback was added through addDefaultCb.
     */
    void handle(TipcMsg message, Object input);
}
