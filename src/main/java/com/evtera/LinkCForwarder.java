package com.evtera;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This is a link implementation that transmits information
 * between Java and a native C driver.
 *
 * @internal
 */

public class LinkCForwarder implements Link {
  private byte [] link;
  private String address;
  static private Object createLock = new Object();
  static private Object optionLock = new Object();

  static {
    // load the native library
    Tut.loadLibrary("forwarderjni",true);
    initNative();
  }

  /**
   * Construct a LinkC forwarder object.  The address is what is passed
   * by the user.  It is passed to the native driver as the destination
   * address when the link is created.
   *
   * @param  address the address of the server to connect to
   */
  public LinkCForwarder(String address)
  {
    this.address = address;
  }

  ////////////////////////////////////////////////////////////////////
  // Native methods
  ////////////////////////////////////////////////////////////////////

  /**
   * Get the number of bytes ready for reading from the link.
   *
   * @return The number of bytes ready for reading.
   */
  private native int availableNative() throws IOException;

  /**
   * Variant of create that allows the C layer to pick out the user context.
   *
   * @param ctx the user context (or NULL).
   * @param address the destination address.
   */
  private native void createNative(String ctx, String address, 
				   String user, String password) 
                           throws TipcIOException;

  /**
   * Destroy the native C driver.
   */
  private native void destroyNative() throws TipcIOException;

  /**
   * Initialize the native library.
   */
  private static native void initNative();
  
  /**
   * Send a control request to the link.
   */
  private native boolean ioctlNative(int command, Object args)
      throws TipcException;
  
  /**
   * Process a new configuration command.
   *
   * @param cmd the command
   */
  private native void parseCmdNative(String cmd) ;

  /**
   * Read bytes from the link.
   *
   * @param buffer (not NULL) the storage area for the data.
   *
   * @param offset the starting offset in the buffer for which
   *        the data should be stored.
   *
   * @param len the maximum number of bytes that should be
   *        stored in the buffer starting at offset.
   *
   * @return the number of bytes read (otherwise -1 for EOF).
   */
  private native int readBytesNative(byte [] buffer, int offset, int len)
     throws IOException;

  /**
   * Write bytes to the link.
   *
   * @param buffer (not NULL) the data to be written.
   *
   * @param offset the starting offset in the buffer of the data.
   *
   * @param len the number of bytes that should be
   *        written from the buffer starting at offset.
   */
  private native void writeBytesNative(byte [] buffer, int offset, int len)
     throws IOException;

  ////////////////////////////////////////////////////////////////////
  // Link implementation
  ////////////////////////////////////////////////////////////////////

  /**
   * Create a new C driver for forwarding EvteRa requests (via C).
   *
   * @param address (not NULL).
   */
  public void create(String address, String name) throws TipcIOException {
    synchronized (createLock)
    {
      createNative(null, this.address, address, name);
    }
  }

  /**
   * Not supported by this Link implementation.
   *
   * @throws TipcIOException always
   */
  public void create(Socket s, String protocol, String address)
                        throws TipcIOException {
    throw new TipcIOException("not implemented");
  }

  /**
   * Create a new C driver for forwarding EvteRa requests (via C).
   *
   * @param ctx the user context (if there is one, otherwise null)
   * @param address
   */
  public void createEx(String ctx, String address, String name) 
                           throws TipcIOException {
    synchronized (createLock)
    {
      createNative(ctx, this.address, address, name);
    }
  }

  /**
   * Close the connection to a server.
   */
  public void destroy() throws TipcIOException {
    destroyNative();
  }

  /**
   * Get the InputStream for this link.
   */
  public InputStream getInputStream() {
    return new ForwarderInputStream();
  }

  /**
   * Get the OutputStream for this link.
   */
  public OutputStream getOutputStream() {
    return new ForwarderOutputStream();
  }

  /**
   * Get the Socket for this link.  Not supported by this Link
   * implementation.
   */
  public Socket getSocket() throws TipcIOException {
    throw new TipcIOException("not implemented");
  }

  /**
   * Perform a control operation on this link.
   */
  public boolean ioctl(int command, Object args) throws TipcException {
    return ioctlNative(command, args);
  }

  /**
   * Map a list of property name/value pairs.  This is used to
   * map Java name/value pairs into the native code so the native
   * side can configure itself.
   */
  public void setNamedOptionList(String name, String type, 
				  java.util.Vector options)
  {
    final StringBuffer sbuff = new StringBuffer(50);
    sbuff.append("setnopt ");
    sbuff.append(name).append(" ");
    sbuff.append(type);
    
    java.util.Enumeration opts = options.elements();
    while (opts.hasMoreElements()) {
      sbuff.append(" ");
      sbuff.append(opts.nextElement()).append(",");
    }
    
    if (!options.isEmpty())
      sbuff.setLength(sbuff.length()-1);		// removes last comma
   
    synchronized (optionLock)
    {
      this.parseCmdNative(sbuff.toString());
    }
  }

