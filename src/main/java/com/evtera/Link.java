package com.evtera;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 *  This interface defines the methods that are used to
 *  exchange messages with a server process.  This interface can
 *  be implemented in different ways, for example, as a local stream
 *  or a using sockets.
 */
public interface Link {
    /**
       This string can be passed as the value of the "dest" parameter
       in ioctl calls when the information is not destination specific.
    */
    static final String BROADCAST    = "ss.link.broadcast";
    static final String EXEC_START_DATA = "START_DATA_CHANNEL";
    static final String EXEC_CLOSE      = "CLOSE";

    /**
      Used to connect to a server.

      @param  node      the node of the server to connect to
      @param  service   the service of the server to connect to
      @throws TipcIOException thrown when the connect operation fails
      */
    public void create(String node, String service)
	                  throws TipcIOException;

    /**
      Used to instantiate a server link, when the protocol implementation
      has already established the connection with the client.

      @param  socket    the socket where the connection to the
                        client has been established
      @param  protocol  the name of the protocol used by the client
      @param  address   the address by which the client was accepted
                        (e.g. so that the client which initiated the
                        connection can be identified)
      */
    public void create(Socket socket, String protocol, String address)
	                  throws TipcIOException;

    /**
     * Close the connection to a server.
     */
    public void destroy() throws TipcIOException;

    /**
     * Get the InputStream for this link.
     * @return An InputStream tied to the server link.
     */
    public InputStream getInputStream() throws TipcIOException;

    /**
     * Get the OutputStream for this link.
     * @return An OutputStream tied to the server link.
     */
    public OutputStream getOutputStream() throws TipcIOException;

    /**
     * Get the Socket for this link. This is only valid for
     * Socket connections.
     * @return The Socket tied to this link.
     */
    public Socket getSocket() throws TipcIOException;
    
    /** 
     * Control the operation of the link.
     */
    public boolean ioctl(int cmd, Object args) throws TipcException;
};
