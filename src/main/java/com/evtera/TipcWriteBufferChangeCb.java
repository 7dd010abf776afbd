package com.evtera;

/**
 * An instance of this interface processes changes to the synchronous/
 * asynchronous buffer in message types.
 */
interface TipcWriteBufferChangeCb
{
    /**
     * synchronous gives the buffer mode of type after the change.
     */
    abstract public void changed(TipcMt type, boolean synchronous, 
	Object closure);
}
