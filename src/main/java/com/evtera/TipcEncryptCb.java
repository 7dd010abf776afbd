/*
 * Callback that is handed a message and the argument object given when it was registered.
 */
package com.evtera;

public interface TipcEncryptCb {
    void encrypt_cb(TipcMsg msg, Object arg);
}
