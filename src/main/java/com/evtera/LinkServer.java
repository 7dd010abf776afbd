package com.evtera;

import java.net.ServerSocket;

/**
 *  An interface for creating LinkServer objects.
 * This interface can be implemented in different ways, for example
 * as TIPC_LINK or using sockets.
 */

public interface LinkServer {
    /**
      Accept the next connection from a client.
    */
    public Link accept()
	                   throws TipcIOException;
    
    /**
      Create a TIPC_LINK_SERVER.

      @param  name      the name to bind to.
      @throws TipcIOException thrown when a TIPC_LINK_SERVER cannot be created.
      */
    public void create(String name)
	                   throws TipcIOException;
    
    /**
      Destroy the server.
    */
    public void destroy()
	                    throws TipcIOException;

    /**
        Get the internal ServerSocket for this link.  This only work with
        socket-based links.
    */
    public ServerSocket getServerSocket()
      throws TipcIOException;
    
    /**
     * Perform control functions on the server.
     * Control options may be defined below the link layer,
     * or by the link layer itself.
     * @return Whether the server remains open.
     */
    public boolean ioctl(int cmd, Object arg)
	                   throws TipcException;
};
