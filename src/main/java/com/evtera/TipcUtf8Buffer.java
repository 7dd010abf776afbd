package com.evtera;

/**
 * UTF-8 bytes of a string: buf[offset..offset+length), ending in a 0 byte
 * that length counts.
 */
class TipcUtf8Buffer
{
    byte[] buf;
    int offset;
    int length;

    TipcUtf8Buffer(byte[] buf, int offset, int length) {
	this.buf = buf;
	this.offset = offset;
	this.length = length;
    }
}
