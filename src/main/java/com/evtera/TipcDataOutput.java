/*
 * Package-private byte sink that writes a whole array or a slice, failing through TipcException.
 */
package com.evtera;

interface TipcDataOutput {
    void write(byte[] buffer) throws TipcException;

    void write(byte[] buffer, int offset, int length) throws TipcException;
}
