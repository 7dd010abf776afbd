/*
 * Adapts the JDK's zlib Deflater and Inflater to the Compressor interface, for whole buffers and
 * for streams. compress feeds a buffer through the one deflater and writes the output to a
 * TipcDataOutput, and it ends the zlib stream only when flush is set. uncompress inflates an input
 * buffer with the one inflater. The streams from getOutputStream and getInputStream wrap the same
 * deflater and inflater, so buffer calls and stream use on one instance share zlib state; reset
 * clears both.
 */
package com.evtera;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZLIB implements Compressor
{
    /**
     * Kept across calls: output can stay buffered inside it between compress calls made without
     * flush, and its totals feed the ratio reports.
     */
    Deflater deflater = new Deflater();
    Inflater inflater = new Inflater();
    /**
     * Last level given to the deflater; setArgs compares against it so that setLevel is called
     * only when the level changes.
     */
    int level = Deflater.DEFAULT_COMPRESSION;
    class ZLIBOutputStream extends DeflaterOutputStream
    {
        /**
         * Starts at 0, so with stats on the first flush reports; each later report waits until the
         * wall time is 30 past the previous one.
         */
        double nextReportTime;
        private final ZLIB zlib;

        public ZLIBOutputStream(final OutputStream out, final ZLIB zlib, final int size){
            // The stream compresses with the shared deflater, so the cumulative ratio reported on
            // flush also counts bytes from compress().
            // syncFlush: flush() sync-flushes the deflater, writing out everything deflated so far.
            super(out,zlib.deflater,size,true);
            this.zlib = ZLIB.this;
        }

        public void flush() throws IOException{
            // Once the deflater is finished, flush does nothing, and the underlying stream is not
            // flushed either.
            if(!def.finished()){
                // A SYNC_FLUSH deflate until the deflater has no more output, then out.flush()
                super.flush();
                if(TutCompressor.statsOption.getValueBool() && nextReportTime < Tut.getWallTime()){
                    // For example, 1000 bytes in and 300 out give 3.333..., which the #.## format
                    // prints as 3.33.
                    double ratio = (double)zlib.deflater.getTotalIn() / (double)zlib.deflater.getTotalOut();
                    java.text.NumberFormat ratioformat = new java.text.DecimalFormat("#.##");
                    Tut.out("Cumulative compression ratio " + ratioformat.format(ratio) + ":1");
                    nextReportTime = Tut.getWallTime() + 30;
                }

            }
        }
    }

    class ZLIBInputStream extends InflaterInputStream
    {
        private final ZLIB zlib;

        public ZLIBInputStream(final InputStream in, final ZLIB zlib, final int size){
            super(in,zlib.inflater,size);
            this.zlib = ZLIB.this;
        }

        /**
         * When the inflater holds input and is not finished, 1 signals that output may be read
         * without touching the source; otherwise the source stream's count is passed on.
         */
        public int available() throws IOException{
            if(inf.finished()
                || inf.needsInput()){
                return in.available();
            }else{
                return 1;
            }
        }
    }
    public int compress(final TipcDataOutput out,
                        final byte[] buf,
                        final int offset,
                        final int length,
                        final boolean flush){
        int total = 0;
        // Output goes out in chunks of at most 512 bytes, and total counts only the bytes written
        // by this call.
        byte [] work = new byte[512];
        deflater.setInput(buf,offset,length);
        while(true){
            if(deflater.needsInput()){
                if(flush){
                    // finish() ends the zlib stream, and the deflater then needs reset() before it
                    // can compress a new stream.
                    deflater.finish();
                    while(!deflater.finished()){
                        int written = deflater.deflate(work,0,work.length);
                        if(written > 0){
                            total += written;
                            try{
                                out.write(work,0,written);
                            }catch(TipcException e){
                                // The method declares no checked exceptions, so a write failure is
                                // rethrown unchecked.
                                throw new TipcRuntimeException("message compression failed: " + e.getMessage());
                            }
                        }
                    }
                    if(TutCompressor.statsOption.getValueBool()){
                        double ratio = (double)deflater.getTotalIn() / (double)deflater.getTotalOut();
                        java.text.NumberFormat ratioformat = new java.text.DecimalFormat("#.##");
                        Tut.out("Compression ratio " + ratioformat.format(ratio) + ":1");
                    }
                    break;
                }else{
                    // Input consumed; the stream is left unfinished
                    break;
                }
            }else{
                // The deflater still holds unconsumed input, so its output is drained until it
                // asks for more.
                int written = deflater.deflate(work,0,work.length);
                if(written > 0){
                    total += written;
                    try{
                        out.write(work,0,written);
                    }catch(TipcException e){
                        throw new TipcRuntimeException("message compression failed: " + e.getMessage());
                    }
                }
            }
        }
        return total;
    }
    public FilterInputStream getInputStream(final InputStream in){
        int bufsize = 512;
        try{
            // If the size option is invalid, the 512-byte default stays and a warning is logged.
            bufsize = TutCompressor.sizeOption.getValueInt();
        }catch(TipcException e){
            Tut.warning("ss.compression_size value is invalid");
        }
        return new ZLIBInputStream(in,this,bufsize);
    }
    public FilterOutputStream getOutputStream(final OutputStream out){
        int bufsize = 512;
        try{
            bufsize = TutCompressor.sizeOption.getValueInt();
        }catch(TipcException e){
            Tut.warning("ss.compression_size value is invalid");
        }
        return new ZLIBOutputStream(out,this,bufsize);
    }
    public void reset(){
        deflater.reset();
        inflater.reset();
    }
    public void setArgs(final String args){
        // Null args gives the default level. Text that is not an integer, or a number outside 0 to
        // 9, also falls back to the default with a warning, so "12" warns and gives the default.
        int newlevel = Deflater.DEFAULT_COMPRESSION;
        if(args != null){
            try{
                newlevel = Integer.parseInt(args);
                if(newlevel < 0 || newlevel > 9){
                    Tut.warning("Invalid compression level - " + newlevel);
                    newlevel = Deflater.DEFAULT_COMPRESSION;
                }
            }catch(NumberFormatException e){
                Tut.warning("Invalid compression arguments - " + args);
                newlevel = Deflater.DEFAULT_COMPRESSION;
            }
        }
        if(newlevel != level){
            level = newlevel;
            deflater.setLevel(level);
        }
    }
    public int uncompress(final byte[] buf,
                          final int offset,
                          final int length,
                          final byte[] inbuf,
                          final int ioffset,
                          final int ilength){
        int total = 0;
        // The inflater is not reset here, so consecutive calls continue one zlib stream until
        // reset() is called.
        inflater.setInput(inbuf,ioffset,ilength);
        try{
            // A single inflate pass returns the number of bytes placed in buf, at most length;
            // input that does not fit stays in the inflater.
            return inflater.inflate(buf,offset,length);
        }catch(DataFormatException e){
            throw new TipcRuntimeException("message uncompression failed: " + e.getMessage());
        }
    }

}