  /**
   * Map a list of property name/value pairs.  This is used to
   * map Java name/value pairs into the native code so the native
   * side can configure itself.
   */
  public void setOptionList(String name, java.util.Vector options) {
    final StringBuffer sbuff = new StringBuffer(50);
    sbuff.append("setopt ");
    sbuff.append(name);

    java.util.Enumeration opts = options.elements();
    while (opts.hasMoreElements()) {
      sbuff.append(" ");
      sbuff.append(opts.nextElement()).append(",");
    }

    if (!options.isEmpty())
      sbuff.setLength(sbuff.length()-1);        // removes last comma

    synchronized (optionLock)
    {
      this.parseCmdNative(sbuff.toString());
    }
  }

  ////////////////////////////////////////////////////////////////////
  // Private methods/classes
  ////////////////////////////////////////////////////////////////////

  /**
   * Invoke native readBytes.  This is invoked by our ForwarderInputStream.
   */
  static int forwardRead(LinkCForwarder f, byte [] buffer, int offset, int len)
                        throws IOException {
    return f.readBytesNative(buffer, offset, len);
  }

  /**
   * Invoke native available.  This is invoked by our ForwarderInputStream.
   */
  static int forwardAvailable(LinkCForwarder f) throws IOException {
    return f.availableNative();
  }

  /**
   * Invoke native writeBytes.  This is invoked by our
   * ForwarderOutputStream.
   */
  static void forwardWrite(LinkCForwarder f, byte [] buffer, int offset,
       int len) throws IOException {
    f.writeBytesNative(buffer, offset, len);
  }

  /**
   * An implementation of InputStream for the LinkCForwarder.
   */
  private class ForwarderInputStream extends InputStream
  {
    private byte [] singleByte = new byte[1];

    /**
     * Invokes LinkCForwarder.forwardAvailable.
     */
    public int available() throws IOException
    {
      return forwardAvailable(LinkCForwarder.this);
    }

    /**
     * Does nothing.
     */
    public void close() throws IOException
    {
      // Do nothing.
    }

    /**
     * Read a single byte of data.
     */
    public int read() throws IOException
    {
      final int nRead = read(singleByte, 0, 1);
      return (nRead <= 0 ? -1 : singleByte[0] & 0xff);
    }
    
    /**
     * Read bytes into a b-array.
     */
    public int read(byte [] b) throws IOException
    {
      return read(b, 0, b.length);
    }
    
    /**
     * Read bytes into a b-array.
     */
    public int read(byte [] b, final int off, final int len) throws IOException
    {
      if (b == null)
      {
	throw new NullPointerException();
      }

      if (off < 0 || off > b.length ||
          len < 0 || ((off + len) > b.length) || ((off + len) < 0))
      {
	throw new IndexOutOfBoundsException();
      }
      
      if (len == 0)
      {
        return 0;
      }
      
      return forwardRead(LinkCForwarder.this, b, off, len);
    }
    
    /**
     * Skips by reading into memory and then throwing it away.
     */
    public long skip(final long n) throws IOException
    {
      if (n <= 0)
      {
        return 0;
      }
      
      long remaining = n;
      
      final byte [] skipBuf = new byte[(int) Math.min(1024, remaining)];
      
      while (remaining > 0)
      {
        int nRead = read(skipBuf, 0, (int) Math.min(skipBuf.length, remaining));
        if (nRead < 0)
        {
          break;
        }
        remaining -= nRead;
      }
      
      return (n-remaining);
    }
  }

  /**
   * An implementation of OutputStream for the LinkCForwarder.
   */
  private class ForwarderOutputStream extends OutputStream {
    private byte [] singleByte = new byte[1];
    /**
     * Does nothing.
     */
    public void close() throws IOException {

    }

    /**
     * Does nothing.
     */
    public void flush() throws IOException {

    }

   /**
    * Write a single byte to the output stream.  Invokes LinkCForwarder.forwardWrite.
    */
    public void write(int b) throws IOException
    {
      singleByte[0] = (byte) b;
      write(singleByte, 0, 1);
    }

    /**
     * Write an array of bytes to the output stream.  Invokes LinkCForwarder.forwardWrite.
     */
    public void write(byte [] b)
            throws IOException
    {
      write(b, 0, b.length);
    }

    /**
     * Write an array of bytes to the output stream.  Invokes LinkCForwarder.forwardWrite.
     */
    public void write(byte[] b, int off, int len)
            throws IOException
    {
      if (b == null)
      {
	throw new NullPointerException();
      }
      if (off < 0 || off > b.length ||
          len < 0 || ((off + len) > b.length) || ((off + len) < 0))
      {
	throw new IndexOutOfBoundsException();
      }

      if (len == 0)
      {
        return;
      }
      
      forwardWrite(LinkCForwarder.this, b, off, len);
    }
  }
}
