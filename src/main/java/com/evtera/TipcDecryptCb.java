package com.evtera;

/**************************************************************************
 * The callback interface for decrypting a message.
 *********************************************************************** 
 */  

public interface TipcDecryptCb {
    /**
     * Receives the incoming message together with the Object arg paired with this callback at
     * registration.
     */
    void decrypt_cb(TipcMsg msg, Object arg);
}
