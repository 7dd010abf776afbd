/*
 * Covers subject routing, load balancing, RPC, login checks, warm and full disconnects, monitoring
 * values, GMD resend and status, and logging. Every test gets a fresh RouterStub, and clients made
 * with client() are kept in srvs so stop() destroys them before closing the router. Callbacks
 * append to got. processUpTo synchronises a test with the router by sending an END_OF_FRAME marker
 * and processing until it comes back, so assertions on got see every message the sender sent
 * before the marker.
 */
package com.evtera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * TipcSrvImpl against the router stand-in, started in this process on a free port.
 */
public class TipcSrvImplTest {
    /**
     * Replaced during wrongPasswordRefused and routerGoneThenCreateReconnectsAndResends; stop()
     * closes whichever router is current.
     */
    private RouterStub router;
    /**
     * Kept so that a second router can be started at the same address and clients reconnect to it.
     */
    private String lcn;
    /**
     * Every client made through client(), so stop() destroys all of them even when a test fails
     * midway.
     */
    private final Vector<TipcSrv> srvs = new Vector<TipcSrv>();
    /**
     * A synchronized Vector, since the RPC test adds to it from a second thread.
     */
    private final Vector<String> got = new Vector<String>();
    /**
     * Records "unique subject: dest" of each message it processes.
     */
    private final TipcProcessCb record = (msg, arg) -> got.add(arg + ": " + msg.getDest());

    @Before
    public void startRouter() throws Exception {
        // The default router gets no password file; only wrongPasswordRefused starts one with a
        // file.
        startRouter(null);
    }

