package com.evtera.link.tcp;

import com.evtera.Link;
import com.evtera.TipcBadArgumentException;
import com.evtera.TipcDefs;
import com.evtera.TipcException;
import com.evtera.TipcIOException;
import com.evtera.TipcProperties;
import com.evtera.Tut;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Properties;

/**
 * The LinkImpl class is a TCP-specific implementation of
 * the Link interface.  It is a client-side class.  The
 * LinkServerImpl class provides the server-side implementation
 * of the Link interface.
 */

public class LinkImpl implements Link {
    /**
     * The Java Socket to connect to.
     */
    Socket socket = null;

    /**
     * The link's input stream for reading.
     */
    InputStream inputStream = null;

    /**
     * The link's output stream for writing.
     */
    OutputStream outputStream = null;

    /**
     * This link's Properties.
     */
    TipcProperties properties;

    /**
     * Constructor.  Builds a new Link object based on the specified
     * Properties.
     */
    public LinkImpl(TipcProperties properties) {
	this.properties = properties;
    }

    /**
     * Constructor.  Builds a new LinkImpl from an existing OS socket
     * <code>_socket</code>.  This is used to create a LinkImpl from
     * an accept of a ServerSocket, and is called by the LinkServerImpl
     * class for that purpose.
     */
    public LinkImpl(Socket _socket, TipcProperties properties) 
	throws TipcIOException {
	// Sockets taken from accept get no TCP_NODELAY or linger settings here, unlike those set up by
	// create.
	socket = _socket;
	try {
	    inputStream = socket.getInputStream();
	    outputStream = socket.getOutputStream();
	} catch (IOException e) {
	    throw new TipcIOException(e.getMessage());
	}
	this.properties = properties;
    }

    /**
     * Create a client-side connection to a server.  The server is
     * specified by <code>host</code> and <code>address</code>.
     */
    public void create(String host, String address) throws TipcIOException {
	// A non-numeric address throws NumberFormatException, which is not wrapped in TipcIOException.
	int port = Integer.parseInt(address);
	try {
	    socket = new Socket(host, port);
	    try {
	        // If the ss.tcp_nodelay option cannot be read, the TipcException is swallowed and the
	        // socket keeps its default Nagle setting.
	        socket.setTcpNoDelay(properties.getOption("ss.tcp_nodelay").getValueBool());
	    } catch (TipcException e) {
	        ;
            }
	    // With linger on and a one-second timeout, close blocks up to one second while unsent data
	    // is sent, then the connection is reset.
	    socket.setSoLinger(true, 1);
	    inputStream = socket.getInputStream();
	    outputStream = socket.getOutputStream();
	} catch (IOException e) {
	    throw new TipcIOException(e.getMessage());
	}
    }

    public void create(Socket _socket, String protocol, String address) throws TipcIOException  {
	// Only validates the address; the given socket is used as is.
	Integer.parseInt(address);
	try {
	    socket = _socket;
	    try {
	        socket.setTcpNoDelay(properties.getOption("ss.tcp_nodelay").getValueBool());
	    } catch (TipcException e) {
		;
            }
	    socket.setSoLinger(true, 1);
	    inputStream = socket.getInputStream();
	    outputStream = socket.getOutputStream();
	} catch (IOException e) {
            throw new TipcIOException(e.getMessage());
        }
    }

    /**
     * Close this connection.
     */
    public void destroy() throws TipcIOException {
	try {
	    // The socket must have been set by create or the socket constructor; otherwise it is still
	    // null here.
	    socket.close();
	} catch (IOException e) {
	    throw new TipcIOException(e.getMessage());
	}
    }

    /**
     * Return the default address on which
     * to place contact points.
     */
    public static String getDefaultAddress() {
	return "5101";
    }

    /**
     * Return a handle to the link's inputstream.
     * The inputsteam provides access to the underlying
     * Java inputstream.  It allows the other layers of
     * the protocol stack to read from the link.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Return a handle to the link's outputstream.
     * The outputstream provides access to the underlying
     * Java outputstream.  It allows the other layers of
     * the protocol stack to write to the link.
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Return a handle to the link's Java Socket.
     */
    public java.net.Socket getSocket() {
        return socket;
    }

    /**
     * Sends a IOCTL command to the link.
     */
    public boolean ioctl(int cmd, Object args) throws TipcException {
	boolean status = false;
    
	// Command 0 reports that this link has no broadcast; commands 1 and 2 are handled the same
	// way.
	switch (cmd) {
	case TipcDefs.IOCTL_GETPROP:
	    // get properties
	    if (!(args instanceof Properties)) {
		throw new TipcBadArgumentException("bad argument for IOCTL get property command");
	    }
	    ((Properties) args).put("ss.link.broadcast", "false");
	    status = true;
	    break;
	case TipcDefs.IOCTL_SETPROP:
	case TipcDefs.IOCTL_EXEC:
	    // shutdown / close
	    if (!(args instanceof String)) {
		throw new TipcBadArgumentException("bad argument for IOCTL cmd--not a string");
	    }
	    // Only "CLOSE", in any case, acts and returns true; any other string does nothing and
	    // returns false.
	    if (((String) args).equalsIgnoreCase("CLOSE")) {
	  	try {
		    Method m;
		    // This half-closes input and then output without closing the socket. If the methods
		    // are not found, the socket is fully closed instead and close errors are ignored.
		    if ((m = socket.getClass().getMethod("shutdownInput", null)) != null) {
			m.invoke(socket, null);
		    }
		    if ((m = socket.getClass().getMethod("shutdownOutput", null)) != null) {
			m.invoke(socket, null);
		    }
		} catch (NoSuchMethodException e) {
		    try {
			socket.close();
		    } catch (IOException e2) {
			;
		    }
		} catch (Exception e) {
		    Tut.warning(e.getMessage());
		}
		// Still true when a shutdown call failed and was only logged as a warning.
		status = true;
	    }
	    break;
	default:
	    break;
	}

	return status;
    }
}
