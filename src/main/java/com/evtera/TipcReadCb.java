package com.evtera;

/**
 * Read callbacks implement this interface.
 */
public interface TipcReadCb
{
    /** 
     * This method is called to notify a subscriber that a new message has
     * arrived for that subscriber.
     *
     * @param m a TipcMsg containing the new message
     * @param arg the user defined argument attached to the callback
     */
    void read(TipcMsg m, Object arg);
}
