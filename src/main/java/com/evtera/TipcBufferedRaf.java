/*
 * Wraps a RandomAccessFile so that writes of bytes, booleans, shorts, ints, longs, doubles and
 * length-prefixed strings collect in an in-memory array. Reads, seeks, length and pointer queries
 * go straight to the file instead. Buffered bytes reach the file only when flush writes them at
 * the file's current position and resets count. For pending bytes to be counted or kept, callers
 * need to flush before they read, seek, ask for the pointer or length, or close.
 */
package com.evtera;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class TipcBufferedRaf {

    private RandomAccessFile f = null;
    private byte[] buf = new byte[1024];
    /**
     * Number of pending bytes at the front of buf; ensureCapacity keeps count plus the size of the
     * next write within buf's length.
     */
    private int count;



    public TipcBufferedRaf(File file, String mode) 
	throws IOException
    {
	f = new RandomAccessFile( file, mode );
    }

    public TipcBufferedRaf(String file, String mode) 
	throws IOException
    {
	f = new RandomAccessFile( file, mode );
    }

    private void ensureCapacity( int extra ) {
	if( buf.length < count+extra ) {
	    // Grows to twice the needed size. For example, count 1000 and extra 100 give a new array of
	    // 2200 bytes.
	    byte[] b = new byte[(count+extra) * 2];
	    System.arraycopy( buf, 0, b, 0, count );
	    buf = b;
	}
    }

    public void close() 
	throws IOException
    {
	f.close();
	buf = null;
    }

    public synchronized void flush() 
	throws IOException
    {
	f.write(buf, 0, count);
	count = 0;
    }

    public long getFilePointer()
	throws IOException
    {
	return f.getFilePointer();
    }

    public long length() 
	throws IOException
    {
	return f.length();
    }

    public int read( byte[] b )
	throws IOException
    {
	return f.read(b);
    }

    public int read(byte[] b, int off, int len) 
	throws IOException
    {
	return f.read(b, off, len);
    }

    public boolean readBoolean() 
	throws IOException
    {
	return f.readBoolean();
    }

    public double readDouble() 
	throws IOException
    {
	return f.readDouble();
    }

    public int readInt() 
	throws IOException
    {
	return f.readInt();
    }

    public long readLong() 
	throws IOException
    {
	return f.readLong();
    }

    public String readUTF() 
	throws IOException
    {
	// Reads the layout that writeUTF produces: a four-byte big-endian byte count, then that many
	// bytes decoded with the platform's default charset. readFully throws at end of file rather
	// than returning a short string.
	int len = readInt();
	byte[] b = new byte[len];
	f.readFully(b, 0, len);
	return new String(b);
    }

    public void seek( long pos )
	throws IOException
    {
	f.seek(pos);
    }

    public synchronized void write(byte b) 
	throws IOException
    {
	ensureCapacity( 1 );
	buf[count++] = b;
    }

    public void write(byte[] b)
	throws IOException
    {
	write(b, 0, b.length);
    }

    public synchronized void write(byte[] b, int off, int len)
	throws IOException
    {
	ensureCapacity( len );
	System.arraycopy(b, off, buf, count, len);
	count += len;
    }

    public void writeBoolean( boolean v )
	throws IOException
    {
	ensureCapacity( 1 );
	// Stored as 1 or 0, which RandomAccessFile.readBoolean reads back as true or false.
	buf[count++] = v ? (byte)1 : (byte)0;
    }

    public void writeDouble( double v ) 
	throws IOException
    {
	ensureCapacity( 8 );
	// The double is written as its 64-bit IEEE bit pattern through writeLong, so readDouble
	// recovers the exact value.
	writeLong(Double.doubleToLongBits(v));
    }

    public void writeInt( int v ) 
	throws IOException
    {
	ensureCapacity( 4 );	
	// Big-endian order, highest byte first, matching RandomAccessFile.readInt; for 258 the bytes
	// are 0, 0, 1, 2.
	buf[count++] = (byte)(v >> 24);
	buf[count++] = (byte)(v >> 16 & 0xff);
	buf[count++] = (byte)(v >> 8 & 0xff);
	buf[count++] = (byte)(v & 0xff);
    }

    public void writeLong( long v) 
	throws IOException
    {
	ensureCapacity( 8 );
	buf[count++] = (byte) (v >> 56);
	buf[count++] = (byte) (v >> 48 & 0xff);
	buf[count++] = (byte) (v >> 40 & 0xff);
	buf[count++] = (byte) (v >> 32 & 0xff);
	buf[count++] = (byte) (v >> 24 & 0xff);
	buf[count++] = (byte) (v >> 16 & 0xff);
	buf[count++] = (byte) (v >> 8 & 0xff);
	buf[count++] = (byte) (v & 0xff);
    }

    public void writeShort( short v ) {
	ensureCapacity( 2 );
	buf[count++] = (byte) (v >> 8);
	buf[count++] = (byte) (v & 0xff);
    }

    public void writeUTF(String str) 
	throws IOException
    {
	byte[] b = str.getBytes();
	// the length prefix is the byte count, as readUTF expects
	writeInt(b.length);
	int n = b.length;
	ensureCapacity(n);
	System.arraycopy(b, 0, buf, count, n);
	count += n;
    }
}
