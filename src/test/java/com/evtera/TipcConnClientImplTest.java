/*
 * Opens a TCP connection pair and checks how the connection client moves messages between its two
 * ends. It covers priority order, callbacks, link compression, the receive queue and buffered
 * input helpers, address parsing, search and insert, RPC, keep-alive and dropped peers. Each
 * connection test calls open, which starts a server on an ephemeral port and connects a client to
 * it; the accepted end is captured on a helper thread. After each test, close destroys both ends
 * and then the server. The static helpers connect, msg and text are also used by TipcGmdTest.
 */
package com.evtera;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class TipcConnClientImplTest {
    /**
     * Set only by open and left null by tests that never call it, so close skips it.
     */
    private TipcConnServer server;
    /** [0] the connecting side, [1] the accepted side. */
    private TipcConnClient[] ends;

    /**
     * The port is read from the server's own socket because open binds it to port 0. accept runs
     * on a second thread because it blocks until createConnClient on this thread connects. join
     * gives it at most 5 seconds; if accept is still waiting or threw, ends[1] stays null and the
     * assert fails. lcnOptions goes only into the client address.
     */
    static TipcConnClient[] connect(TipcConnServer server, String lcnOptions) throws Exception {
        int port = ((TipcConnServerImpl) server).link.getServerSocket().getLocalPort();
        TipcConnClient[] ends = new TipcConnClient[2];
        // A TipcException from accept ends this thread as a RuntimeException and leaves ends[1]
        // null, which the assertNotNull below reports.
        Thread t = new Thread(() -> {
            try {
                ends[1] = server.accept();
            } catch (TipcException e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        ends[0] = TipcSvc.createConnClient("tcp:_node:" + port + lcnOptions);
        t.join(5000);
        assertNotNull(ends[1]);
        return ends;
    }

    private void open(String options) throws Exception {
        // The server address carries the same options as the client, e.g. "?compression=true"
        // gives "tcp:_node:0?compression=true", so both ends agree on the link settings.
        server = TipcSvc.createConnServer("tcp:_node:0" + options);
        ends = connect(server, options);
    }

    @After
    public void close() throws Exception {
        // The ends != null check covers tests that never opened a connection. Client ends are
        // destroyed before the server.
        for (int i = 0; ends != null && i < ends.length; i++)
            ends[i].destroy();
        if (server != null)
            server.destroy();
    }

    static TipcMsg msg(int type, int priority, String text) {
        TipcMsg m = TipcSvc.createMsg(type);
        m.setPriority((short) priority);
        m.appendStr(text);
        return m;
    }

    static String text(TipcMsg m) throws TipcException {
        // Rewinds to field 0 first, so the string is read whatever the message's current position
        // was.
        m.setCurrent(0);
        return m.nextStr();
    }

    /**
     * Calls read with half-second waits until n messages are queued or 5 seconds pass. The assert
     * then demands exactly n, so too few or too many both fail.
     */
    private static void readUntilQueued(TipcConnClient c, int n) throws TipcException {
        long end = System.currentTimeMillis() + 5000;
        while (c.getNumQueued() < n && System.currentTimeMillis() < end)
            c.read(0.5);
        assertEquals(n, c.getNumQueued());
    }

    private void exchange() throws Exception {
        // Priorities 1, 7 and 3 are all queued before the first next call. The queue then hands
        // them out highest first: "high" (7), then "mid" (3), then "low" (1).
        ends[0].send(msg(TipcMt.INFO, 1, "low"));
        ends[0].send(msg(TipcMt.ALERT, 7, "high"));
        ends[0].send(msg(TipcMt.WARNING, 3, "mid"));
        ends[0].flush();
        readUntilQueued(ends[1], 3);
        assertEquals("high", text(ends[1].next(1.0)));
        assertEquals("mid", text(ends[1].next(1.0)));
        assertEquals("low", text(ends[1].next(1.0)));

        List<String> got = new ArrayList<>();
        // Only NUMERIC_DATA has a process callback, so the expected log shows STRING_DATA reaching
        // the default callback instead.
        ends[0].addProcessCb((m, arg) -> got.add(m.getType().getName()), TipcMt.NUMERIC_DATA, null);
        ends[1].setAutoFlushSize(0); // each send flushes
        // No explicit flush follows these sends, so delivery relies on the auto-flush setting
        // above.
        ends[1].send(msg(TipcMt.NUMERIC_DATA, 0, "x"));
        ends[1].send(msg(TipcMt.STRING_DATA, 0, "y"));
        // The default callback is added after the sends but before mainLoop dispatches anything,
        // so it still sees string_data.
        ends[0].addDefaultCb((m, arg) -> got.add("default " + m.getType().getName()), null);
        long end = System.currentTimeMillis() + 5000;
        // mainLoop runs in half-second slices until both callbacks have logged or 5 seconds pass.
        while (got.size() < 2 && System.currentTimeMillis() < end)
            ends[0].mainLoop(0.5);
        assertEquals("[numeric_data, default string_data]", got.toString());
    }

    @Test
    public void messagesGoBothWaysInPriorityOrder() throws Exception {
        open("");
        exchange();
    }

    @Test
    public void compressedLinkCarriesWholeMessages() throws Exception {
        open("?compression=true");
        exchange();
        // Bytes that hardly compress arrive whole after one flush.
        byte[] noise = new byte[3000];
        // The fixed seed makes the 3000 random bytes the same on every run; random data barely
        // shrinks, so the compressed packet stays close to full size.
        new java.util.Random(1).nextBytes(noise);
        TipcMsg binary = TipcSvc.createMsg(TipcMt.INFO);
        binary.appendBinary(noise);
        ends[0].send(binary);
        ends[0].flush();
        TipcMsg got = ends[1].next(3.0);
        assertNotNull(got);
        got.setCurrent(0);
        assertArrayEquals(noise, got.nextBinary());
        // 20000 characters cycling through the digits 0 to 9, which compress very well.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 20000; i++)
            big.append(i % 10);
        ends[0].send(msg(TipcMt.INFO, 0, big.toString()));
        ends[0].flush();
        assertEquals(big.toString(), text(ends[1].next(5.0)));

        // On the wire the packet is compressed: a plain socket receives far fewer bytes.
        try (ServerSocket raw = new ServerSocket(0)) {
            // A plain ServerSocket sees the raw bytes the client writes. destroy closes the
            // client, so the read loop below ends when read returns -1.
            TipcConnClient c = TipcSvc.createConnClient("tcp:_node:" + raw.getLocalPort() + "?compression=true");
            Socket peer = raw.accept();
            c.send(msg(TipcMt.INFO, 0, big.toString()));
            c.destroy();
            int n = 0;
            for (int k; (k = peer.getInputStream().read(new byte[4096])) > 0;)
                n += k;
            peer.close();
            // The 20000-character string must reach the wire as fewer than 2000 bytes.
            assertTrue(n > 0 && n < big.length() / 10);
        }
        // openLink with no properties still takes those of the address.
        try (ServerSocket raw = new ServerSocket(0)) {
            // With null properties, the compression option comes only from the address. A read
            // into a 2000-byte buffer then gets fewer bytes than the buffer holds, even though
            // 20000 plain bytes were written.
            Link l = LinkFactory.openLink("tcp:_node:" + raw.getLocalPort() + "?compression=true", null);
            Socket peer = raw.accept();
            l.getOutputStream().write(big.toString().getBytes());
            l.getOutputStream().flush();
            byte[] head = new byte[big.length() / 10];
            assertTrue(peer.getInputStream().read(head) < head.length);
            l.destroy();
            peer.close();
        }
        // Parsing "compression=true" sets no compression_name key.
        assertNull(new LinkProps("compression=true").get("compression_name"));
    }

    @Test
    public void callbacksOfEachKindRunInPositionOrder() throws Exception {
        open("");
        List<String> log = new ArrayList<>();
        TipcConnClient c = ends[0], s = ends[1];
        // Expected order on the sender: write, encrypt, then the write-buffer callback twice with
        // sync false and then true. On the receiver: decrypt, read callbacks by descending
        // priority (3 before 1, since p2 is removed), the queue callback, and process callbacks 9
        // before 0.
        c.addWriteCb((m, a) -> log.add("write"), null);
        c.addEncryptCb((m, a) -> log.add("encrypt"), TipcMt.INFO, null);
        c.addWriteBufferChangeCb((t, sync, a) -> log.add("buffer " + sync), null);
        s.addDecryptCb((m, a) -> log.add("decrypt"), TipcMt.INFO, null);
        TipcReadCb read = (m, a) -> log.add("read " + a);
        s.addReadCb(read, TipcMt.INFO, (short) 1, "p1");
        s.addReadCb(read, TipcMt.INFO, (short) 3, "p3");
        TipcCb p2 = s.addReadCb(read, TipcMt.INFO, (short) 2, "p2");
        s.addQueueCb((m, rq, bytes, a) -> log.add("queue " + rq), TipcMt.INFO, null);
        TipcProcessCb proc = (m, a) -> log.add("process " + a);
        s.addProcessCb(proc, TipcMt.INFO, (short) 0, "q0");
        s.addProcessCb(proc, TipcMt.INFO, (short) 9, "q9");

        // Lookup matches callback, type and argument; "p4" was never registered, so it gives null.
        assertSame(p2, s.lookupReadCb(read, TipcMt.INFO, "p2"));
        assertNull(s.lookupReadCb(read, TipcMt.INFO, "p4"));
        s.removeReadCb(p2);
        // Removing a callback that is already gone throws TipcException instead of being ignored.
        try {
            s.removeReadCb(p2);
            fail("removed twice");
        } catch (TipcException expected) {
        }

        c.send(msg(TipcMt.INFO, 0, "cb"));
        c.flush();
        // Read and queue callbacks fire while next takes the message in; the process callbacks
        // only fire in process.
        s.process(s.next(5.0));
        assertEquals("[write, encrypt, buffer false, buffer true, decrypt, read p3, read p1, "
            + "queue true, process q9, process q0]", log.toString());
    }

    @Test
    public void controlMessageAndSubjectPrefixUseTheConnectionsOptions() throws Exception {
        // The connection works on a copy of the global properties. The setopt in the CONTROL
        // message changes only the connection's subject prefix, so the global option stays "".
        TipcConnClient c = new TipcConnClientImpl(new TipcProperties(Tut.getProperties()));
        TipcMsg control = TipcSvc.createMsg(TipcMt.CONTROL);
        control.appendStr("setopt ss.default_subject_prefix /pre");
        c.process(control);
        assertEquals("", Tut.getOptionStr("ss.default_subject_prefix"));
        // A relative subject gets the prefix and a slash; an absolute one is left as it is.
        assertEquals("/pre/a", c.makeSubjectAbsolute("a"));
        assertEquals("/b", c.makeSubjectAbsolute("/b"));
    }

    @Test
    public void queueOrdersByPriorityThenArrivalAndInsertsAtIndex() throws Exception {
        Queue q = new Queue();
        // Trace: a1, b5, c3, d3 and e1 order as b, c, d, a, e. insertAt(x, 2) gives b c x d a e,
        // and insertAt(y, 0) puts y in front. z at index 99 lands at the end (index 7), which is
        // where removeAt(7) takes it back. w, added with no priority, ends up last here.
        q.add("a", 1);
        q.add("b", 5);
        q.add("c", 3);
        q.add("d", 3);
        q.add("e", 1);
        q.insertAt("x", 2);
        q.insertAt("y", 0);
        q.insertAt("z", 99);
        assertEquals("z", q.removeAt(7));
        q.add("w");
        StringBuilder s = new StringBuilder();
        // remove returns null once the queue is empty, which ends the loop.
        for (Object o; (o = q.remove()) != null;)
            s.append(o);
        assertEquals("ybcxdaew", s.toString());
    }

    @Test
    public void bufferedInputReturnsWhatOneFillGivesAndThrowsAtTheEnd() throws Exception {
        byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, (byte) 0xff, 9};
        // The buffer holds 4 bytes, so a read returns at most what one fill provides.
        TipcBufferedInputStream in = new TipcBufferedInputStream(new ByteArrayInputStream(data), 4);
        byte[] b = new byte[10];
        assertEquals(4, in.read(b, 0, 10));
        // This one byte comes from a second fill holding bytes 4 to 7; the next read then gets
        // only the 3 left in the buffer.
        assertEquals(1, in.read(b, 4, 1));
        assertEquals(3, in.read(b, 5, 5)); // the buffer is full, so only what it holds
        // The single-byte read returns 0xff as 255, which is distinct from -1. Casting it back to
        // a byte restores data[8].
        b[8] = (byte) in.read();
        assertEquals(1, in.read(b, 9, 1));
        assertArrayEquals(data, b);
        try {
            // At the end of the stream, read throws TipcIOException instead of returning -1.
            in.read(b, 0, 1);
            fail("no exception at the end of the stream");
        } catch (TipcIOException expected) {
        }
    }

    @Test
    public void addressGivesProtocolNodeServiceAndLinkOptions() throws Exception {
        // Checks that "TCP" is lowercased, "_node" resolves to Tut.getNode(), and "%2Fa" in the
        // options is URL-decoded to "/a".
        LinkFactory.AddressParts p = LinkFactory.parseAddress("TCP:_node:5105?compression=true&ss.unique_subject=%2Fa");
        assertEquals("tcp", p.protocol);
        assertEquals(Tut.getNode(), p.node);
        assertEquals("5105", p.service);
        assertEquals("true", p.props.properties().getProperty("compression"));
        assertEquals("/a", p.props.properties().getProperty("ss.unique_subject"));
        try {
            // An address with no service part throws TipcBadArgumentException.
            LinkFactory.parseAddress("tcp:_node");
            fail("no exception for an address without a service");
        } catch (TipcBadArgumentException expected) {
        }
    }

    @Test
    public void unknownTypeNumberThrows() throws Exception {
        open("");
        try {
            // 987654 is not a registered type number, so registering a callback for it throws.
            ends[0].addReadCb((m, a) -> { }, 987654, null);
            fail("no exception for an unknown type number");
        } catch (TipcException expected) {
        }
    }

    @Test
    public void searchTypeAndInsertPlaceMessages() throws Exception {
        open("");
        TipcConnClient c = ends[0], s = ends[1];
        c.send(msg(TipcMt.INFO, 0, "a"));
        c.send(msg(TipcMt.ALERT, 0, "b"));
        c.send(msg(TipcMt.INFO, 0, "c"));
        c.flush();
        // searchType takes the ALERT out of the queue and leaves the two INFO messages, which
        // readUntilQueued confirms.
        assertEquals("b", text(s.searchType(5.0, TipcMt.ALERT)));
        readUntilQueued(s, 2);
        // This overload takes the type object; no WARNING is queued, so it returns null after 0.2
        // seconds.
        assertNull(s.searchType(0.2, TipcSvc.lookupMt(TipcMt.WARNING)));
        // Position 0 puts "first" at the head. POS_PRIORITY puts "urgent", priority 5, ahead of
        // it, giving urgent, first, a, c.
        s.insert(msg(TipcMt.WARNING, 0, "first"), 0);
        s.insert(msg(TipcMt.WARNING, 5, "urgent"), TipcDefs.POS_PRIORITY);
        // With a zero timeout this returns the first queued INFO ("a") and leaves the rest in
        // order.
        assertEquals("a", text(s.searchType(0.0, TipcMt.INFO)));
        assertEquals("urgent", text(s.next(0.0)));
        assertEquals("first", text(s.next(0.0)));
        assertEquals("c", text(s.next(0.0)));
        assertNull(s.next(0.0));
    }

    @Test
    public void searchSkipsMessagesOfUnknownTypes() throws Exception {
        open("");
        // The type is destroyed before the send, so the message that arrives has no known type.
        TipcMt gone = TipcSvc.createMt("conn_test_gone", 7200, "str");
        TipcMsg unknown = TipcSvc.createMsg(gone);
        gone.destroy();
        ends[0].send(unknown);
        ends[0].send(msg(TipcMt.INFO, 0, "known"));
        ends[0].flush();
        // searchType passes over the typeless message, which stays queued; next then returns it
        // with a null type.
        assertEquals("known", text(ends[1].searchType(2.0, TipcMt.INFO)));
        assertNull(ends[1].next(0.0).getType());
    }

    private static void serve(TipcConnClient c) {
        // mainLoop runs on its own thread so the peer keeps processing and answering while the
        // test thread blocks in sendRpc.
        new Thread(() -> {
            try {
                c.mainLoop(TipcDefs.TIMEOUT_FOREVER);
            } catch (TipcException e) {
                // ends when the test closes the connection
            }
        }).start();
    }

    @Test
    public void sendRpcGetsResultAndKeepAliveIsAnswered() throws Exception {
        open("");
        TipcConnClient s = ends[1];
        // The peer doubles the int4 it receives and sends it back as the RPC result, so 21 becomes
        // 42.
        s.addProcessCb((m, a) -> {
            try {
                m.setCurrent(0);
                TipcMsg result = TipcSvc.createMsg(TipcMt.VAR_VALUE_RESULT);
                result.appendInt4(m.nextInt4() * 2);
                s.send(result);
                s.flush();
            } catch (TipcException e) {
                throw new RuntimeException(e);
            }
        }, TipcMt.VAR_VALUE_CALL, null);
        serve(s);
        TipcMsg call = TipcSvc.createMsg(TipcMt.VAR_VALUE_CALL);
        call.appendInt4(21);
        TipcMsg result = ends[0].sendRpc(call, 5.0);
        result.setCurrent(0);
        assertEquals(42, result.nextInt4());
        // keepAlive returns true because the serve thread is there to answer it.
        assertTrue(ends[0].keepAlive());
    }

    @Test
    public void sendRpcTimesOutWithNull() throws Exception {
        open("");
        long start = System.currentTimeMillis();
        // No one processes on the other end, so sendRpc waits the full 0.3 seconds and returns
        // null.
        assertNull(ends[0].sendRpc(TipcSvc.createMsg(TipcMt.VAR_VALUE_CALL), 0.3));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void readSilenceSendsKeepAliveAndUnansweredOneIsFailureDetected() throws Exception {
        open("");
        TipcConnClient c = ends[0], s = ends[1];
        List<Integer> errors = new ArrayList<>();
        c.addErrorCb((num, text, a) -> errors.add(num), null);
        // After 0.2 seconds with nothing read, c sends a keep-alive and then has 5 seconds to get
        // the answer.
        c.setTimeout(TipcConnClient.TIMEOUT_READ, 0.2);
        c.setTimeout(TipcConnClient.TIMEOUT_KEEP_ALIVE, 5.0);
        Thread peer = new Thread(() -> {
            try {
                // The peer answers only while it reads, so once two keep-alives have arrived it
                // stops and later ones go unanswered.
                while (s.getTrafficMsgsRecv() < 2) // answers two keep-alives, then stops reading
                    s.read(5.0);
            } catch (TipcException e) {
            }
        });
        peer.start();
        long end = System.currentTimeMillis() + 5000;
        while (c.getTrafficMsgsRecv() < 2 && System.currentTimeMillis() < end)
            c.read(1.0);
        assertEquals(2, c.getTrafficMsgsRecv());
        peer.join(5000);
        // With the keep-alive timeout cut to 0.2 seconds, the next keep-alive goes unanswered.
        // read throws ERROR_FAILURE_DETECTED, and the error callback sees that number exactly
        // once.
        c.setTimeout(TipcConnClient.TIMEOUT_KEEP_ALIVE, 0.2);
        try {
            c.read(5.0);
            fail("no failure detected");
        } catch (TipcException e) {
            assertEquals(TipcConnClient.ERROR_FAILURE_DETECTED, e.getErrNum());
        }
        assertEquals("[" + TipcConnClient.ERROR_FAILURE_DETECTED + "]", errors.toString());
    }

    @Test
    public void droppedPeerReachesErrorCbAndNextCallThrows() throws Exception {
        open("");
        List<Integer> errors = new ArrayList<>();
        ends[0].addErrorCb((num, text, a) -> errors.add(num), null);
        ends[1].send(msg(TipcMt.INFO, 0, "last words"));
        ends[1].destroy();
        // A message sent before the peer's destroy is still delivered, and no error has been
        // reported yet.
        assertEquals("last words", text(ends[0].next(5.0)));
        assertEquals(0, errors.size());
        try {
            // The read that finds the closed socket throws and calls the error callback once; any
            // later send also throws.
            ends[0].read(5.0);
            fail("read after the peer dropped");
        } catch (TipcException expected) {
        }
        assertEquals(1, errors.size());
        try {
            ends[0].send(msg(TipcMt.INFO, 0, "gone"));
            fail("send after the peer dropped");
        } catch (TipcException expected) {
        }
    }
}
