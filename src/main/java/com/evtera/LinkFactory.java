/*
 * Finds protocol drivers by reflection: a protocol name p maps to the class
 * com.evtera.link.p.LinkImpl for clients or LinkServerImpl for servers. openLink and
 * openLinkServer parse an address into protocol, node, service and optional properties, add those
 * properties to the given or default TipcProperties, then build the driver and call create on it.
 * Client drivers are returned wrapped in LinkEnhancer and server drivers in LinkServerEnhancer.
 */
package com.evtera;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 *  This class is used to find and load link protocol drivers.  The
 *  driver for a protocol is loaded by name from the package
 *  com.evtera.link.[protocol].
 */

public class LinkFactory {

  public static String getDefaultAddress (String protocol) { 
    String className = new String("com.evtera.link." + 
				  protocol + ".LinkImpl");
    String address = null;
    Method method = null;
    
    try {
      Class linkClass = Class.forName(className);
      method = linkClass.getMethod ("getDefaultAddress", null);
      // Invoking with a null target works only for a static method; any failure here, including a
      // missing class or method, leaves the result null.
      address = (String)method.invoke (null, null);
    } catch (Exception e) {
      // no such address - it is ok 
    }

    return (address);
  }

  public static Link getLink(String protocol, TipcProperties props)
                   throws TipcException {
    String className = new String("com.evtera.link." +
				  protocol + ".LinkImpl");
    Link l = null;

    try {
      Class linkClass = Class.forName(className);
      // A public constructor taking TipcProperties is preferred so the driver can read its
      // options; only when none exists is the no-argument constructor used.
      try {
	Class[] paramTypes = {Class.forName("com.evtera.TipcProperties")};
	Object[] initArgs = {props};
	Constructor c = linkClass.getConstructor(paramTypes);
	l = (Link)c.newInstance(initArgs);
      } catch (NoSuchMethodException e) {
	l = (Link)linkClass.newInstance();
      }
    } catch (ClassNotFoundException e) {
      throw new TipcNotFoundException("unable to load " + protocol +
				    " protocol driver - " +
				    e.getMessage());
    } catch (Exception e) {
      throw new TipcException("unable to load " + protocol +
		                    " protocol driver - " + e.getMessage());
    }
    // The driver is always wrapped, so compression options in props take effect on its streams.
    return new LinkEnhancer(l, props);
  }

  public static LinkServer getLinkServer(String protocol, 
					 TipcProperties props)
                           throws TipcException {
    String className = new String("com.evtera.link." +
				  protocol + ".LinkServerImpl");

    LinkServer l = null;
    
    try {
      Class linkClass = Class.forName(className);
      try {
	Class[] paramTypes = {Class.forName("com.evtera.TipcProperties")};
	Object[] initArgs = {props};
	Constructor c = linkClass.getConstructor(paramTypes);
	l = (LinkServer)c.newInstance(initArgs);
      } catch (NoSuchMethodException e) {
	l = (LinkServer)linkClass.newInstance();
      }
    } catch (ClassNotFoundException e) {
      throw new TipcNotFoundException("unable to load " + protocol +
                                    " protocol driver - " +
                                    e.getMessage());
    } catch (Exception e) {
      throw new TipcException("unable to load " + protocol +
				" protocol driver - " + e.getMessage());
    }
    return new LinkServerEnhancer(l, props);
  }

  /**
   * Only checks that the client LinkImpl class loads; nothing is constructed and the server class
   * is not checked.
   */
  static boolean hasDriver(String protocol) {
    boolean retval = false;
    String className = new String("com.evtera.link." +
                                  protocol + ".LinkImpl");

    try {
      Class linkClass = Class.forName(className);
      retval = true;
    } catch (Exception ignored) {
    }

    return retval;
  }

  static AddressParts parseAddress(String address)
       throws TipcException {
    AddressParts retval = new AddressParts();
    // Both ':' and '?' separate fields, and empty fields are skipped: tcp:_node:5101?a=1 gives
    // protocol tcp, the local node from Tut.getNode, service 5101 and props a=1, but tcp::5101
    // yields only two tokens and is rejected.
    StringTokenizer st = new StringTokenizer(address, ":?");
    StringTokenizer params = null;
    String token = null;
    
    try {
      retval.protocol = st.nextToken().toLowerCase();
      if ((token = st.nextToken()).equalsIgnoreCase("_NODE")) {
	retval.node = Tut.getNode();
      } else {
	retval.node = token;
      }
      retval.service = st.nextToken();
      
      if (st.hasMoreElements()) {
	retval.props = new LinkProps(st.nextToken());
      }
      // A fifth token is rejected, so a ':' or '?' inside the property part makes the whole
      // address invalid.
      if (st.hasMoreElements()) {
          throw new TipcBadArgumentException("invalid connection name " + address);
      }
    } catch (NoSuchElementException e) {
      throw new TipcBadArgumentException("invalid connection name " + address);
    }
    
    return (retval);
  }

  // The parts of a connection address.
  static class AddressParts {
    String protocol;
    String node;
    String service;
    LinkProps props;
  }

  /**
   * Open a TIPC_LINK
   *
   * @param address
   *      Address to connect to.  Should be of the form
   *      [PROTOCOL]:[NODE]:[SERVICE][?PROPERTIES]
   * @param props
   *
   */
  static Link openLink(String address, TipcProperties props)
      throws TipcException
  {
    LinkFactory.AddressParts ap = LinkFactory.parseAddress(address);
    if(props == null) {
      props = new TipcProperties(Tut.getProperties());
    }
    // Address properties are added to props before the driver is built, so both the driver and its
    // LinkEnhancer see them.
    if (ap.props != null) {
      props.addAll(ap.props.properties());
    }
      
    Link l = LinkFactory.getLink(ap.protocol, props);
    // The link is returned only after create succeeds; a failure propagates as TipcIOException.
    l.create(ap.node, ap.service);

    return l;
  }

  /**
   * Open a TIPC_LINK_SERVER
   *
   * @param address
   *      Address to bind to.  Should be of the form
   *      [PROTOCOL]:[NODE]:[SERVICE][?PROPERTIES]
   *
   * @param props
   *
   */
  static LinkServer openLinkServer(String address, TipcProperties props)
      throws TipcException
  {
    LinkServer ls;
    LinkFactory.AddressParts ap = LinkFactory.parseAddress(address);
    if(props == null) {
      props = new TipcProperties(Tut.getProperties());
    }
    if (ap.props != null) {
      props.addAll(ap.props.properties());
    }
    ls = LinkFactory.getLinkServer(ap.protocol, props);
    // Only the service is passed to a server's create; the parsed node is not used here.
    ls.create(ap.service);

    return ls;
  }

};
