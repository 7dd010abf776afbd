/*
 * Exercises TipcCache against RouterStub and CacheStub running in this process. Before each test a
 * router starts on a port just found free, and a first client becomes the CacheStub that keeps
 * /cached/... and answers /smartcache; settle makes sure the router holds that client's
 * subscriptions first. Further clients come from client(), are kept in srvs and are destroyed
 * after each test, before the cache and router close. The tests cover option and message-type
 * setup, cached replay through callbacks and RPC, the request timeout, live start and stop, and
 * the GMD start, ack, flush and stop messages.
 */
package com.evtera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TipcCache against the router and cache stand-ins, started in this process on a free port; the
 * cache keeps /cached/... and takes requests on /smartcache.
 */
public class TipcCacheTest {
    private RouterStub router;
    private CacheStub cache;
    /**
     * Server name "tcp:_node:<port>" that the router listens on and every client connects to.
     */
    private String lcn;
    /**
     * Counter that gives each client its own unique subject "/cache_test_N".
     */
    private int clients;
    private final Vector<TipcSrv> srvs = new Vector<TipcSrv>();
    /**
     * First fields recorded by record, in the order the callbacks run.
     */
    private final Vector<String> got = new Vector<String>();
    /**
     * Records the first field of each message it processes.
     */
    private final TipcProcessCb record = (msg, arg) -> {
        try {
            // Rewinds to the first field even if the message was read before.
            msg.setCurrent(0);
            got.add(msg.nextStr());
        } catch (TipcException e) {
            // A failure is recorded as text, so the list assertion shows it instead of losing it.
            got.add(e.toString());
        }
    };

    /**
     * Creates the global smartcache options with their defaults when they are missing.
     */
    @BeforeClass
    public static void createOptions() {
        new TipcCache();
    }

    @Before
    public void start() throws Exception {
        // The port is found free by binding and closing a socket; the router then binds it.
        ServerSocket s = new ServerSocket(0);
        lcn = "tcp:_node:" + s.getLocalPort();
        s.close();
        router = new RouterStub(lcn, null);
        router.start();
        TipcSrv srv = client();
        // Set on the cache's client before CacheStub is built from it.
        srv.setOption("smartcache.request_subject", "/smartcache");
        // Taken out of srvs so that stop does not destroy it; stop closes the cache instead.
        srvs.remove(srv);
        cache = new CacheStub(srv, new String[] {"/cached/..."});
        // Runs after CacheStub is built, so whatever the cache client subscribed to by then
        // reaches the router before any test publishes.
        settle(srv);
        cache.start();
    }

    @After
    public void stop() throws Exception {
        // Clients go first, then the cache, then the router they are connected to.
        for (TipcSrv srv : srvs)
            srv.destroy();
        cache.close();
        router.close();
    }

    private TipcSrv client() throws TipcException {
        TipcSrv srv = TipcSvc.createSrv();
        srv.setOption("ss.server_names", lcn);
        srv.setOption("ss.unique_subject", "/cache_test_" + ++clients);
        // create connects to lcn with the two options set just above.
        srv.create();
        srvs.add(srv);
        return srv;
    }

    /**
     * The router takes a client's messages in order: once this comes back to the client, the
     * router has its subscriptions.
     */
    private static void settle(TipcSrv srv) throws TipcException {
        TipcMsg ping = TipcSvc.createMsg(TipcMt.END_OF_FRAME);
        // The ping goes to the client's own unique subject, so it comes back only to this client.
        ping.setDest(srv.getUniqueSubject());
        ping.setLocalDelivery(true);
        srv.send(ping);
        srv.flush();
        // searchType gives null after 5 seconds without the ping, which fails the test.
        assertNotNull(srv.searchType(5.0, TipcMt.END_OF_FRAME));
    }

    private static TipcCache cacheOf(TipcSrv srv) {
        // The timeout is passed as a string, as option values are.
        return new TipcCache(srv, "/smartcache", "5.0");
    }

    private static void publish(TipcSrv srv, String subject, String... texts) throws TipcException {
        for (String text : texts) {
            TipcMsg m = TipcSvc.createMsg(TipcMt.INFO);
            m.setDest(subject);
            m.appendStr(text);
            srv.send(m);
        }
        // One flush after all sends, so the texts leave in order.
        srv.flush();
    }

    private static TipcMt mt(int num) {
        return TipcSvc.lookupMt(num);
    }

