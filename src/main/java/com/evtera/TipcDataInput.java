/*
 * Package-private source that fills a byte array range, reporting failure through TipcException.
 */
package com.evtera;

interface TipcDataInput {
    void readFully(byte[] buffer, int offset, int length) throws TipcException;
}
