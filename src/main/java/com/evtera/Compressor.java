package com.evtera;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Interface for a EvteRa compression class.  A EvteRa
* connection can be configured to use one of these classes.
*/
public interface Compressor {
    /**
    * Compress the contents of a EvteRa message.
    *
    * @param out the destination for the compressed message.
    *
    * @param msg the buffer holding the message to be compressed.
    *
    * @param start the offset of the message in msg.
    *
    * @param len the length of the message.
    *
    * @param flush if the compressed stream is to be finished, so that
    * all of it can be decompressed.
    */
    public int compress(TipcDataOutput out, byte msg[], int start,
			int len, boolean flush);

    /**
    * Decompresses a EvteRa message.
    *
    * @param msg the buffer the message is decompressed into.
    *
    * @param start the offset of the message in msg.
    *
    * @param len the room for the message in msg.
    *
    * @param buff the buffer holding the compressed message.
    *
    * @param buffOffset the offset of the compressed message in buff.
    *
    * @param buffLength the length of the compressed message.
    *
    * @return the size of the uncompressed message.
    */
    public int uncompress(byte [] msg, int start, int len, 
			  byte [] buff, int buffOffset, int buffLength);

    /**
    * Returns the InputStream that will be used for reading the 
    * compressed data.
    *
    * @param in InputStream to wrap
    *
    * @return InputStream to read from
    */
    public FilterInputStream getInputStream(InputStream in)
	                                                 throws TipcIOException;

    /**
    * Returns the OutputStream that will be used for writing the 
    * compressed data.
    *
    * @param out OutputStream to wrap
    *
    * @return OutputStream to write to
    */
    public FilterOutputStream getOutputStream(OutputStream out)
	                                                 throws TipcIOException;

    /**
     * Sets the arguments to the compressor.
     *
     * @param args the compressor arguments
     */
    public void setArgs(String args);

    /**
     * Reset any internal data structures within the compressor.
     */
    public void reset();
}
