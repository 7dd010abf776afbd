/*
 * Callback taking data bytes, a key and an opaque Object argument, and returning bytes.
 */
package com.evtera;

public interface TipcMsgDecryptFuncInterface {
    byte[] decrypt_func(byte[] data, byte[] key, Object arg);
}
