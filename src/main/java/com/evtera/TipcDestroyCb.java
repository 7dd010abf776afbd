package com.evtera;

/**************************************************************************
 * The callback interface invoked when an object is destroyed.
 *********************************************************************** 
 */
public interface TipcDestroyCb {
    /**
     * arg is an untyped Object, so the callback must cast it before use.
     */
    void destroy(Object arg);
}
