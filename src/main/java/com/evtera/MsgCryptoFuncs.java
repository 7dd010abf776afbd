/*
 * Groups an encrypt function, a decrypt function and a key byte array.
 */
package com.evtera;

class MsgCryptoFuncs
{
    TipcMsgEncryptFuncInterface encryptFunc;
    TipcMsgDecryptFuncInterface decryptFunc;
    byte[] key;
}