    private void startRouter(String passwordFile) throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed again so RouterStub can
        // bind that port.
        ServerSocket s = new ServerSocket(0);
        lcn = "tcp:_node:" + s.getLocalPort();
        s.close();
        router = new RouterStub(lcn, passwordFile);
        router.start();
    }

    @After
    public void stop() throws Exception {
        for (TipcSrv srv : srvs)
            srv.destroy();
        router.close();
    }

    /**
     * Configures a client without connecting it, for tests that must act before create();
     * connect() adds the create.
     */
    private TipcSrv client(String name) throws TipcException {
        TipcSrv srv = TipcSvc.createSrv();
        srv.setOption("ss.server_names", lcn);
        // The unique subject is "/" plus the name, for example "/a", which other clients use as a
        // destination.
        srv.setOption("ss.unique_subject", "/" + name);
        srvs.add(srv);
        return srv;
    }

    private TipcSrv connect(String name) throws TipcException {
        TipcSrv srv = client(name);
        srv.create();
        return srv;
    }

    private static TipcMsg msg(String dest) {
        TipcMsg m = TipcSvc.createMsg(TipcMt.INFO);
        m.setDest(dest);
        return m;
    }

    /**
     * from sends a marker to the unique subject of to, which then processes what it received
     * before the marker.
     */
    private static void processUpTo(TipcSrv to, TipcSrv from) throws TipcException {
        // Local delivery is set so that when to and from are one client the marker still comes
        // back, since a client's own messages are otherwise not delivered to it.
        TipcMsg mark = TipcSvc.createMsg(TipcMt.END_OF_FRAME);
        mark.setDest(to.getUniqueSubject());
        mark.setLocalDelivery(true);
        from.send(mark);
        // flush sends the buffered marker now, rather than leaving next() to wait for it.
        from.flush();
        // Each message before the marker is processed, which runs its callbacks; the marker itself
        // is not processed. The loop ends with a failure once next() returns null after waiting 5
        // seconds.
        for (TipcMsg m; (m = to.next(5.0)) != null; to.process(m))
            if (m.getType().getNum() == TipcMt.END_OF_FRAME)
                return;
        fail("marker not received");
    }

    @Test
    public void onlyMatchingSubjectArrivesThroughSubjectCallback() throws Exception {
        TipcSrv a = connect("a");
        TipcSrv b = connect("b");
        // Three callbacks for INFO to /a/b: any type on /a/..., ALERT only on /a/..., and /c,
        // which a never subscribes to. Only the first may fire.
        a.addProcessCb(record, "/a/...", "a");
        a.addProcessCb(record, TipcSvc.lookupMt(TipcMt.ALERT), "/a/...", "alert only");
        a.addProcessCb(record, "/c", "not subscribed");
        a.setSubjectSubscribe("/a/...", true);
        // A round trip through the router makes sure the subscription is in place before b sends.
        processUpTo(a, a);
        b.send(msg("/a/b"));
        b.send(msg("/c"));
        processUpTo(a, b);
        assertEquals("[a: /a/b]", got.toString());

        // lookupProcessCb finds the callback by the same function, subject and argument. After
        // removal the message still arrives but nothing records it, so got stays at one entry.
        a.removeProcessCb(a.lookupProcessCb(record, "/a/...", "a"));
        b.send(msg("/a/b"));
        processUpTo(a, b);
        assertEquals(1, got.size());
    }

    @Test
    public void loadBalancedSubscribersTakeTurns() throws Exception {
        TipcSrv a = connect("a");
        TipcSrv b = connect("b");
        TipcSrv c = connect("c");
        for (TipcSrv s : new TipcSrv[] {a, b}) {
            s.addProcessCb(record, "/lb", s.getUniqueSubject());
            // The second true makes the subscription load balanced, as getSubjectLb confirms
            // below.
            s.setSubjectSubscribeLb("/lb", true, true);
            processUpTo(s, s);
        }
        assertTrue(a.getSubjectLb("/lb"));
        // Four messages over two balanced subscribers: a total of 4 shows each went to one
        // subscriber only, and 2 for /a shows they took turns.
        for (int i = 0; i < 4; i++)
            c.send(msg("/lb"));
        processUpTo(a, c);
        processUpTo(b, c);
        assertEquals(4, got.size());
        assertEquals(2, Collections.frequency(got, "/a: /lb"));
    }

    @Test
    public void uniqueSubjectReachesItsClientAlone() throws Exception {
        TipcSrv a = connect("a");
        TipcSrv b = connect("b");
        TipcSrv c = connect("c");
        // a has a callback on /... but no subscription, so it can only receive through its unique
        // subject /a. b subscribes to /... yet must not get the message sent to /a.
        a.addProcessCb(record, "/...", "a");
        b.addProcessCb(record, "/...", "b");
        b.setSubjectSubscribe("/...", true);
        processUpTo(b, b);
        c.send(msg("/a"));
        processUpTo(a, c);
        processUpTo(b, c);
        assertEquals("[a: /a]", got.toString());
    }

    @Test
    public void sendRpcThroughRouter() throws Exception {
        // Registered types outlast a test, so they are only created the first time: 7100 for the
        // call and 7101 for the result.
        TipcMt call = TipcSvc.lookupMt("srv_test_call");
        if (call == null) {
            call = TipcSvc.createMt("srv_test_call", 7100, "int4");
            TipcSvc.createMt("srv_test_result", 7101, "int4");
        }
        TipcSrv a = connect("a");
        TipcSrv b = connect("b");
        // The handler rewinds the request, doubles its int4 (21 gives 42) and sends the result to
        // the sender's unique subject. Any exception goes into got, so the final isEmpty check
        // catches it.
        a.addProcessCb((m, arg) -> {
            try {
                TipcMsg r = TipcSvc.createMsg(7101);
                r.setDest(m.getSender());
                m.setCurrent(0);
                r.appendInt4(m.nextInt4() * 2);
                a.send(r);
                a.flush();
            } catch (TipcException e) {
                got.add(e.toString());
            }
        }, call, null);
        // a serves one message on a second thread while b blocks in sendRpc for up to 5 seconds
        // waiting for the reply.
        Thread server = new Thread(() -> {
            try {
                a.process(a.next(5.0));
            } catch (TipcException e) {
                got.add(e.toString());
            }
        });
        server.start();
        TipcMsg req = TipcSvc.createMsg(call);
        req.setDest("/a");
        req.appendInt4(21);
        TipcMsg res = b.sendRpc(req, 5.0);
        server.join();
        res.setCurrent(0);
        assertEquals(42, res.nextInt4());
        assertEquals("/a", res.getSender());
        // An empty got shows neither the handler nor the server thread hit an exception.
        assertTrue(got.isEmpty());
    }

    @Test
    public void wrongPasswordRefused() throws Exception {
        // The default router is closed so that one reading a password file can take the same
        // address.
        router.close();
        File f = File.createTempFile("passwords", ".txt");
        f.deleteOnExit();
        // One "user password" pair per line.
        try (FileWriter w = new FileWriter(f)) {
            w.write("alice secret\n");
        }
        startRouter(f.getPath());
        TipcSrv a = client("a");
        a.setUsernamePassword("alice", "wrong");
        try {
            a.create();
            fail("wrong password accepted");
        } catch (TipcException e) {
            assertEquals(4010, e.getErrNum());
            assertEquals("authentication failed", e.getMessage());
        }
        // A refused login leaves CONN_NONE, so the same client may call create again with the
        // right password.
        assertEquals(TipcSrv.CONN_NONE, a.getConnStatusEx());
        a.setUsernamePassword("alice", "secret");
        assertTrue(a.create());
        assertTrue(a.getConnStatus());
    }

    @Test
    public void duplicateUniqueSubjectRefused() throws Exception {
        // The second client asks for the same unique subject /same and is refused with 4014.
        connect("same");
        try {
            connect("same");
            fail("duplicate unique subject accepted");
        } catch (TipcException e) {
            assertEquals(4014, e.getErrNum());
            assertEquals("client name is not unique", e.getMessage());
        }
    }

    @Test
    public void warmDestroyThenCreateRestoresSubscriptions() throws Exception {
        TipcSrv a = connect("a");
        TipcSrv b = connect("b");
        // calls[0] counts destroy callbacks and calls[1] counts create callbacks.
        int[] calls = new int[2];
        // The mask 1 << DISCONNECT_WARM limits the callback to warm disconnects, so the full
        // destroy at the end adds nothing. connect() ran before the create callback was added, so
        // one warm destroy and one create give {1, 1}.
        a.addDestroyCb(arg -> calls[0]++, (short) (1 << TipcSrv.DISCONNECT_WARM), null);
        a.addCreateCb(arg -> calls[1]++, null);
        a.addProcessCb(record, "/w", "a");
        a.setSubjectSubscribe("/w", true);
        // A warm disconnect keeps the subscriptions: status is CONN_WARM and getConnStatus is
        // false.
        a.destroy(TipcSrv.DISCONNECT_WARM);
        assertEquals(TipcSrv.CONN_WARM, a.getConnStatusEx());
        assertFalse(a.getConnStatus());
        // create restores the /w subscription, as b's message arriving shows.
        a.create();
        processUpTo(a, a);
        b.send(msg("/w"));
        processUpTo(a, b);
        assertEquals("[a: /w]", got.toString());
        a.destroy();
        assertArrayEquals(new int[] {1, 1}, calls);
    }

    @Test
    public void fullDestroyDropsSubscriptions() throws Exception {
        TipcSrv a = connect("a");
        TipcSrv b = connect("b");
        a.addProcessCb(record, "/w", "a");
        a.setSubjectSubscribe("/w", true);
        // A full destroy clears the subscription list and sets CONN_NONE, so /w is not delivered
        // after create.
        a.destroy();
        assertEquals(TipcSrv.CONN_NONE, a.getConnStatusEx());
        assertEquals(0, a.getSubscribedList().length);
        a.create();
        processUpTo(a, a);
        b.send(msg("/w"));
        processUpTo(a, b);
        assertTrue(got.isEmpty());
    }

    @Test
    public void monExtValuesComeBackInPollResult() throws Exception {
        TipcSrv a = connect("a");
        TipcSrv b = connect("b");
        // Four values set and one deleted leave three fields in the poll result.
        TipcMonExt.setInt4(a, "count", 7);
        TipcMonExt.setUtf8(a, "name", "caf\u00e9");
        TipcMonExt.setReal8Array(a, "rates", new double[] {1.5, 2.5});
        TipcMonExt.setBool(a, "gone", true);
        TipcMonExt.delete(a, "gone");
        TipcMsg poll = TipcSvc.createMsg(TipcMt.MON_CLIENT_EXT_POLL_CALL);
        poll.setDest("/a");
        b.send(poll);
        processUpTo(a, b);
        // Waits up to 5 seconds for the poll result that a sent to b while processing the call.
        TipcMsg r = b.searchType(5.0, TipcMt.MON_CLIENT_EXT_POLL_RESULT);
        assertNotNull(r);
        assertEquals("/a", r.getSender());
        assertEquals(3, r.getNumFields());
        assertEquals(7, r.getNamedInt4("count"));
        assertEquals("caf\u00e9", r.getNamedUtf8("name"));
        assertEquals(2.5, r.getNamedReal8Array("rates")[1], 0.0);
        assertFalse(r.existsNamed("gone"));
    }

    @Test
    public void subscribeRules() throws Exception {
        TipcSrv a = connect("a");
        // The rules below are checked by error number. Subscribing twice gives 4018, unsubscribing
        // a subject not subscribed gives 4019, and a subject with a space inside gives 4017. None
        // of the refused calls adds a subscription.
        a.setSubjectSubscribe("/x", true);
        try {
            a.setSubjectSubscribe("/x", true);
            fail("subscribed twice");
        } catch (TipcAlreadySubscribedException e) {
            assertEquals(4018, e.getErrNum());
        }
        a.setSubjectSubscribe("/x", false);
        try {
            a.setSubjectSubscribe("/x", false);
            fail("unsubscribed a subject not subscribed");
        } catch (TipcNotFoundException e) {
            assertEquals(4019, e.getErrNum());
        }
        try {
            a.setSubjectSubscribe("/ /", true);
            fail("invalid subject accepted");
        } catch (TipcBadArgumentException e) {
            assertEquals(4017, e.getErrNum());
        }
        assertEquals(0, a.getSubscribedList().length);
    }

    @Test
    public void sendWhenNotConnectedAndCreateTwice() throws Exception {
        // Configured but not created; isRunning is already true, so it does not mean connected.
        TipcSrv a = client("a");
        assertTrue(a.isRunning());
        try {
            a.send(msg("/x"));
            fail("sent while not connected");
        } catch (TipcSrvNotConnectedException e) {
        }
        a.create();
        try {
            a.create();
            fail("created twice");
        } catch (TipcSrvAlreadyConnectedException e) {
        }
        a.destroy();
        try {
            a.send(msg("/x"));
            fail("sent after destroy");
        } catch (TipcSrvNotConnectedException e) {
        }
    }

    @Test
    public void localDeliveryDecidesWhetherSenderGetsItsOwn() throws Exception {
        TipcSrv a = connect("a");
        a.addProcessCb(record, "/l", "a");
        a.setSubjectSubscribe("/l", true);
        // Without local delivery, a client's own message is not delivered to it even though it
        // subscribes.
        a.send(msg("/l"));
        processUpTo(a, a);
        assertTrue(got.isEmpty());
        TipcMsg m = msg("/l");
        m.setLocalDelivery(true);
        a.send(m);
        processUpTo(a, a);
        assertEquals("[a: /l]", got.toString());
    }

    @Test
    public void gmdResendAckAndStatusThroughRouter() throws Exception {
        TipcSrv a = connect("a");
        TipcSrv b = connect("b");
        a.setSubjectSubscribe("/g", true);
        processUpTo(a, a);
        TipcMsg sent = msg("/g");
        // A DELIVERY_SOME message stays pending at b until acknowledged.
        sent.setDeliveryMode(TipcDefs.DELIVERY_SOME);
        b.send(sent);
        b.flush();
        assertEquals(1, b.getGmdNumPending());
        // status() returns two subject lists. Before any acknowledgement the first is empty and
        // the second holds /a; after a2 acknowledges they become [/a2] and [].
        assertEquals("[] [/a]", status(b, sent));

        // a ends without acknowledging; the router carries b's resend on to the new subscriber.
        assertNotNull(a.next(5.0));
        // a received the message but ends without acknowledging it, so it stays pending at b.
        a.destroy();
        TipcSrv a2 = connect("a2");
        a2.setSubjectSubscribe("/g", true);
        processUpTo(a2, a2);
        // The same sequence number on a2 shows it received b's resend, not a new message.
        b.gmdResend();
        TipcMsg m = a2.next(5.0);
        assertEquals(sent.getSeqNum(), m.getSeqNum());
        m.ack();
        // b reads in 0.1-second steps, at most 50 times (about 5 seconds), until the
        // acknowledgement empties its pending count.
        for (int i = 0; i < 50 && b.getGmdNumPending() > 0; i++)
            b.read(0.1);
        assertEquals(0, b.getGmdNumPending());
        assertEquals("[/a2] []", status(b, sent));

        // Deleting the message on the router's side empties both lists.
        b.gmdMsgServerDelete(sent);
        assertEquals("[] []", status(b, sent));
    }

    @Test
    public void routerGoneThenCreateReconnectsAndResends() throws Exception {
        TipcSrv a = connect("a");
        a.setSubjectSubscribe("/x/a", true);
        TipcMsg pending = msg("/x/b");
        // A DELIVERY_ALL message is left pending when the router goes away.
        pending.setDeliveryMode(TipcDefs.DELIVERY_ALL);
        a.send(pending);
        a.flush();
        router.close();
        // Polls for up to 5 seconds until a notices the lost connection, which leaves it in
        // CONN_WARM.
        for (int i = 0; i < 50 && a.getConnStatus(); i++)
            Thread.sleep(100);
        assertEquals(TipcSrv.CONN_WARM, a.getConnStatusEx());

        // A new router at the same lcn, so a can reconnect to the address it already has.
        router = new RouterStub(lcn, null);
        router.start();
        TipcSrv b = connect("b");
        b.setSubjectSubscribe("/x/b", true);
        processUpTo(b, b);
        // Reconnecting resends the pending message, which arrives at b with its sequence number,
        // and keeps a's /x/a subscription.
        a.create();
        assertEquals(pending.getSeqNum(), b.next(5.0).getSeqNum());
        b.send(msg("/x/a"));
        b.flush();
        assertEquals("/x/a", a.next(5.0).getDest());
    }

    /**
     * Asks for the status, waits up to 5 seconds for the result, and checks that it names sent by
     * sequence number. It then formats the two string arrays that follow as "[..] [..]".
     */
    private static String status(TipcSrv srv, TipcMsg sent) throws TipcException {
        srv.gmdMsgStatus(sent);
        TipcMsg r = srv.searchType(5.0, TipcMt.GMD_STATUS_RESULT);
        r.setCurrent(0);
        assertEquals(sent.getSeqNum(), r.nextInt4());
        return Arrays.toString(r.nextStrArray()) + " " + Arrays.toString(r.nextStrArray());
    }

    @Test
    public void logRefusesUnknownLog() throws Exception {
        TipcSrv a = client("a");
        // LOG_DATA is accepted even before the client connects, while 7 is refused as a log.
        a.logAddMt(TipcSrv.LOG_DATA, TipcMt.INFO);
        try {
            a.logAddMt(7, TipcMt.INFO);
            fail("unknown log accepted");
        } catch (TipcBadArgumentException e) {
        }
    }
}
