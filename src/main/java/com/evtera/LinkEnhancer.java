/*
 * Wraps another Link and forwards create, destroy, getSocket and ioctl to it unchanged; only the
 * two stream getters add behaviour. The constructor reads the compression options from the
 * properties and, when compression is on, builds a TutCompressor whose wrapping streams stand in
 * for the raw link streams. Each stream is built on first request and then cached, so every caller
 * of a getter shares one stream per direction.
 */
package com.evtera;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This class wraps the methods found in the Link interface and
 * over-rides some of the methods to indirect the stream that is
 * returned by <code>getInputStream</code> and <code>getOutputStream</code>.
 * This is necessary for compression based link layers.  It doesn't
 * do much if compression is not enabled in the session properties.
 */
public class LinkEnhancer implements Link
{
  private Link link;
  private TutCompressor compressor;
  private TipcProperties properties;
  private OutputStream outputStream;
  private InputStream inputStream;

  public LinkEnhancer(Link wrappedLink, TipcProperties props) 
                                        throws TipcException
  {
    link = wrappedLink;
    properties = props;
    boolean compression = false;

    // The ss.-prefixed name is read first and the plain name overrides it when both exist; because
    // both lookups share one try block, a throw from the prefixed lookup skips the plain one and
    // leaves compression false.
    try {
        compression = props.getOptionBool("ss.compression");
        compression = props.getOptionBool("compression");
    } catch (TipcException ee) {} //Ignore
   
    if (compression) {
        String compressionName = null;
        // Same order as above; a name or args value that was never read stays null and is passed
        // to TutCompressor as null.
        try {
          compressionName = props.getOptionStr("ss.compression_name");
          compressionName = props.getOptionStr("compression_name");
        } catch (TipcException ee) {} //ignore
        String compressionArgs = null;
        try {
          compressionArgs = props.getOptionStr("ss.compression_args");
          compressionArgs = props.getOptionStr("compression_args");
        } catch (TipcException ee) {} //Ignore

        // Any failure building the compressor is rethrown as TipcException carrying only the
        // original message.
        try {
          compressor = new TutCompressor(compressionName, compressionArgs);
        } catch (Exception ee) {
          throw new TipcException(ee.getMessage());
        }
    }
  }

  public void create(String node, String service)
      throws TipcIOException
  {
    link.create(node, service);
  }

  public void create(Socket socket, String protocol, String address)
      throws TipcIOException
  {
    link.create(socket, protocol, address);
  }

  public void destroy()
      throws TipcIOException
  {
    link.destroy();
  }

  public InputStream getInputStream()
      throws TipcIOException
  {
    // Built once and cached, so the wrapped link's getInputStream is no longer called after it
    // first succeeds, and all readers go through the same compressing wrapper.
    if(inputStream == null) {
      if(compressor != null) {
        inputStream = compressor.getInputStream(link.getInputStream());
      } else {
        inputStream = link.getInputStream();
      }
    }
    return inputStream;
  }

  public OutputStream getOutputStream()
      throws TipcIOException
  {
    if(outputStream == null) {
      if(compressor != null) {
        outputStream = compressor.getOutputStream(link.getOutputStream());
      } else {
        outputStream = link.getOutputStream();
      }
    }
    return outputStream;
  }

  public Socket getSocket()
      throws TipcIOException
  {
    return link.getSocket();
  }

  public boolean ioctl(int cmd, Object arg)
      throws TipcException
  {
    return link.ioctl(cmd, arg);
  }
}
