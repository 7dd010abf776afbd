/*
 * Checks LinkCForwarder against a local ServerSocket: one test opens a link to a listening port,
 * carries bytes each way and sees end of stream, and the other opens a link to a port with no
 * listener and expects TipcIOException.
 */
package com.evtera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Carries bytes both ways through the forwarderjni stand-in.
 */
public class LinkCForwarderTest {

    @Test(timeout = 10000)
    public void carriesBytesBothWaysAndSeesEof() throws Exception {
	// Port 0 lets the system choose a free port.
	try (ServerSocket server = new ServerSocket(0)) {
	    String port = String.valueOf(server.getLocalPort());
	    LinkCForwarder link = new LinkCForwarder("tcp:_node:" + port);
	    link.create("_node", port);
	    // accept returns only once create has connected the link to this port.
	    Socket peer = server.accept();

	    link.getOutputStream().write("ping".getBytes());
	    byte[] got = new byte[4];
	    new DataInputStream(peer.getInputStream()).readFully(got);
	    assertArrayEquals("ping".getBytes(), got);

	    peer.getOutputStream().write("pong!".getBytes());
	    DataInputStream in = new DataInputStream(link.getInputStream());
	    got = new byte[5];
	    in.readFully(got);
	    assertArrayEquals("pong!".getBytes(), got);

	    // With the peer closed, the link's input stream reports end of stream as -1.
	    peer.close();
	    assertEquals(-1, in.read(got));
	    link.destroy();
	}
    }

    @Test(timeout = 10000, expected = TipcIOException.class)
    public void createRefusedWhenNothingListens() throws Exception {
	int port;
	// The server is closed before create runs, so nothing listens on the port and the refused
	// connection must surface as TipcIOException.
	try (ServerSocket server = new ServerSocket(0)) {
	    port = server.getLocalPort();
	}
	new LinkCForwarder("tcp:_node:" + port).create("_node", "" + port);
    }
}
