package com.evtera.link.tcp;

import com.evtera.Link;
import com.evtera.LinkServer;
import com.evtera.TipcException;
import com.evtera.TipcIOException;
import com.evtera.TipcProperties;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The LinkServerImpl is a TCP-specific implementation of 
 * the LinkServer interface.  It is a server-side class.
 */

public class LinkServerImpl implements LinkServer {
    /**
     * The underlying Java ServerSocket to accept on.
     */
    ServerSocket serverSocket = null;

    /**
     * This link's Properties.
     */
    TipcProperties properties;

   /** 
    * Constructor.
    *
    *@param _properties	the group-specific Properties for this link server.
    */
    public LinkServerImpl(TipcProperties _properties) {
        properties = _properties;
    }

    /**
     * This method listens for new connections and creates a new link
     * when a connection is established.  blocks until a connection
     * is made with a client.
     *<p>
     *@return 		a new link to a client.
     */
    public Link accept() throws TipcIOException {
	try {
	    // Blocks until a client connects. create must have run first. Each accepted socket is
	    // wrapped with this server's properties.
	    Socket socket = serverSocket.accept();
	    return new LinkImpl(socket, properties);
	} catch (IOException e) {
	    throw new TipcIOException(e.getMessage());
	}
    }

    /**
     * 
     * This method allocates and initializes a link server.  Note that
     * the ServerSocket is opened to accept connections at this point.  This
     * method is the server analog of LinkImpl.create().
     * This method must be invoked before any clients attempt to connect to it.
     *
     *@param address the address on which the link server should listen on.
     */
    public void create(String address) throws TipcIOException {
	try {
	    // A non-numeric address throws an unwrapped NumberFormatException. Port "0" lets the
	    // system pick a free port.
	    serverSocket = new ServerSocket(Integer.parseInt(address));
	} catch (IOException e) {
	    throw new TipcIOException(e.getMessage());
	}
    }
	  
    /** 
     * 
     * This method destroys a server link.  Once a link server is shutdown,
     * clients can no longer connect to it.
     */
    public void destroy() throws TipcIOException {
	try {
	    // Closing makes any thread blocked in accept fail with an IOException, which is rethrown
	    // as TipcIOException.
	    serverSocket.close();
	} catch (IOException e) {
	    throw new TipcIOException(e.getMessage());
	}
    }

    /**
     * Return a handle to the link's ServerSocket.
     */
    public ServerSocket getServerSocket() {
	return serverSocket;
    }


    /**
     * Sends an IOCTL command to the link server.
     */
    public boolean ioctl(int cmd, Object args) throws TipcException {
	// No commands are supported, so this always reports false.
	return false;
    }

}
