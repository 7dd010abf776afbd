/*
 * Callback run for each message whose destination matches its subscribed subject.
 */
package com.evtera;

public interface TipcProcessCb
{
    /**
     * arg is the object given when the callback was added.
     */
    void process(TipcMsg msg, Object arg);
}
