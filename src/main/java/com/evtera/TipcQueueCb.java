package com.evtera;

/** 
 * Client code implements this interface in order to be notified about
 * queued messages, with the queue concerned and the number of bytes queued.
 */
public interface TipcQueueCb 
{
    /**
     * read_queue identifies the queue concerned. arg is the user-defined callback argument.
     */
    void queue_cb(TipcMsg msg, boolean read_queue, int bytesQueued,
	Object arg);
}
