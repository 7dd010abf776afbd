/*
 * Opens a link server from the spec and, for each accepted link, wraps it in a LinkEnhancer and
 * then a client object.
 */
package com.evtera;

class TipcConnServerImpl implements TipcConnServer {
    LinkServer link;
    TipcProperties properties = new TipcProperties(Tut.getProperties());

    TipcConnServerImpl(String linkSpec) throws TipcException {
        link = LinkFactory.openLinkServer(linkSpec, this.properties);
    }

    public TipcConnClient accept() throws TipcException {
        // The same properties instance used to open the link server is passed to every enhanced
        // link.
        return new TipcConnClientImpl(new LinkEnhancer(link.accept(), this.properties));
    }

    public void destroy() throws TipcException {
        this.link.destroy();
    }
}
