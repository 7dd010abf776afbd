package com.evtera;

/**************************************************************************
 * Represent a connection factory, which accepts incoming connections 
 * and returns a TipcConnClient object each time a connection is made.
 *********************************************************************** 
 */
public interface TipcConnServer {

    /**
     * Accepts an incoming connection and returns a client for it.
     */
    TipcConnClient accept() throws TipcException;

    /**
     * Destroys this connection server.
     */
    void destroy() throws TipcException;
}
