/*
 * Checks guaranteed delivery between connection ends built by TipcConnClientImplTest.connect, with
 * one server per test created on the first open. Every end opened is recorded in conns, and close
 * destroys them all. The tests cover dropping resent duplicates, timing of acknowledgements,
 * sender timeouts that produce GMD_FAILURE, file and none spools, and restarting from a file
 * spool. They also check sequence-number wraparound in the memory repository and how a file
 * repository reuses the space left by a removed record.
 */
package com.evtera;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TipcGmdTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private TipcConnServer server;
    private List<TipcConnClient> conns = new ArrayList<>();

    private TipcConnClient[] open(String lcnOptions) throws Exception {
        if (server == null)
            server = TipcSvc.createConnServer("tcp:_node:0");
        TipcConnClient[] ends = TipcConnClientImplTest.connect(server, lcnOptions);
        conns.add(ends[0]);
        conns.add(ends[1]);
        return ends;
    }

    @After
    public void close() throws Exception {
        for (TipcConnClient c : conns)
            c.destroy();
        if (server != null)
            server.destroy();
    }

    private static TipcMsg guaranteed(String text) throws TipcException {
        TipcMsg m = TipcConnClientImplTest.msg(TipcMt.INFO, 0, text);
        // DELIVERY_ALL keeps the message pending on the sender until the receiver acknowledges it.
        m.setDeliveryMode(TipcDefs.DELIVERY_ALL);
        return m;
    }

    private static void readUntilPending(TipcConnClient c, int n) throws TipcException {
        long end = System.currentTimeMillis() + 5000;
        // Polls in 0.2-second reads until the pending count is exactly n or 5 seconds pass.
        while (c.getGmdNumPending() != n && System.currentTimeMillis() < end)
            c.read(0.2);
        assertEquals(n, c.getGmdNumPending());
    }

    /**
     * The receiver does not acknowledge the first delivery, as if its acknowledgement were lost;
     * the resent duplicates are dropped and acknowledged.
     */
    @Test
    public void duplicateIsDroppedAndAcknowledged() throws Exception {
        TipcConnClient[] ends = open("");
        TipcMsg sent = guaranteed("once");
        ends[0].send(sent);
        ends[0].flush();
        assertEquals(1, ends[0].getGmdNumPending());

        // next alone sends no acknowledgement, so the message stays pending on the sender.
        TipcMsg got = ends[1].next(5.0);
        assertEquals("once", TipcConnClientImplTest.text(got));
        // Two resends, so the receiver counts three arrivals in all but queues none of the
        // duplicates; acknowledging them brings the sender's pending count to 0.
        ends[0].gmdMsgResend(sent);
        ends[0].gmdResend();
        long end = System.currentTimeMillis() + 5000;
        while (ends[1].getTrafficMsgsRecv() < 3 && System.currentTimeMillis() < end)
            ends[1].read(0.2);
        assertEquals(3, ends[1].getTrafficMsgsRecv());
        assertEquals(0, ends[1].getNumQueued());
        readUntilPending(ends[0], 0);
    }

    @Test
    public void ackThatCameInTimeCountsWhenSenderReadsLate() throws Exception {
        TipcConnClient[] ends = open("?ss.delivery_timeout=0.5");
        ends[0].send(guaranteed("acked"));
        ends[0].flush();
        // The acknowledgement goes out at once, but the sender does not read for a second, past
        // its 0.5-second delivery timeout. When it reads, it handles the acknowledgement and
        // raises no GMD_FAILURE.
        ends[1].next(5.0).ack();
        Thread.sleep(1000);
        assertNull(ends[0].next(0.2));
        assertEquals(0, ends[0].getGmdNumPending());
    }

    @Test
    public void fileSpoolTellsPointToPointSendersApart() throws Exception {
        String options = "?ss.gmd_spool_type=file&ss.gmd_spool_dir=" + dir.getRoot().getPath()
            + "&ss.unique_subject=receiver";
        for (String sender : new String[] {"/senderA", "/senderB"}) {
            TipcConnClient[] ends = open(options);
            ends[1].setOption("ss.unique_subject", sender);
            ends[1].send(guaranteed(sender));
            ends[1].flush();
            // The second sender's message must also arrive, so received state in the spool is kept
            // apart by sender subject.
            assertEquals(sender, TipcConnClientImplTest.text(ends[0].next(5.0)));
            // Closing the receiving end lets the next iteration reopen on the same spool.
            ends[0].destroy();
        }
    }

    @Test
    public void unacknowledgedMessageFails() throws Exception {
        TipcConnClient c = open("")[0];
        List<String> seen = new ArrayList<>();
        c.addErrorCb((num, text, a) -> seen.add("error " + num), null);
        c.addProcessCb((m, a) -> seen.add("failure"), TipcMt.GMD_FAILURE, null);
        TipcCb def = c.getDefaultGmdFailureCb();
        // The default failure callback is registered as a process callback for GMD_FAILURE with a
        // null argument.
        assertSame(def, c.lookupProcessCb((TipcProcessCb) def.getCb(), TipcMt.GMD_FAILURE, null));
        // The connection's 0.3-second delivery timeout applies to "lost". "kept" has its own 60
        // seconds, and "deleted" stops being tracked through gmdMsgDelete.
        c.setTimeout(TipcConnClient.TIMEOUT_DELIVERY, 0.3);
        TipcMsg kept = guaranteed("own timeout");
        kept.setDeliveryTimeout(60.0);
        c.send(kept);
        TipcMsg deleted = guaranteed("deleted");
        c.send(deleted);
        c.gmdMsgDelete(deleted);
        TipcMsg m = guaranteed("lost");
        c.send(m);
        c.flush();
        long start = System.currentTimeMillis();
        TipcMsg failure = c.next(5.0);
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertEquals(TipcMt.GMD_FAILURE, failure.getType().getNum());
        // Only "kept" is still pending once "lost" has failed.
        assertEquals(1, c.getGmdNumPending());
        // The error callback fires when the timeout is found, before the failure is processed. The
        // GMD_FAILURE process callback runs only in c.process on the next line.
        assertEquals("[error " + TipcConnClient.ERROR_GMD_SENDER_TIMEOUT + "]", seen.toString());
        c.process(failure);
        failure.setCurrent(0);
        // The failure message holds the lost message's sequence number followed by the message
        // itself.
        assertEquals(m.getSeqNum(), failure.nextInt4());
        assertEquals("lost", TipcConnClientImplTest.text(failure.nextMsg()));
        assertEquals("[error " + TipcConnClient.ERROR_GMD_SENDER_TIMEOUT + ", failure]", seen.toString());
    }

    @Test
    public void duplicateCheckAndSequenceNumbersWrapAround() throws Exception {
        TipcGmdMemoryRepository r = new TipcGmdMemoryRepository();
        // A sequence number is a duplicate when it is at or below the highest one recorded for
        // that subject. Each subject keeps its own record, so "t" starts empty.
        assertFalse(r.checkHsnDuplicate("s", 1));
        r.updateHsn("s", 5);
        assertTrue(r.checkHsnDuplicate("s", 5));
        assertTrue(r.checkHsnDuplicate("s", 4));
        assertFalse(r.checkHsnDuplicate("s", 6));
        assertFalse(r.checkHsnDuplicate("t", 5));
        // Advancing Integer.MAX_VALUE wraps to Integer.MIN_VALUE, and after a high of MAX, MIN
        // still counts as new. Advancing -1 gives 1, skipping 0; after a high of -1, 1 is new and
        // -2 is a duplicate.
        assertEquals(Integer.MIN_VALUE, r.advanceSeqNum(Integer.MAX_VALUE));
        r.updateHsn("s", Integer.MAX_VALUE);
        assertFalse(r.checkHsnDuplicate("s", Integer.MIN_VALUE));
        assertEquals(1, r.advanceSeqNum(-1));
        r.updateHsn("s", -1);
        assertFalse(r.checkHsnDuplicate("s", 1));
        assertTrue(r.checkHsnDuplicate("s", -2));
    }

    @Test
    public void fileSpoolIsResentAfterRestart() throws Exception {
        String spool = dir.getRoot().getPath();
        String options = "?ss.gmd_spool_type=file&ss.gmd_spool_dir=" + spool + "&ss.unique_subject=gmdtest";
        TipcConnClient[] first = open(options);
        first[0].send(guaranteed("kept"));
        // The message is never acknowledged, so it stays in the file spool when the sender is
        // destroyed, even though the receiver gets it.
        first[0].destroy();
        assertEquals("kept", TipcConnClientImplTest.text(first[1].next(5.0)));

        TipcConnClient[] second = open(options);
        // A new connection with the same unique subject reloads the spooled message as pending and
        // resends it.
        assertEquals(1, second[0].getGmdNumPending());
        TipcMsg got = second[1].next(5.0);
        assertEquals("kept", TipcConnClientImplTest.text(got));
        got.ack();
        readUntilPending(second[0], 0);

        File files = new File(spool, "gmd" + File.separator + "gmdtest");
        // Three files remain in gmd/gmdtest once everything is acknowledged; gmdFileDelete removes
        // them all.
        assertEquals(3, files.list().length);
        second[0].gmdFileDelete();
        assertEquals(0, files.list().length);
    }

    @Test
    public void fileSpoolHoleTakesTheNewMessagesTimes() throws Exception {
        String spool = dir.getRoot().getPath();
        TipcGmdFileRepository r = new TipcGmdFileRepository("holes", spool);
        r.init();
        TipcMsg m = guaranteed("short");
        // The same message object is stored twice under sequence numbers 1 and 2, each with a 1.0
        // delivery timeout.
        m.setSeqNum(1);
        r.add(m, 1.0);
        m.setSeqNum(2);
        r.add(m, 1.0);
        // Removing record 1 leaves a hole. Record 3 has a timeout of 100.0, and once reread from
        // disk it must keep its own ackTime and text.
        r.remove(1);
        m = guaranteed("long");
        m.setSeqNum(3);
        long ackTime = r.add(m, 100.0).ackTime;
        r.close();
        r = new TipcGmdFileRepository("holes", spool);
        r.init();
        assertEquals(ackTime, r.get(3).ackTime);
        assertEquals("long", TipcConnClientImplTest.text(r.get(3).msg));
        r.close();
    }

    @Test
    public void nullSpoolKeepsNothing() throws Exception {
        TipcConnClient[] ends = open("?ss.gmd_spool_type=none");
        ends[0].send(guaranteed("unspooled"));
        ends[0].flush();
        // With the none spool the message is sent but never counted as pending.
        assertEquals(0, ends[0].getGmdNumPending());
        assertEquals("unspooled", TipcConnClientImplTest.text(ends[1].next(5.0)));
    }
}
