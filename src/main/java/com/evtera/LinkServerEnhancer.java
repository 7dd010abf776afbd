/*
 * Wraps a LinkServer and forwards each of its five calls unchanged to the wrapped server.
 */
package com.evtera;

import java.net.ServerSocket;

/**
 * This is a wrapper for the LinkServer interface.
 */
public class LinkServerEnhancer implements LinkServer
{
  private LinkServer server;
  private TipcProperties properties;

  public LinkServerEnhancer(LinkServer wrappedServer, TipcProperties props)
  {
    server = wrappedServer;
    properties = props;
  }

  public Link accept()
      throws TipcIOException
  {
    // Accepted links are returned as the wrapped server built them, not wrapped in a LinkEnhancer,
    // so no compression is added here.
    return server.accept();
  }

  public void create(String name)
      throws TipcIOException
  {
    server.create(name);
  }

  public void destroy()
      throws TipcIOException
  {
    server.destroy();
  }

  public ServerSocket getServerSocket()
      throws TipcIOException
  {
    return server.getServerSocket();
  }

  public boolean ioctl(int cmd, Object arg)
      throws TipcException
  {
    return server.ioctl(cmd, arg);
  }
}
