/*
 * Keeps up to MAX_POOL_SIZE released TutCompressor objects in a static Vector that is used as a
 * stack, so later requests can reuse them. acquireDefault reads the name and args options, leaves
 * either one null if it can't be read, and passes both to acquire. The methods are static
 * synchronized, so they share one lock over the pool.
 */
package com.evtera;

import java.util.Vector;

class CompressorPool
{
    private static final int MAX_POOL_SIZE = 8;
    /**
     * Created on the first release and null until then; acquire treats null like an empty pool.
     */
    static Vector pool;
    static synchronized TutCompressor acquireDefault()
    {
        String name = null;
        String args = null;
        try
        {
            name = Tut.getOptionStr("ss.compression_name");
        }
        catch(TipcException e)
        {
        }
        try
        {
            args = Tut.getOptionStr("ss.compression_args");
        }
        catch(TipcException e)
        {
        }
        return acquire(name, args);
    }

    static synchronized TutCompressor acquire(String name, String args)
    {
        // Only a pooled compressor of the class asked for (ZLIB for a null name) is reused, and
        // the args are applied to it.
        if(pool != null && !pool.isEmpty() && ((TutCompressor)pool.lastElement()).compressor
                .getClass().getName().equals(name == null ? ZLIB.class.getName() : name))
        {
            // Only the top entry is checked, so a matching compressor lower in the pool is not
            // found and a new one is built.
            TutCompressor compressor = (TutCompressor)pool.elementAt(pool.size() - 1);
            pool.removeElementAt(pool.size() - 1);
            compressor.setArgs(args);
            return compressor;
        } else
        {
            return new TutCompressor(name, args);
        }
    }

    static synchronized void release(TutCompressor compressor)
    {
        compressor.reset();
        if(pool == null)
            pool =  new Vector(MAX_POOL_SIZE);
        if (pool.size() < MAX_POOL_SIZE)
        {
            pool.addElement(compressor);
        }else{
            compressor = null;
        }
    }

}
