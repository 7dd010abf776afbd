/*
 * Callback with the same shape as TipcMsgDecryptFuncInterface: data, a key and an argument in,
 * bytes out.
 */
package com.evtera;

public interface TipcMsgEncryptFuncInterface {
    byte[] encrypt_func(byte[] data, byte[] key, Object arg);
}
