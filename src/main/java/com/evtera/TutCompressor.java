/*
 * Wraps a pluggable Compressor, built from a class name or defaulting to ZLIB when the name is
 * null, and passes every compress, uncompress, stream-wrapping, reset and argument call straight
 * to it. A static initializer looks up two Tut options once, when the class loads. The constructor
 * sets up the compressor and then applies the argument string, so every instance leaves
 * construction already configured.
 */
package com.evtera;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TutCompressor {

    /**
     * Set once by the static block and left null if the option lookup throws.
     */
    static TipcOption statsOption = null;

    static TipcOption sizeOption = null;

    static {
        if (statsOption == null) {
            try {
                statsOption = Tut.getOption("ss.compression_stats");
            } catch (TipcException e) {
                // A failed lookup only logs a warning, so class loading goes on with the option
                // left null.
                Tut.warning(e.getMessage());
            }
        }

        if (sizeOption == null) {
            try {
                sizeOption = Tut.getOption("ss.compression_size");
            } catch (TipcException e) {
                Tut.warning(e.getMessage());
            }
        }

    }

    Compressor compressor;

    /**
     * Reflection failures are rethrown as TipcRuntimeException, and a class that doesn't implement
     * Compressor fails the cast with ClassCastException.
     */
    public TutCompressor(String compressorClassName, String compressorArgs) {
        if (compressorClassName == null) {
            compressor = new ZLIB();
        } else {
            try {
                // try to instantiate
                compressor = (Compressor) (Class.forName(compressorClassName).newInstance());
            } catch (ClassNotFoundException e) {
                throw new TipcRuntimeException(
                    "Compressor class not found - " + e.getMessage());
            } catch (InstantiationException e) {
                throw new TipcRuntimeException(
                    "Compressor class not instantiated - " + e.getMessage());
            } catch (IllegalAccessException e) {
                throw new TipcRuntimeException(
                    "Compressor class not accessible - " + e.getMessage());
            }
        }

        // This runs for the default ZLIB compressor too, and a null args string is passed through
        // unchanged.
        setArgs(compressorArgs);
    }

    public int compress(
        TipcDataOutput out,
        byte[] data,
        int off,
        int len,
        boolean flush) {
        return compressor.compress(out, data, off, len, flush);
    }

    public FilterInputStream getInputStream(InputStream in)
        throws TipcIOException {
        return compressor.getInputStream(in);
    }

    public FilterOutputStream getOutputStream(OutputStream out)
        throws TipcIOException {
        return compressor.getOutputStream(out);
    }

    public void reset() {
        compressor.reset();
    }

    public void setArgs(String args) {
        compressor.setArgs(args);
    }

    public int uncompress(
        byte[] decompressedData,
        int decompressedOffset,
        int decompressedLength,
        byte[] compressedData,
        int compressedOffset,
        int compressedLength) {
        // The destination buffer comes before the source buffer here, the reverse of compress.
        return compressor.uncompress(
            decompressedData,
            decompressedOffset,
            decompressedLength,
            compressedData,
            compressedOffset,
            compressedLength );
    }

}
