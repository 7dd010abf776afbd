package com.evtera;

/**
 * Package-private, so only com.evtera code can implement it.
 */
interface TipcTrafficCb
{
    /**
     * Traffic notification callback.
     */
    void traffic(TipcMsg msg, boolean expired, int trafficInfoType, Object closure);
}
