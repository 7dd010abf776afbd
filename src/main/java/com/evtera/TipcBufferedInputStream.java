package com.evtera;

import java.io.IOException;
import java.io.InputStream;

/*
 * Buffers reads from an input stream so that many small reads
 * do not each go to the underlying stream.
 */

class TipcBufferedInputStream {

private	byte[]		    buf;
private int		pos;
private InputStream in;
/**
 * buf[pos..end) holds bytes already read but not yet consumed, with 0 <= pos <= end <= buf.length.
 */
private int		end;

TipcBufferedInputStream( InputStream in, int size) {
    this.in = in;
    buf = new byte[size];
    pos = 0;
    end = 0;

}

public int available() {
    return end - pos;
}

private void fill() throws TipcIOException {
    int      n;
    Throwable ioe;

    // Once the buffer is drained, start again at 0 so the whole array is free for the next read.
    if (pos >= end) {
	pos = 0;
	end = 0;
    }

    ioe = null;
    n   = buf.length - end;

    // A full buffer that is not drained gives n == 0, and nothing is read.
    if (n != 0) {
	try {
	    n = in.read(buf, end, n);
	} catch (IOException e) {
	    n = -1;
	    ioe = e;
	}
	// A negative count and an IOException both mean the link is gone; each is reported as
	// TipcIOException.
	if (n < 0)
	    if (ioe == null)
		throw new TipcIOException("in: connection dropped.");
	    else
		throw new TipcIOException("in: connection dropped "+ioe.getMessage());
	end += n;
    }

}

public int read() throws TipcIOException {
    while (pos >= end)
	fill();

    // The byte is returned signed, in the range -128..127, so 0xFF comes back as -1.
    return buf[pos++];
}

public int read(byte[] b)
    throws TipcIOException {

    /*
     * Since we won't have a mark we can pass this to
     * the read(byte[], int, int) method to try and read
     * 'b.length' number of bytes.
     */
    return read(b, 0, b.length);

}

public int read(byte[] b, int off, int len) 
    throws TipcIOException
{
    // If enough bytes are buffered, the request is served without touching the stream. Otherwise
    // one fill is done, and fewer than len bytes may come back.
    if (len <= end-pos) {
	System.arraycopy(buf, pos, b, off, len);
	pos += len;

	return len;
    }

    fill();
    int n = end-pos;
    if (n != 0) {
	if (len < n)
	    n = len;
	System.arraycopy(buf, pos, b, off, n);
	pos += n;
    }

    return n;
}

public long skip(long n) throws TipcIOException {
    int buffered = end-pos;
    if (n <= buffered) {
	pos += (int) n;
	return n;
    }
    // Buffered bytes count toward the skip and the rest is skipped in the stream. For example, 10
    // buffered and n = 25 gives 10 + in.skip(15).
    pos = 0;
    end = 0;
    try {
	return buffered + in.skip(n-buffered);
    } catch (IOException e) {
	throw new TipcIOException("connection dropped "+e.getMessage());
    }
}

}