    @Test
    public void constructorsSetOptionsAndRegisterTypesOnce() throws Exception {
        TipcMt request = mt(SmartCacheMsgTypes.T_MT_CACHE_REQUEST);
        // As in a new process, the request options are missing.
        Tut.getProperties().remove("smartcache.request_subject");
        Tut.getProperties().remove("smartcache.request_timeout");
        new TipcCache();
        assertEquals("10.0", Tut.getOptionStr("smartcache.request_timeout"));
        TipcSrv srv = TipcSvc.createSrv();
        // A constructor given a server sets the options on that server; the global request subject
        // stays "/smartcache".
        new TipcCache(srv, "/other_cache", "2.5");
        assertEquals("/other_cache", srv.getOptionStr("smartcache.request_subject"));
        assertEquals(2.5, srv.getOptionDouble("smartcache.request_timeout"), 0.0);
        assertEquals("/smartcache", Tut.getOptionStr("smartcache.request_subject"));
        assertEquals("LB_ROUND_ROBIN", Tut.getOptionStr("smartcache.lb_mode"));
        // The type looked up before the constructors ran is the same object, so types are not
        // registered again.
        assertSame(request, mt(SmartCacheMsgTypes.T_MT_CACHE_REQUEST));
        String[] names = {"cache_request", "cache_response", "cache_start", "cache_stop",
            "cache_lv_request", "cache_lv_response", "cache_gmd_ack", "cache_gmd_start",
            "cache_gmd_stop", "cache_gmd_flush"};
        // Each number pairs by index with the name above it.
        int[] nums = {-10051, -10050, -10052, -10053, -10067, -10066, -10054, -10055, -10056, -10057};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], nums[i], TipcSvc.lookupMt(names[i]).getNum());
    }

    @Test
    public void requestMsgsProcessesKeptMessagesInOrderThroughSubjectCallbacks() throws Exception {
        TipcSrv srv = client();
        TipcCache c = cacheOf(srv);
        // record is bound to /cached/order only, so "x" on /cached/other never reaches got.
        srv.addProcessCb(record, "/cached/order", null);
        // Sent before the request on the same connection, so the cache has them by then.
        publish(srv, "/cached/order", "a", "b", "c");
        publish(srv, "/cached/other", "x");
        // The kept messages pass through the subject callback before requestMsgs returns.
        c.requestMsgs("/cached/order");
        assertEquals(Arrays.asList("a", "b", "c"), got);
        got.clear();
        // A count of 1 asks for only the latest kept message, "c".
        c.requestMsgs("/cached/order", 1);
        assertEquals(Arrays.asList("c"), got);
    }

    @Test
    public void subscribeExWithCacheProcessesKeptMessages() throws Exception {
        TipcSrv srv = client();
        srv.addProcessCb(record, "/cached/ex", null);
        publish(srv, "/cached/ex", "a", "b");
        srv.setSubjectSubscribeEx("/cached/ex", true, TipcSrv.SUBEX_TYPE_CACHE,
            TipcSrv.SUBEX_CACHE_FLAG_LATEST_MSG, null);
        // SUBEX_CACHE_FLAG_LATEST_MSG replays only the last kept message.
        assertEquals(Arrays.asList("b"), got);
        srv.setSubjectSubscribe("/cached/ex", false);
        // After unsubscribing, SUBEX_CACHE_FLAG_INITIAL_LOAD replays every kept message, appended
        // after the earlier "b".
        srv.setSubjectSubscribeEx("/cached/ex", true, TipcSrv.SUBEX_TYPE_CACHE,
            TipcSrv.SUBEX_CACHE_FLAG_INITIAL_LOAD, null);
        assertEquals(Arrays.asList("b", "a", "b"), got);
        // The subscription stays in place after the cached replay.
        assertTrue(srv.getSubjectSubscribe("/cached/ex"));
    }

    @Test
    public void requestMsgsRpcReturnsTheResponse() throws Exception {
        TipcSrv srv = client();
        TipcCache c = cacheOf(srv);
        publish(srv, "/cached/rpc", "old");
        // Once this is answered the cache has kept "old", more than a second before the next.
        assertEquals(1, c.requestMsgsRpc("/cached/rpc", -1, -1.0).getNumFields());
        // The wait puts "old" more than 0.9 seconds in the past.
        Thread.sleep(1000);
        publish(srv, "/cached/rpc", "new");
        // Delta time 0.9: only what the cache got in the last 0.9 seconds.
        TipcMsg r = c.requestMsgsRpc("/cached/rpc", -1, 0.9);
        assertEquals(SmartCacheMsgTypes.T_MT_CACHE_RESPONSE, r.getType().getNum());
        assertEquals(1, r.getNumFields());
        // Each field of the response holds one whole message.
        TipcMsg m = r.nextMsg();
        assertEquals("/cached/rpc", m.getDest());
        assertEquals("new", m.nextStr());
        // Without a delta both "old" and "new" come back.
        assertEquals(2, c.requestMsgsRpc("/cached/rpc", -1, -1.0).getNumFields());
    }

    @Test
    public void requestMsgsWithoutCacheFailsAfterRequestTimeout() throws Exception {
        TipcSrv srv = client();
        // Nothing answers /no_cache_here, so the request gives up after 0.5 seconds.
        TipcCache c = new TipcCache(srv, "/no_cache_here", "0.5");
        long t = System.currentTimeMillis();
        try {
            c.requestMsgs("/cached/order");
            fail("no cache answers /no_cache_here");
        } catch (TipcException e) {
            assertEquals("Unable to contact SmartCache", e.getMessage());
        }
        t = System.currentTimeMillis() - t;
        // At least 450 ms allows some timer slack below 0.5 s, and under 5 s shows that the 0.5 s
        // timeout was used.
        assertTrue("waited " + t + " ms", t >= 450 && t < 5000);
    }

    @Test
    public void requestStartSendsNewMessagesUntilRequestStop() throws Exception {
        TipcSrv srv = client();
        TipcCache c = cacheOf(srv);
        TipcMt response = mt(SmartCacheMsgTypes.T_MT_CACHE_RESPONSE);
        // After requestStart, each new message on /cached/live comes back inside a
        // T_MT_CACHE_RESPONSE.
        c.requestStart("/cached/live");
        publish(srv, "/cached/live", "one");
        TipcMsg r = srv.searchType(5.0, response);
        assertNotNull(r);
        assertEquals(1, r.getNumFields());
        TipcMsg m = r.nextMsg();
        assertEquals("/cached/live", m.getDest());
        assertEquals("one", m.nextStr());
        // After requestStop, "two" brings no response of its own.
        c.requestStop("/cached/live");
        publish(srv, "/cached/live", "two");
        // The next response is that of this request (both messages), not "two" alone.
        assertEquals(2, c.requestMsgsRpc("/cached/live", -1, -1.0).getNumFields());
    }

    /**
     * srv sends a guaranteed message that sub acknowledges; returns once srv has read the ack.
     */
    private static int sendAcked(TipcSrv srv, TipcSrv sub) throws TipcException {
        TipcMsg m = TipcSvc.createMsg(TipcMt.INFO);
        m.setDest("/gmd/subj");
        // DELIVERY_SOME keeps the message pending at srv until it is acknowledged.
        m.setDeliveryMode(TipcMt.DELIVERY_SOME);
        srv.send(m);
        srv.flush();
        m = sub.searchType(5.0, TipcMt.INFO);
        m.ack();
        // Reads in 0.1 second steps until nothing is pending or 5 seconds pass.
        for (long end = System.currentTimeMillis() + 5000; srv.getGmdNumPending() > 0
                 && System.currentTimeMillis() < end;)
            srv.read(0.1);
        assertEquals(0, srv.getGmdNumPending());
        // The sequence number sub saw, which the GMD ack message must carry.
        return m.getSeqNum();
    }

    @Test
    public void gmdInitAckFlushAndFinish() throws Exception {
        TipcSrv srv = client();
        TipcCache c = cacheOf(srv);
        TipcSrv sub = client();
        // sub takes both the subject and the domain that the GMD messages go to, and settle makes
        // sure the router has both first.
        sub.setSubjectSubscribe("/gmd/subj", true);
        sub.setSubjectSubscribe("/gmd/domain", true);
        settle(sub);
        Vector<TipcMsg> acks = new Vector<TipcMsg>();
        // Each T_MT_CACHE_GMD_ACK that srv writes is cloned and kept, to be read after the send.
        srv.addWriteCb((msg, arg) -> acks.add((TipcMsg) msg.clone()),
            SmartCacheMsgTypes.T_MT_CACHE_GMD_ACK, null);
        String me = srv.getUniqueSubject();

        // The GMD messages are sent buffered, as send does.
        c.GMDInit("/gmd/subj");
        srv.flush();
        TipcMsg m = sub.searchType(5.0, mt(SmartCacheMsgTypes.T_MT_CACHE_GMD_START));
        assertEquals("/gmd/subj", m.getDest());
        // The start message carries srv's unique subject as its first field.
        assertEquals(me, m.nextStr());

        // While GMDInit is in force, one acknowledged message makes srv write exactly one GMD ack,
        // holding its unique subject and the acked sequence number.
        int seqNum = sendAcked(srv, sub);
        assertEquals(1, acks.size());
        m = acks.get(0);
        m.setCurrent(0);
        assertEquals(me, m.nextStr());
        assertEquals(seqNum, m.nextInt4());

        // GMDFlush sends to the domain subject, with the subject and then the name as fields.
        c.GMDFlush("gmd1", "/gmd/subj", "/gmd/domain");
        srv.flush();
        m = sub.searchType(5.0, mt(SmartCacheMsgTypes.T_MT_CACHE_GMD_FLUSH));
        assertEquals("/gmd/domain", m.getDest());
        assertEquals("/gmd/subj", m.nextStr());
        assertEquals("gmd1", m.nextStr());

        // After GMDFinish, acknowledgements bring no more GMD ack messages, so acks stays at one.
        c.GMDFinish("/gmd/subj");
        srv.flush();
        m = sub.searchType(5.0, mt(SmartCacheMsgTypes.T_MT_CACHE_GMD_STOP));
        assertEquals("/gmd/subj", m.getDest());
        assertEquals(me, m.nextStr());
        sendAcked(srv, sub);
        assertEquals(1, acks.size());

        // A second exchange after GMDFinish starts again.
        c.GMDInit("/gmd/subj");
        srv.flush();
        assertNotNull(sub.searchType(5.0, mt(SmartCacheMsgTypes.T_MT_CACHE_GMD_START)));
    }
}
