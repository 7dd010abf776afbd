/*
 * Collects written bytes in an in-memory array that doubles when a write would overflow it, and
 * passes them to the output stream only on flush. Pending bytes lie between start and end. flush
 * writes them and resets both indexes, and grow copies them to the front of the new array.
 */
package com.evtera;

import java.io.IOException;
import java.io.OutputStream;

/* a growable byte buffer in front of an output stream */

class TipcBufferedOutputStream implements TipcDataOutput {
    public	byte[]		buf;
    private int		start;
    private int		end;
    private OutputStream out;
    private int		mark;
    
    /**
     * With no stream, writes still buffer, but flush fails with TipcWouldBlockException.
     */
    TipcBufferedOutputStream() {
	this(null, 32768);
    }
    
    TipcBufferedOutputStream( OutputStream out, int size) {
	this.mark = -1;
	this.out = out;
	this.buf = new byte[size];
	this.start = 0;
	this.end = 0;
    }
    
    public void flush() throws TipcException {
	if (out == null) {
	    throw new TipcWouldBlockException("link not up.");
	}
	
	int n = end-start;
	if( n != 0 ) {
	    try {
		out.write(buf, start, n);
		out.flush();
	    } catch (IOException e) {
		throw new TipcIOException("connection dropped  " +
                        e.getMessage());
	    }
	    start = 0;
	    end = 0;
	    mark = -1;
	}
    }
    
    int size() {
	return end-start;
    }
    
    void grow(int n) {
	byte[] b = new byte[n];
	n = end-start;
	if (n != 0)
	    System.arraycopy(buf, start, b, 0, n);
	buf = b;
	start = 0;
	end = n;
	mark = -1;
    }
    
    public void write(int b) throws TipcException {
	if (end >= buf.length) 
	    grow(buf.length * 2);
	buf[end++] = (byte) b;
    }
    
    public void write(byte[] b)
	throws TipcIOException
    {
	write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len)
	throws TipcIOException
    {
	if (len < 1)
	    return;

	int newEnd = end+len;

	// Growth also happens when the data would end exactly at the array's length: with 32768 bytes
	// and end 32760, a 10-byte write gives newEnd 32770 and the array doubles to 65536.
	while (newEnd >= buf.length)
	    grow(buf.length * 2);

	System.arraycopy(b, off, buf, end, len);
	end += len;
    }
    
}
