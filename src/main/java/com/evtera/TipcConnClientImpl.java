/*
 * Runs one end of a message connection over a Link, with a daemon reader thread that only parses
 * packets into the inbound list under inLock. Calls to read() drain that list in the caller's
 * thread. Keep-alives, GMD acks and already-seen guaranteed messages are handled there; everything
 * else goes through decrypt and read callbacks onto the priority message queue. next(), search()
 * and mainLoop() take from that queue, calling read() while they wait, and process() hands each
 * message to the process callbacks of its type or, when none ran, the default ones. Writes pass
 * through write and encrypt callbacks into a buffered stream under outLock, and guaranteed
 * messages are numbered and spooled under gmdLock first. A spooled message leaves the spool on a
 * matching GMD_ACK, or becomes a queued GMD_FAILURE once its delivery timeout passes.
 */
package com.evtera;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A point-to-point connection over a Link. A reader thread only parses packets into an
 * inbound list; read() takes them from there and runs the internal handling and the callbacks
 * in the caller's thread. Messages sent with delivery mode SOME, ALL or ORDERED are spooled in
 * a GMD repository until the peer acknowledges them.
 */
class TipcConnClientImpl implements TipcConnClient {
    /**
     * Capacity given to both buffered streams in attachLink; getReadBufferSize always reports it,
     * and getWriteBufferSize reports it while no output stream exists.
     */
    static final int BUFFER_SIZE = 32768;

    /**
     * Options giving the initial value of each timeout, indexed by timeout type.
     */
    private static final String[] TIMEOUT_OPTIONS = {
        "ss.read_timeout", "ss.write_timeout", "ss.keep_alive_timeout", "ss.delivery_timeout"
    };

    /**
     * The per-connection options; getOption* and setOption act here.
     */
    TipcProperties properties;

    /**
     * Volatile because read() tests it for null without holding inLock; it is set and cleared only
     * under inLock, and null means no link is attached.
     */
    private volatile Link link;
    /**
     * Guarded by outLock; it is null between detachLink and the next attachLink, and every writer
     * checks for that and throws "connection is not up".
     */
    private TipcBufferedOutputStream out;
    /**
     * The current reader thread; a Reader that finds this field no longer pointing at itself stops
     * without queuing or recording a failure, which is how detachLink and a new attachLink silence
     * an old thread.
     */
    private Reader reader;
    /**
     * Guards link, reader, inbound, failure and lastRecvAt, and is the monitor the reader notifies
     * and that read, check and awaitClose wait on.
     */
    private final Object inLock = new Object();
    /**
     * Guards out, bytesSent, msgsSent and lastWriteType while a packet is buffered or flushed.
     */
    private final Object outLock = new Object();
    /**
     * Guards gmdRepo and the spool's contents; the GMD methods let go of it before they run
     * callbacks or write.
     */
    private final Object gmdLock = new Object();
    /**
     * Messages the reader thread has parsed and read() has not taken yet, guarded by inLock.
     */
    private Queue inbound = new Queue();
    /**
     * The exception that ended the current reader, set under inLock; read and checkLink turn it
     * into linkFailed, and attachLink clears it for a new link.
     */
    private TipcException failure;
    /**
     * Millisecond time of the last parsed packet, written by the reader; the keep-alive check
     * measures silence from it.
     */
    private long lastRecvAt;
    /**
     * Send time of an unanswered keep-alive call, or 0 when none is outstanding; attachLink resets
     * it, and otherwise only calling threads change it.
     */
    private long keepAliveSentAt;
    /**
     * Counts KEEP_ALIVE_RESULT packets seen by handleInternal; keepAlive() waits for it to move
     * past the value it saw before sending.
     */
    private int keepAliveResults;

    /**
     * Messages waiting for next, search and process, kept in priority order; take and getQueueSize
     * lock it as its own monitor.
     */
    private final Queue msgQueue = new Queue();
    /**
     * Callback lists by kind ("read") or by kind and type number ("read-11").
     */
    private final Hashtable cbLists = new Hashtable();
    /**
     * One TipcTimeout per timeout type, indexed like TIMEOUT_OPTIONS; values are seconds,
     * multiplied by 1000 wherever they become deadlines.
     */
    private final TipcTimeout[] timeouts = new TipcTimeout[4];
    /**
     * Made lazily by gmd(); null until then, and null again after destroy or after gmdFileDelete
     * dropped a file spool.
     */
    private TipcGmdRepository gmdRepo;
    /**
     * The built-in CONTROL handler registered in init, returned by getDefaultControlCb.
     */
    private TipcCb controlCb;
    private TipcCb gmdFailureCb;
    /**
     * Type of the last packet buffered by writeMsg; flush passes it to the write buffer change
     * callbacks.
     */
    private TipcMt lastWriteType;
    /**
     * When false, deadline() turns every timeout into 0, so no wait in this class blocks.
     */
    private boolean blockMode = true;
    /**
     * Byte count at which writeMsg flushes on its own; NO_AUTO_FLUSH turns that off.
     */
    private int autoFlushSize = 8192;
    /**
     * Traffic counters are plain ints, so they wrap past Integer.MAX_VALUE; receive counts include
     * packets handleInternal consumes, send counts cover writeMsg only, not forward.
     */
    private int bytesRecv;
    private int bytesSent;
    private int msgsRecv;
    private int msgsSent;
    /**
     * False on a router's connections, which carry guaranteed messages on to their receivers:
     * only a receiver drops duplicates.
     */
    boolean dropDuplicates = true;

    /**
     * Connects to lcn, e.g. "tcp:_node:5105"; options after '?' become options of this
     * connection.
     */
    TipcConnClientImpl(String lcn) throws TipcException {
        properties = new TipcProperties(Tut.getProperties());
        Link l = LinkFactory.openLink(lcn, properties);
        // init runs before attachLink so the timeouts and the CONTROL and GMD_FAILURE callbacks
        // exist before any packet can be read.
        init();
        attachLink(l);
        // Resends whatever the spool already holds; gmd() is called here, so an unknown
        // ss.gmd_spool_type makes the constructor throw.
        gmdStart();
    }

    /**
     * Serves a link that TipcConnServer.accept() handed over.
     */
    TipcConnClientImpl(Link link) throws TipcException {
        properties = new TipcProperties(Tut.getProperties());
        init();
        attachLink(link);
        gmdStart();
    }

    /**
     * A connection without a link; attachLink gives it one.
     */
    TipcConnClientImpl(TipcProperties props) {
        // Uses the given properties as they are and attaches no link, so read and write calls
        // throw until attachLink is called.
        properties = props;
        init();
    }

    /**
     * Fills each timeout from its option; a failing lookup only warns and leaves that timeout at
     * 0, which for the read timeout turns keep-alives off.
     */
    private void init() {
        for (int i = 0; i < timeouts.length; i++) {
            timeouts[i] = new TipcTimeout(this, i, 0.0);
            try {
                timeouts[i].value = properties.getOptionDouble(TIMEOUT_OPTIONS[i]);
            } catch (TipcException e) {
                Tut.warning(e.getMessage());
            }
        }
        // Registered at position 0 before any user callback, so a later process callback for these
        // types at position 0 runs after them, and one at a higher position runs before.
        controlCb = addProcessCb(new ControlCb(), TipcMtImpl.lookupByNum(TipcMt.CONTROL), null);
        gmdFailureCb = addProcessCb(new GmdFailureCb(), TipcMtImpl.lookupByNum(TipcMt.GMD_FAILURE), null);
    }

    /**
     * Sets up the buffered streams over the link's streams and starts reading from it.
     */
    void attachLink(Link l) throws TipcException {
        // Both streams are built before any lock is taken, so a failing getInputStream or
        // getOutputStream leaves the connection as it was.
        TipcBufferedInputStream in = new TipcBufferedInputStream(l.getInputStream(), BUFFER_SIZE);
        TipcBufferedOutputStream o = new TipcBufferedOutputStream(l.getOutputStream(), BUFFER_SIZE);
        synchronized (outLock) {
            out = o;
        }
        synchronized (inLock) {
            link = l;
            // A fresh inbound list drops anything an earlier link left unread; the old reader, no
            // longer current, never adds to either list.
            inbound = new Queue();
            failure = null;
            // Silence is measured from attach time, so the keep-alive check does not fire at once
            // against a time left from an earlier link.
            lastRecvAt = System.currentTimeMillis();
            keepAliveSentAt = 0;
            // Assigned and started inside inLock, so the thread's first check of reader always
            // sees itself.
            reader = new Reader(in);
            reader.start();
        }
    }

    /**
     * Closes the link quietly and drops the buffered output.
     */
    void detachLink() {
        Link l;
        synchronized (outLock) {
            // Output goes first, so writers throw "connection is not up" instead of writing to a
            // link that is closing.
            out = null;
        }
        synchronized (inLock) {
            l = link;
            // Clearing reader makes the running thread discard what it parses and leave failure
            // alone; notifyAll wakes waiters in check, awaitClose and read, which then see link
            // null.
            link = null;
            reader = null;
            inLock.notifyAll();
        }
        // The link is destroyed outside inLock, and errors from closing it are ignored.
        if (l != null) {
            try {
                l.destroy();
            } catch (TipcException e) {
            }
        }
    }

    /**
     * False once the reader has seen the link fail.
     */
    boolean isLinkUp() {
        synchronized (inLock) {
            return link != null && failure == null;
        }
    }

    /**
     * Waits until the peer closes the link, or the timeout passes.
     */
    void awaitClose(double timeout) throws TipcException {
        // A negative timeout waits without end, and non-block mode returns at once; otherwise it
        // returns once the reader records a failure, detachLink clears link, or the deadline
        // passes.
        long end = deadline(timeout);
        synchronized (inLock) {
            // Each wait covers only the remaining time, and the conditions are tested again after
            // every wakeup.
            for (long now; link != null && failure == null && (now = System.currentTimeMillis()) < end;)
                waitIn(end - now);
        }
    }

    /**
     * Closes the link, runs the error callbacks and throws.
     */
    private void linkFailed(int errNum, String text) throws TipcException {
        // Detaching first means error callbacks already find isLinkUp false and any write they try
        // throws instead of reaching the dead link.
        detachLink();
        fireError(errNum, text);
        throw new TipcException(errNum, text);
    }

    /**
     * With no link this throws a plain "not up"; a recorded reader failure goes to linkFailed,
     * whose detach makes later calls find link null.
     */
    private void checkLink() throws TipcException {
        TipcException f;
        synchronized (inLock) {
            if (link == null)
                throw new TipcException("connection is not up");
            f = failure;
        }
        if (f != null)
            linkFailed(ERROR_FAILURE_DETECTED, f.getMessage());
    }

    /**
     * Turns seconds into an absolute millisecond time: at time T, 2.5 gives T+2500, 0 gives T, and
     * any negative value gives Long.MAX_VALUE, meaning no limit.
     */
    private long deadline(double timeout) {
        if (!blockMode)
            timeout = 0.0;
        if (timeout < 0)
            return Long.MAX_VALUE;
        return System.currentTimeMillis() + (long) (timeout * 1000.0);
    }

    /**
     * Inverse of deadline: Long.MAX_VALUE maps back to TIMEOUT_FOREVER, and a deadline already
     * passed gives 0, so the next call only polls.
     */
    private static double seconds(long end) {
        if (end == Long.MAX_VALUE)
            return TipcDefs.TIMEOUT_FOREVER;
        return Math.max(0, end - System.currentTimeMillis()) / 1000.0;
    }

    /**
     * Caller must hold inLock, which wait releases; callers pass only positive times, because
     * wait(0) would wait with no limit.
     */
    private void waitIn(long ms) throws TipcException {
        try {
            inLock.wait(ms);
        } catch (InterruptedException e) {
            throw new TipcInterruptedException(e.getMessage());
        }
    }

    // ---- reading

    public boolean read(double timeout) throws TipcException {
        // Handles packets until the inbound list is empty after at least one was handled, or the
        // deadline passes, and returns whether anything was handled, GMD failures included. Each
        // pass first runs the spool and keep-alive checks, then sleeps no longer than the next of
        // those deadlines.
        long end = deadline(timeout);
        boolean got = false;

        for (;;) {
            // Read without inLock, which the volatile field allows.
            if (link == null)
                throw new TipcException("connection is not up");
            boolean received;
            synchronized (inLock) {
                received = inbound.size() > 0;
            }
            // The packets already received go first, so an acknowledgement that came in time counts.
            if (!received && gmdCheck())
                got = true;
            keepAliveCheck();
            // The wait is cut short at the next keep-alive or spool deadline, so those checks run
            // on time even when nothing arrives.
            long wake = Math.min(end, nextEventTime());
            TipcMsgImpl msg;
            TipcException f;
            synchronized (inLock) {
                msg = (TipcMsgImpl) inbound.remove();
                f = failure;
                // A failure is reported once the messages read before it are queued.
                if (msg == null && (f == null || got)) {
                    // Nothing is queued and no failure is pending, or messages were already
                    // handled: return what was done, or sleep until the next event and loop to run
                    // the checks again.
                    long now = System.currentTimeMillis();
                    if (got || now >= end)
                        return got;
                    if (wake > now)
                        waitIn(wake - now);
                    continue;
                }
            }
            // Reached only when the reader failed and nothing was handled in this call.
            if (msg == null)
                linkFailed(ERROR_FAILURE_DETECTED, f.getMessage());
            dispatch(msg);
            got = true;
        }
    }

    /**
     * Counts the packet, lets handleInternal consume it, then runs decrypt callbacks, read
     * callbacks, queues the message by priority and runs queue callbacks, in that order, so read
     * callbacks and later processing see what decrypt callbacks did.
     */
    private void dispatch(TipcMsg msg) throws TipcException {
        msgsRecv++;
        bytesRecv += msg.getPacketSize();
        if (handleInternal(msg))
            return;
        int num = typeNum(msg);
        TipcCb[] l = cbs("decrypt" + num);
        for (int i = 0; i < l.length; i++)
            if (!l[i].disabled)
                ((TipcDecryptCb) l[i].getCb()).decrypt_cb(msg, l[i].getArgument());
        runReadCbs(msg, num);
        // Queued before the queue callbacks run, so the byte total they receive includes this
        // message.
        msgQueue.add(msg, msg.getPriority());
        runQueueCbs(msg, true);
    }

    /**
     * Runs the read callbacks of the type, then the global ones.
     */
    private void runReadCbs(TipcMsg msg, int num) {
        // gmdAckReceived calls this too, so read callbacks also see the acks it consumes.
        TipcCb[] l = cbs("read" + num);
        for (int i = 0; i < l.length; i++)
            if (!l[i].disabled)
                ((TipcReadCb) l[i].getCb()).read(msg, l[i].getArgument());
        l = cbs("read");
        for (int i = 0; i < l.length; i++)
            if (!l[i].disabled)
                ((TipcReadCb) l[i].getCb()).read(msg, l[i].getArgument());
    }

    /**
     * Handles a message before any callback sees it; true when it was consumed here. Answers
     * KEEP_ALIVE_CALL, notes KEEP_ALIVE_RESULT, removes acknowledged messages from the spool and
     * drops guaranteed messages already seen, acknowledging them again.
     */
    protected boolean handleInternal(TipcMsg msg) throws TipcException {
        // Runs before any counting callback or queueing, so a consumed packet is counted in the
        // receive totals but never reaches the message queue.
        switch (typeNum(msg)) {
        case TipcMt.KEEP_ALIVE_CALL:
            // Answered at once with a flushed result, while the call itself is consumed.
            writeInternal(TipcMt.KEEP_ALIVE_RESULT);
            return true;
        case TipcMt.KEEP_ALIVE_RESULT:
            keepAliveResults++;
            return true;
        case TipcMt.GMD_ACK:
            // A false result sends an ack this connection did not spool down the normal path:
            // decrypt and read callbacks, then the message queue.
            return gmdAckReceived(msg);
        }
        // Sequence number 0 marks a message that was never spooled, so only numbered, not
        // best-effort messages take part; messages without a sender share the key "".
        if (dropDuplicates && msg.getDeliveryMode() != TipcDefs.DELIVERY_BEST_EFFORT && msg.getSeqNum() != 0) {
            String key = senderKey(msg);
            boolean duplicate;
            // The duplicate check and updateHsn happen within one hold of gmdLock, so another
            // reading thread cannot slip in between them.
            synchronized (gmdLock) {
                TipcGmdRepository r = gmd();
                duplicate = r.checkHsnDuplicate(key, msg.getSeqNum());
                if (!duplicate)
                    r.updateHsn(key, msg.getSeqNum());
            }
            // Acknowledged again, in case the sender lost the first acknowledgement.
            if (duplicate)
                gmdMsgAck(msg);
            return duplicate;
        }
        return false;
    }

    /**
     * Sends a keep-alive after TIMEOUT_READ of silence, and fails the connection when it is not
     * answered within TIMEOUT_KEEP_ALIVE. A read timeout of 0 turns this off.
     */
    private void keepAliveCheck() throws TipcException {
        // Runs on every pass of read; a read timeout of 0 or less returns before anything else.
        double readTimeout = timeouts[TIMEOUT_READ].value;
        if (readTimeout <= 0)
            return;
        long now = System.currentTimeMillis();
        long last;
        synchronized (inLock) {
            last = lastRecvAt;
        }
        // Any packet parsed after the call, not only a KEEP_ALIVE_RESULT, counts as the answer and
        // clears the outstanding call.
        if (keepAliveSentAt != 0 && last >= keepAliveSentAt)
            keepAliveSentAt = 0;
        if (keepAliveSentAt == 0) {
            // With a read timeout of 30 and the last packet at T, a call goes out on the first
            // check at or after T+30000.
            if (now - last >= (long) (readTimeout * 1000.0)) {
                writeInternal(TipcMt.KEEP_ALIVE_CALL);
                keepAliveSentAt = now;
            }
        } else if (now - keepAliveSentAt >= (long) (timeouts[TIMEOUT_KEEP_ALIVE].value * 1000.0)) {
            // Cleared before linkFailed throws, so a reattached link does not start with a call
            // already outstanding.
            keepAliveSentAt = 0;
            linkFailed(ERROR_FAILURE_DETECTED, "keep alive not answered");
        }
    }

    /**
     * The earliest of when a keep-alive call falls due, when an outstanding call times out, and
     * the spool's next ack time; Long.MAX_VALUE when keep-alives are off and no spool exists.
     */
    private long nextEventTime() {
        long t = Long.MAX_VALUE;
        double readTimeout = timeouts[TIMEOUT_READ].value;
        if (readTimeout > 0) {
            if (keepAliveSentAt == 0) {
                synchronized (inLock) {
                    t = lastRecvAt + (long) (readTimeout * 1000.0);
                }
            } else {
                t = keepAliveSentAt + (long) (timeouts[TIMEOUT_KEEP_ALIVE].value * 1000.0);
            }
        }
        synchronized (gmdLock) {
            if (gmdRepo != null)
                t = Math.min(t, gmdRepo.getNextAckTime());
        }
        return t;
    }

    public TipcMsg next(double timeout) throws TipcException {
        return search(timeout, null, null);
    }

    /**
     * Alternates taking from the queue and reading more; once the deadline has passed it makes one
     * last zero-time read and one last take, so a message that arrived in time is still returned
     * rather than null.
     */
    public TipcMsg search(double timeout, TipcSearcher searcher, Object argument) throws TipcException {
        long end = deadline(timeout);
        boolean last = false;

        for (;;) {
            TipcMsg msg = take(searcher, argument);
            if (msg != null || last)
                return msg;
            if (System.currentTimeMillis() >= end)
                last = true;
            // The result of read is not needed, since the next take decides.
            read(seconds(end));
        }
    }

    /**
     * Removes and returns the first queued message the searcher accepts (any when it is null).
     */
    private TipcMsg take(TipcSearcher searcher, Object argument) throws TipcException {
        // The searcher runs while msgQueue is locked, and removal happens in the same hold, so two
        // takers never get the same message; i tracks the item's index for removeAt.
        synchronized (msgQueue) {
            int i = 0;
            for (Queue.ListItem e = msgQueue.head; e != null; e = e.next, i++) {
                TipcMsg msg = (TipcMsg) e.value;
                if (searcher == null || searcher.search(msg, argument)) {
                    msgQueue.removeAt(i);
                    return msg;
                }
            }
        }
        return null;
    }

    public TipcMsg searchType(double timeout, int mt) throws TipcException {
        return search(timeout, new TipcSearcherMtImpl(true), Integer.valueOf(mt));
    }

    public TipcMsg searchType(double timeout, TipcMt type) throws TipcException {
        return search(timeout, new TipcSearcherMtImpl(false), type);
    }

    /**
     * Default callbacks run only when no enabled process callback of the message's type ran;
     * disabled ones do not count, so a type with only disabled callbacks goes to the defaults.
     */
    public void process(TipcMsg message) throws TipcException {
        if (processMatching(message) == 0) {
            TipcCb[] l = cbs("default");
            for (int i = 0; i < l.length; i++)
                if (!l[i].disabled)
                    ((TipcDefaultCb) l[i].getCb()).handle(message, l[i].getArgument());
        }
    }

    /**
     * Runs the process callbacks of the message's type and returns how many ran.
     */
    protected int processMatching(TipcMsg msg) throws TipcException {
        // A message of an unregistered type looks up the list keyed "process0".
        TipcCb[] l = cbs("process" + typeNum(msg));
        int n = 0;
        for (int i = 0; i < l.length; i++) {
            if (!l[i].disabled) {
                ((TipcProcessCb) l[i].getCb()).process(msg, l[i].getArgument());
                n++;
            }
        }
        return n;
    }

    /**
     * Processes messages until none arrives by the deadline. Past the deadline it keeps going
     * while messages remain queued, so it returns with the queue empty; the result tells whether
     * any message was processed.
     */
    public boolean mainLoop(double timeout) throws TipcException {
        long end = deadline(timeout);
        boolean any = false;

        for (;;) {
            TipcMsg msg = next(seconds(end));
            if (msg == null)
                return any;
            process(msg);
            any = true;
            if (System.currentTimeMillis() >= end && getNumQueued() == 0)
                return any;
        }
    }

    /**
     * POS_PRIORITY places the message by priority like a received one; any other position counts
     * from the head, and queue callbacks run as for a read message.
     */
    public void insert(TipcMsg msg, int position) throws TipcException {
        if (position == TipcDefs.POS_PRIORITY)
            msgQueue.add(msg, msg.getPriority());
        else if (position < 0)
            throw new TipcBadArgumentException("bad queue position " + position);
        else
            msgQueue.insertAt(msg, position);
        runQueueCbs(msg, true);
    }

    /**
     * Write mode only checks the link and never waits. Read mode returns true as soon as a packet
     * is waiting or the reader has failed, without taking or handling anything, and false at the
     * deadline.
     */
    public boolean check(int which, double timeout) throws TipcException {
        if (which == TipcDefs.IO_CHECK_WRITE) {
            checkLink();
            return true;
        }
        if (which != TipcDefs.IO_CHECK_READ)
            throw new TipcBadArgumentException("bad check mode " + which);
        long end = deadline(timeout);
        synchronized (inLock) {
            for (;;) {
                if (link == null)
                    throw new TipcException("connection is not up");
                if (inbound.size() > 0 || failure != null)
                    return true;
                long now = System.currentTimeMillis();
                if (now >= end)
                    return false;
                waitIn(end - now);
            }
        }
    }

    // ---- writing

    public void send(TipcMsg message) throws TipcException {
        // Spooling comes before writing, so the packet goes out with its sequence number and
        // sender set, and the message stays spooled if the write throws.
        checkLink();
        if (message.getDeliveryMode() != TipcDefs.DELIVERY_BEST_EFFORT)
            gmdSpool(message);
        writeMsg(message);
    }

    /**
     * Runs the write and encrypt callbacks and buffers the packet.
     */
    private void writeMsg(TipcMsg msg) throws TipcException {
        // Per-type write callbacks run before the global ones, and encrypt callbacks run last, on
        // the message as the write callbacks left it.
        int num = msg.getType().getNum();
        TipcCb[] l = cbs("write" + num);
        for (int i = 0; i < l.length; i++)
            if (!l[i].disabled)
                ((TipcWriteCb) l[i].getCb()).write(msg, l[i].getArgument());
        l = cbs("write");
        for (int i = 0; i < l.length; i++)
            if (!l[i].disabled)
                ((TipcWriteCb) l[i].getCb()).write(msg, l[i].getArgument());
        l = cbs("encrypt" + num);
        for (int i = 0; i < l.length; i++)
            if (!l[i].disabled)
                ((TipcEncryptCb) l[i].getCb()).encrypt_cb(msg, l[i].getArgument());

        boolean wasEmpty;
        int size;
        synchronized (outLock) {
            if (out == null)
                throw new TipcException("connection is not up");
            // True means this packet turns an empty buffer non-empty, which triggers the write
            // buffer change callbacks with synchronous false.
            wasEmpty = out.size() == 0;
            int before = out.size();
            ((TipcMsgImpl) msg).writeTo(out);
            size = out.size();
            // bytesSent grows by exactly the bytes this packet added to the buffer.
            bytesSent += size - before;
            msgsSent++;
            lastWriteType = msg.getType();
        }
        runQueueCbs(msg, false);
        if (wasEmpty)
            fireWriteBufferChange(msg.getType(), false);
        // With autoFlushSize 8192, packets pile up until the buffer holds 8192 bytes or more, and
        // then this call flushes them all.
        if (autoFlushSize != TipcDefs.NO_AUTO_FLUSH && size >= autoFlushSize)
            flush();
    }

    /**
     * Writes the message as it is and flushes: no spooling, no new sequence number, no
     * callbacks (a router passing on another process's message, whose GMD ack must match).
     */
    protected void forward(TipcMsg msg) throws TipcException {
        // Bypasses writeMsg, so the traffic counters and lastWriteType stay as they were.
        synchronized (outLock) {
            if (out == null)
                throw new TipcException("connection is not up");
            ((TipcMsgImpl) msg).writeTo(out);
        }
        flush();
    }

    /**
     * Keep-alive packets still pass through write and encrypt callbacks, but are flushed at once
     * instead of waiting for auto flush.
     */
    private void writeInternal(int type) throws TipcException {
        writeMsg(TipcSvc.createMsg(type));
        flush();
    }

    /**
     * Throws before touching the buffer when the reader already failed.
     */
    public void flush() throws TipcException {
        checkLink();
        boolean wrote;
        TipcException failed = null;
        synchronized (outLock) {
            if (out == null)
                throw new TipcException("connection is not up");
            wrote = out.size() > 0;
            try {
                out.flush();
            } catch (TipcException e) {
                // The error is kept and handled after outLock is released, so detachLink and the
                // error callbacks run without it held.
                failed = e;
            }
        }
        if (failed != null)
            linkFailed(ERROR_FAILURE_DETECTED, failed.getMessage());
        // The synchronous notice goes out only when the flush had bytes to write.
        if (wrote)
            fireWriteBufferChange(lastWriteType, true);
    }

    public TipcMsg sendRpc(TipcMsg request, double timeout) throws TipcException {
        // Flushed at once, so the request does not sit in the buffer while the result is awaited.
        send(request);
        flush();
        // A CALL type's RESULT is its number plus one; null when none arrives in time.
        return searchType(timeout, request.getType().getNum() + 1);
    }

    /**
     * Sends a call and reads until keepAliveResults moves past the count taken before sending, or
     * TIMEOUT_KEEP_ALIVE passes; messages read meanwhile are dispatched and queued as usual. In
     * non-block mode the deadline is now, so it returns false without reading.
     */
    public boolean keepAlive() throws TipcException {
        int answered = keepAliveResults;
        writeInternal(TipcMt.KEEP_ALIVE_CALL);
        long end = deadline(timeouts[TIMEOUT_KEEP_ALIVE].value);
        while (keepAliveResults == answered) {
            if (System.currentTimeMillis() >= end)
                return false;
            read(seconds(end));
        }
        return true;
    }

    /**
     * A last flush is tried only while the link is up, and its errors are ignored; the spool is
     * then closed and dropped, so a later gmd() makes a new one.
     */
    public void destroy() throws TipcException {
        if (isLinkUp()) {
            try {
                flush();
            } catch (TipcException e) {
            }
        }
        detachLink();
        synchronized (gmdLock) {
            if (gmdRepo != null) {
                gmdRepo.close();
                gmdRepo = null;
            }
        }
    }

    // ---- guaranteed delivery

    /**
     * The GMD repository, made on first use as option ss.gmd_spool_type says: "memory", "file"
     * (named by the unique subject, under ss.gmd_spool_dir) or "none".
     */
    private TipcGmdRepository gmd() throws TipcException {
        // Any unknown spool type throws and leaves gmdRepo null, so the next use tries again; the
        // check ignores case, so "FILE" also works.
        synchronized (gmdLock) {
            if (gmdRepo == null) {
                String type = properties.getOptionStr("ss.gmd_spool_type");
                if (type.equalsIgnoreCase("memory")) {
                    gmdRepo = new TipcGmdMemoryRepository();
                } else if (type.equalsIgnoreCase("file")) {
                    // A file spool is named by the unique subject, so a later connection with the
                    // same unique subject and spool dir finds what this one left.
                    TipcGmdFileRepository r = new TipcGmdFileRepository(getUniqueSubject(),
                        properties.getOptionStr("ss.gmd_spool_dir"));
                    // init runs before the spool is stored, so a failing init leaves gmdRepo null.
                    r.init();
                    gmdRepo = r;
                } else if (type.equalsIgnoreCase("none")) {
                    gmdRepo = new TipcGmdNullRepository();
                } else {
                    throw new TipcBadArgumentException("unknown GMD spool type " + type);
                }
            }
            return gmdRepo;
        }
    }

    /**
     * Resends what the spool kept: a file spool's from an earlier run, or, on a router
     * connection's reconnect, what was pending before.
     */
    void gmdStart() throws TipcException {
        // gmd().size() is 0 for a new memory or null spool, so this resends only when something
        // was kept.
        if (gmd().size() > 0)
            gmdResend();
    }

    /**
     * Messages without a sender map to "", which keeps duplicate checks and ack matching working
     * for them.
     */
    private static String senderKey(TipcMsg msg) {
        return msg.getSender() == null ? "" : msg.getSender();
    }

    /**
     * Gives the message the next outbound sequence number and spools it. Its delivery timeout
     * (its own, else its type's, else TIMEOUT_DELIVERY) is stored in it, so a file spool keeps it.
     * Its sender, unless set, is the unique subject, which tells the receiver's duplicate check
     * this sender's sequence numbers apart.
     */
    private void gmdSpool(TipcMsg msg) throws TipcException {
        // The sender is set before gmdLock is taken, so it is on the message when it is stored.
        if (msg.getSender() == null)
            msg.setSender(getUniqueSubject());
        synchronized (gmdLock) {
            TipcGmdRepository r = gmd();
            // Numbering and storing happen within one hold of gmdLock, so they form a single step
            // for every other holder. With neither the message's own timeout nor its type's set
            // and TIMEOUT_DELIVERY at 30, the stored timeout is 30.
            msg.setSeqNum(r.getNextOutboundSeqNum());
            if (msg.getDeliveryTimeout() == TipcDefs.DELIVERY_TIMEOUT_UNSET) {
                double t = msg.getType().getDeliveryTimeout();
                msg.setDeliveryTimeout(t != TipcDefs.DELIVERY_TIMEOUT_UNSET ? t : timeouts[TIMEOUT_DELIVERY].value);
            }
            r.add(msg, msg.getDeliveryTimeout());
        }
    }

    /**
     * Removes the acknowledged message from the spool and consumes the ack after the read
     * callbacks saw it. An ack for a message this connection did not spool is not consumed.
     */
    private boolean gmdAckReceived(TipcMsg ack) throws TipcException {
        // Reads the body gmdMsgAck writes: an int4 sequence number, then, when present, the sender
        // key (""); the cursor is reset again so callbacks read from the first field.
        ack.setCurrent(0);
        int seqNum = ack.nextInt4();
        String key = ack.getNumFields() > 1 ? ack.nextStr() : "";
        ack.setCurrent(0);
        synchronized (gmdLock) {
            // Uses gmdRepo directly instead of gmd(), so an incoming ack never creates a spool.
            TipcGmdItem item = gmdRepo == null ? null : gmdRepo.get(seqNum);
            // The key must match the spooled message's sender, so an ack (5, "/a") leaves spooled
            // message 5 from "/b" in place and goes down the normal path.
            if (item == null || !key.equals(senderKey(item.msg)))
                return false;
            gmdRepo.remove(seqNum);
        }
        // TipcCache answers acks in a read callback.
        runReadCbs(ack, TipcMt.GMD_ACK);
        return true;
    }

    /**
     * Turns spooled messages whose delivery timeout passed into GMD_FAILURE messages, queued to
     * be processed like any other, and tells the error callbacks; true when any failed.
     */
    private boolean gmdCheck() throws TipcException {
        // Failed items are collected first and removed afterwards, so the spool is not changed
        // while its enumeration is being walked.
        Vector failed = new Vector();
        synchronized (gmdLock) {
            long now = System.currentTimeMillis();
            // Uses the next ack time to return early without walking the spool.
            if (gmdRepo == null || gmdRepo.getNextAckTime() > now)
                return false;
            for (Enumeration e = gmdRepo.elements(); e.hasMoreElements();) {
                TipcGmdItem item = (TipcGmdItem) e.nextElement();
                if (item.ackTime <= now)
                    failed.addElement(item);
            }
            for (int i = 0; i < failed.size(); i++)
                gmdRepo.remove(((TipcGmdItem) failed.elementAt(i)).seqNum);
        }
        for (int i = 0; i < failed.size(); i++) {
            TipcGmdItem item = (TipcGmdItem) failed.elementAt(i);
            TipcMsg msg = TipcSvc.createMsg(TipcMt.GMD_FAILURE);
            // The failure keeps the failed message's destination when it has one.
            if (item.msg.getDest() != null)
                msg.setDest(item.msg.getDest());
            // Field order matches what GmdFailureCb reads: the sequence number, then the failed
            // message.
            msg.appendInt4(item.seqNum);
            msg.appendMsg(item.msg);
            // Queued directly, outside gmdLock, skipping decrypt and read callbacks but running
            // queue callbacks.
            msgQueue.add(msg, msg.getPriority());
            runQueueCbs(msg, true);
            fireError(ERROR_GMD_SENDER_TIMEOUT, "GMD message " + item.seqNum + " not acknowledged in time");
        }
        return failed.size() > 0;
    }

    public void gmdMsgAck(TipcMsg message) throws TipcException {
        // Best-effort messages and messages with sequence number 0 were never spooled, so there is
        // nothing to acknowledge.
        if (message.getDeliveryMode() == TipcDefs.DELIVERY_BEST_EFFORT || message.getSeqNum() == 0)
            throw new TipcBadArgumentException("message is not guaranteed");
        TipcMsg ack = TipcSvc.createMsg(TipcMt.GMD_ACK);
        // The ack goes to the original sender and carries its key, so the sender's gmdAckReceived
        // can match it.
        if (message.getSender() != null)
            ack.setDest(message.getSender());
        ack.appendInt4(message.getSeqNum());
        ack.appendStr(senderKey(message));
        send(ack);
        flush();
    }

    /**
     * Looks up by sequence number only; it may create the spool through gmd() and then throws,
     * because a new spool holds nothing.
     */
    private TipcGmdItem pending(TipcMsg message) throws TipcException {
        TipcGmdItem item = gmd().get(message.getSeqNum());
        if (item == null)
            throw new TipcException("message " + message.getSeqNum() + " is not pending");
        return item;
    }

    public void gmdMsgDelete(TipcMsg message) throws TipcException {
        synchronized (gmdLock) {
            // Removes the message without an ack, a failure message or error callbacks.
            gmd().remove(pending(message).seqNum);
        }
    }

    public void gmdMsgResend(TipcMsg message) throws TipcException {
        TipcGmdItem item;
        synchronized (gmdLock) {
            item = pending(message);
        }
        // Written outside gmdLock; writeMsg does not spool, so the message keeps its sequence
        // number and stays pending.
        writeMsg(item.msg);
        flush();
    }

    /**
     * Resends every spooled message in sequence number order, so the receiver's duplicate check
     * keeps all of them.
     */
    public void gmdResend() throws TipcException {
        TipcGmdItem[] items;
        synchronized (gmdLock) {
            TipcGmdRepository r = gmd();
            // Numbers are copied out, sorted ascending and looked up again, so messages go out in
            // sequence order whatever order elements() yields.
            int[] seqNums = new int[r.size()];
            int n = 0;
            for (Enumeration e = r.elements(); e.hasMoreElements();)
                seqNums[n++] = ((TipcGmdItem) e.nextElement()).seqNum;
            Arrays.sort(seqNums);
            items = new TipcGmdItem[n];
            for (int i = 0; i < n; i++)
                items[i] = r.get(seqNums[i]);
        }
        // Writes happen after gmdLock is released.
        for (int i = 0; i < items.length; i++)
            writeMsg(items[i].msg);
        flush();
    }

    public void gmdFileDelete() throws TipcException {
        synchronized (gmdLock) {
            // An open file spool is closed and dropped first; the files are then removed by unique
            // subject and spool dir even when no spool or a memory spool was open.
            if (gmdRepo instanceof TipcGmdFileRepository) {
                gmdRepo.close();
                gmdRepo = null;
            }
            TipcGmdFileRepository.removeFiles(getUniqueSubject(), properties.getOptionStr("ss.gmd_spool_dir"));
        }
    }

    public int getGmdNumPending() {
        synchronized (gmdLock) {
            // Returns 0 without creating a spool.
            return gmdRepo == null ? 0 : gmdRepo.size();
        }
    }

    public TipcCb getDefaultGmdFailureCb() {
        return gmdFailureCb;
    }

    public TipcCb getDefaultControlCb() {
        return controlCb;
    }

    // ---- callbacks

    private static TipcMt mt(int num) throws TipcException {
        // Every int overload goes through this, so an unknown number throws; the TipcMt overloads
        // do no check, and a null type keys the list by kind alone.
        TipcMt t = TipcMtImpl.lookupByNum(num);
        if (t == null)
            throw new TipcBadArgumentException("unknown message type " + num);
        return t;
    }

    /**
     * The type number, or 0 for a message of a type not registered here, which only the global
     * callbacks see.
     */
    private static int typeNum(TipcMsg msg) {
        return msg.getType() == null ? 0 : msg.getType().getNum();
    }

    /**
     * ("read", type 11) gives the key "read11", and a null type gives "read".
     */
    private static String key(String kind, TipcMt type) {
        return type == null ? kind : kind + type.getNum();
    }

    /**
     * TipcCb priority is the position; Queue keeps higher priorities nearer the head, so within
     * one list a higher position runs first, and equal positions run in the order added.
     */
    private TipcCb addCb(String kind, TipcMt type, Object callback, int position, Object arg) {
        // The lookup and the creation of a missing list share one hold of the cbLists monitor, so
        // two adders never make separate lists for one key.
        Queue q;
        synchronized (cbLists) {
            q = (Queue) cbLists.get(key(kind, type));
            if (q == null) {
                q = new Queue();
                cbLists.put(key(kind, type), q);
            }
        }
        return addCb(q, kind, type, callback, position, arg);
    }

    /**
     * Adds a callback of the kind, for the target, to the list q at its position.
     */
    static TipcCb addCb(Queue q, String kind, Object target, Object callback, int position, Object arg) {
        // The callback records its kind and list, so removeCb can check the kind and find the list
        // without searching cbLists.
        TipcCb cb = new TipcCb(callback, target, arg);
        cb.name = kind;
        cb.position = position;
        cb.setPriority(position);
        q.add(cb, position);
        cb.list = q;
        return cb;
    }

    private TipcCb lookupCb(String kind, TipcMt type, Object callback, Object arg) {
        return lookupCb((Queue) cbLists.get(key(kind, type)), callback, type, arg);
    }

    /**
     * The callback of the list q (which may be null) that matches, or null.
     */
    static TipcCb lookupCb(Queue q, Object callback, Object target, Object arg) {
        // Returns the first match in run order.
        TipcCb[] l = q == null ? new TipcCb[0] : cbs(q);
        for (int i = 0; i < l.length; i++)
            if (l[i].matches(callback, target, arg))
                return l[i];
        return null;
    }

    private void removeCb(String kind, TipcCb cb) throws TipcException {
        // A callback already removed, or registered under another kind, is rejected before any
        // scan; removeReadCb on a process callback throws TipcNotFoundException.
        if (cb == null || !kind.equals(cb.name) || cb.list == null)
            throw new TipcNotFoundException(kind + " callback not registered");
        removeCb((Queue) cb.list, cb, kind);
    }

    /**
     * Removes cb from the list q; TipcNotFoundException when it is not there.
     */
    static void removeCb(Queue q, TipcCb cb, String kind) throws TipcException {
        // Matches by identity, and clears cb.list so a second remove of the same callback is
        // rejected.
        synchronized (q) {
            int i = 0;
            for (Queue.ListItem e = q.head; e != null; e = e.next, i++) {
                if (e.value == cb) {
                    q.removeAt(i);
                    cb.list = null;
                    return;
                }
            }
        }
        throw new TipcNotFoundException(kind + " callback not registered");
    }

    /**
     * An unknown key gives an empty array, so firing a kind with nothing registered does nothing.
     */
    private TipcCb[] cbs(String key) {
        Queue q = (Queue) cbLists.get(key);
        return q == null ? new TipcCb[0] : cbs(q);
    }

    /**
     * The callbacks of a list, in their order, copied so that they can change the list.
     */
    static TipcCb[] cbs(Queue q) {
        // Callbacks run on this copy without the list's lock, so additions and removals they make
        // take effect from the next firing.
        synchronized (q) {
            TipcCb[] l = new TipcCb[q.size()];
            int i = 0;
            for (Queue.ListItem e = q.head; e != null; e = e.next)
                l[i++] = (TipcCb) e.value;
            return l;
        }
    }

    /**
     * Runs in whichever thread hit the error; gmdCheck calls it without throwing, the other
     * callers from linkFailed, which then throws.
     */
    void fireError(int errNum, String text) {
        TipcCb[] l = cbs("error");
        for (int i = 0; i < l.length; i++)
            if (!l[i].disabled)
                ((TipcErrorCb) l[i].getCb()).error(errNum, text, l[i].getArgument());
    }

    /**
     * Called with false from writeMsg when a packet lands in an empty buffer, and with true from
     * flush when it had bytes to write.
     */
    private void fireWriteBufferChange(TipcMt type, boolean synchronous) {
        TipcCb[] l = cbs("wbc");
        for (int i = 0; i < l.length; i++)
            if (!l[i].disabled)
                ((TipcWriteBufferChangeCb) l[i].getCb()).changed(type, synchronous, l[i].getArgument());
    }

    /**
     * Only per-type lists exist for queue callbacks; returning early when none are registered
     * avoids getQueueSize walking the whole queue.
     */
    private void runQueueCbs(TipcMsg msg, boolean readQueue) {
        TipcCb[] l = cbs("queue" + typeNum(msg));
        if (l.length == 0)
            return;
        int bytes;
        // The message queue's total bytes are reported for received messages, and the output
        // buffer's bytes for written ones.
        if (readQueue) {
            bytes = getQueueSize();
        } else {
            synchronized (outLock) {
                bytes = out == null ? 0 : out.size();
            }
        }
        for (int i = 0; i < l.length; i++)
            if (!l[i].disabled)
                ((TipcQueueCb) l[i].getCb()).queue_cb(msg, readQueue, bytes, l[i].getArgument());
    }

    /**
     * Overloads without a position use 0; the int overloads throw on unknown type numbers, the
     * TipcMt ones accept any type, null included.
     */
    public TipcCb addDecryptCb(TipcDecryptCb cb, int mt, Object arg) throws TipcException {
        return addCb("decrypt", mt(mt), cb, 0, arg);
    }

    public TipcCb addDecryptCb(TipcDecryptCb cb, int mt, short position, Object arg) throws TipcException {
        return addCb("decrypt", mt(mt), cb, position, arg);
    }

    public TipcCb addDecryptCb(TipcDecryptCb cb, TipcMt msgType, Object arg) {
        return addCb("decrypt", msgType, cb, 0, arg);
    }

    public TipcCb addDecryptCb(TipcDecryptCb cb, TipcMt msgType, short position, Object arg) {
        return addCb("decrypt", msgType, cb, position, arg);
    }

    /**
     * Default, error and write buffer change callbacks have only a global list, keyed by kind
     * alone.
     */
    public TipcCb addDefaultCb(TipcDefaultCb cb, Object arg) {
        return addCb("default", null, cb, 0, arg);
    }

    public TipcCb addDefaultCb(TipcDefaultCb cb, short position, Object arg) {
        return addCb("default", null, cb, position, arg);
    }

    public TipcCb addEncryptCb(TipcEncryptCb cb, int mt, Object arg) throws TipcException {
        return addCb("encrypt", mt(mt), cb, 0, arg);
    }

    public TipcCb addEncryptCb(TipcEncryptCb cb, int mt, short position, Object arg) throws TipcException {
        return addCb("encrypt", mt(mt), cb, position, arg);
    }

    public TipcCb addEncryptCb(TipcEncryptCb cb, TipcMt msgType, Object arg) {
        return addCb("encrypt", msgType, cb, 0, arg);
    }

    public TipcCb addEncryptCb(TipcEncryptCb cb, TipcMt msgType, short position, Object arg) {
        return addCb("encrypt", msgType, cb, position, arg);
    }

    public TipcCb addErrorCb(TipcErrorCb cb, Object arg) {
        return addCb("error", null, cb, 0, arg);
    }

    public TipcCb addErrorCb(TipcErrorCb cb, short position, Object arg) {
        return addCb("error", null, cb, position, arg);
    }

    public TipcCb addProcessCb(TipcProcessCb cb, TipcMt msgType, Object arg) {
        return addCb("process", msgType, cb, 0, arg);
    }

    public TipcCb addProcessCb(TipcProcessCb cb, TipcMt msgType, short position, Object arg) {
        return addCb("process", msgType, cb, position, arg);
    }

    public TipcCb addProcessCb(TipcProcessCb cb, int mt, Object arg) throws TipcException {
        return addCb("process", mt(mt), cb, 0, arg);
    }

    public TipcCb addProcessCb(TipcProcessCb cb, int mt, short position, Object arg) throws TipcException {
        return addCb("process", mt(mt), cb, position, arg);
    }

    public TipcCb addQueueCb(TipcQueueCb cb, int mt, Object arg) throws TipcException {
        return addCb("queue", mt(mt), cb, 0, arg);
    }

    public TipcCb addQueueCb(TipcQueueCb cb, int mt, short position, Object arg) throws TipcException {
        return addCb("queue", mt(mt), cb, position, arg);
    }

    public TipcCb addQueueCb(TipcQueueCb cb, TipcMt msgType, Object arg) {
        return addCb("queue", msgType, cb, 0, arg);
    }

    public TipcCb addQueueCb(TipcQueueCb cb, TipcMt msgType, short position, Object arg) {
        return addCb("queue", msgType, cb, position, arg);
    }

    public TipcCb addReadCb(TipcReadCb cb, int mt, Object arg) throws TipcException {
        return addCb("read", mt(mt), cb, 0, arg);
    }

    public TipcCb addReadCb(TipcReadCb cb, int mt, short position, Object arg) throws TipcException {
        return addCb("read", mt(mt), cb, position, arg);
    }

    public TipcCb addReadCb(TipcReadCb cb, TipcMt msgType, Object arg) {
        return addCb("read", msgType, cb, 0, arg);
    }

    public TipcCb addReadCb(TipcReadCb cb, TipcMt msgType, short position, Object arg) {
        return addCb("read", msgType, cb, position, arg);
    }

    /**
     * Global read callbacks run after the per-type ones on every message, so they see what the
     * per-type ones did.
     */
    public TipcCb addReadCb(TipcReadCb cb, Object arg) {
        return addCb("read", null, cb, 0, arg);
    }

    public TipcCb addReadCb(TipcReadCb cb, short position, Object arg) {
        return addCb("read", null, cb, position, arg);
    }

    public TipcCb addWriteBufferChangeCb(TipcWriteBufferChangeCb cb, Object arg) {
        return addCb("wbc", null, cb, 0, arg);
    }

    public TipcCb addWriteBufferChangeCb(TipcWriteBufferChangeCb cb, short position, Object arg) {
        return addCb("wbc", null, cb, position, arg);
    }

    public TipcCb addWriteCb(TipcWriteCb cb, Object arg) {
        return addCb("write", null, cb, 0, arg);
    }

    public TipcCb addWriteCb(TipcWriteCb cb, short position, Object arg) {
        return addCb("write", null, cb, position, arg);
    }

    public TipcCb addWriteCb(TipcWriteCb cb, int mt, Object arg) throws TipcException {
        return addCb("write", mt(mt), cb, 0, arg);
    }

    public TipcCb addWriteCb(TipcWriteCb cb, int mt, short position, Object arg) throws TipcException {
        return addCb("write", mt(mt), cb, position, arg);
    }

    public TipcCb addWriteCb(TipcWriteCb cb, TipcMt msgType, Object arg) {
        return addCb("write", msgType, cb, 0, arg);
    }

    public TipcCb addWriteCb(TipcWriteCb cb, TipcMt msgType, short position, Object arg) {
        return addCb("write", msgType, cb, position, arg);
    }

    /**
     * Lookups use the same key as the matching add, so a callback added for a type is not found by
     * the global lookup of its kind.
     */
    public TipcCb lookupDecryptCb(TipcDecryptCb cb, int mt, Object arg) throws TipcException {
        return lookupCb("decrypt", mt(mt), cb, arg);
    }

    public TipcCb lookupDecryptCb(TipcDecryptCb cb, TipcMt type, Object arg) throws TipcException {
        return lookupCb("decrypt", type, cb, arg);
    }

    public TipcCb lookupDefaultCb(TipcDefaultCb cb, Object arg) throws TipcException {
        return lookupCb("default", null, cb, arg);
    }

    public TipcCb lookupEncryptCb(TipcEncryptCb cb, int mt, Object arg) throws TipcException {
        return lookupCb("encrypt", mt(mt), cb, arg);
    }

    public TipcCb lookupEncryptCb(TipcEncryptCb cb, TipcMt type, Object arg) throws TipcException {
        return lookupCb("encrypt", type, cb, arg);
    }

    public TipcCb lookupErrorCb(TipcErrorCb cb, Object arg) throws TipcException {
        return lookupCb("error", null, cb, arg);
    }

    public TipcCb lookupProcessCb(TipcProcessCb cb, int mt, Object arg) throws TipcException {
        return lookupCb("process", mt(mt), cb, arg);
    }

    public TipcCb lookupProcessCb(TipcProcessCb cb, TipcMt type, Object arg) throws TipcException {
        return lookupCb("process", type, cb, arg);
    }

    public TipcCb lookupQueueCb(TipcQueueCb cb, int mt, Object arg) throws TipcException {
        return lookupCb("queue", mt(mt), cb, arg);
    }

    public TipcCb lookupQueueCb(TipcQueueCb cb, TipcMt type, Object arg) throws TipcException {
        return lookupCb("queue", type, cb, arg);
    }

    public TipcCb lookupReadCb(TipcReadCb cb, int mt, Object arg) throws TipcException {
        return lookupCb("read", mt(mt), cb, arg);
    }

    public TipcCb lookupReadCb(TipcReadCb cb, TipcMt type, Object arg) throws TipcException {
        return lookupCb("read", type, cb, arg);
    }

    public TipcCb lookupReadCb(TipcReadCb cb, Object arg) throws TipcException {
        return lookupCb("read", null, cb, arg);
    }

    public TipcCb lookupWriteBufferChangeCb(TipcWriteBufferChangeCb cb, Object arg) throws TipcException {
        return lookupCb("wbc", null, cb, arg);
    }

    public TipcCb lookupWriteCb(TipcWriteCb cb, int mt, Object arg) throws TipcException {
        return lookupCb("write", mt(mt), cb, arg);
    }

    public TipcCb lookupWriteCb(TipcWriteCb cb, TipcMt type, Object arg) throws TipcException {
        return lookupCb("write", type, cb, arg);
    }

    public TipcCb lookupWriteCb(TipcWriteCb cb, Object arg) throws TipcException {
        return lookupCb("write", null, cb, arg);
    }

    /**
     * Each remove checks the kind recorded at add, so a callback must be removed through the
     * method of its own kind.
     */
    public void removeDecryptCb(TipcCb cb) throws TipcException {
        removeCb("decrypt", cb);
    }

    public void removeDefaultCb(TipcCb cb) throws TipcException {
        removeCb("default", cb);
    }

    public void removeEncryptCb(TipcCb cb) throws TipcException {
        removeCb("encrypt", cb);
    }

    public void removeErrorCb(TipcCb cb) throws TipcException {
        removeCb("error", cb);
    }

    public void removeProcessCb(TipcCb cb) throws TipcException {
        removeCb("process", cb);
    }

    public void removeQueueCb(TipcCb cb) throws TipcException {
        removeCb("queue", cb);
    }

    public void removeReadCb(TipcCb cb) throws TipcException {
        removeCb("read", cb);
    }

    public void removeWriteBufferChangeCb(TipcCb cb) throws TipcException {
        removeCb("wbc", cb);
    }

    public void removeWriteCb(TipcCb cb) throws TipcException {
        removeCb("write", cb);
    }

    // ---- options, timeouts, sizes and counters

    private TipcTimeout timeout(int timeoutType) throws TipcException {
        // Types outside TIMEOUT_READ to TIMEOUT_DELIVERY are rejected, and the type is used
        // directly as the array index.
        if (timeoutType < TIMEOUT_READ || timeoutType > TIMEOUT_DELIVERY)
            throw new TipcBadArgumentException("unknown timeout type " + timeoutType);
        return timeouts[timeoutType];
    }

    public double getTimeout(int timeoutType) throws TipcException {
        return timeout(timeoutType).value;
    }

    public void setTimeout(int timeoutType, double timeout) throws TipcException {
        // New values take effect at the next check: keep-alives on the next read, delivery
        // timeouts for messages spooled later; already spooled messages keep the timeout they
        // received.
        timeout(timeoutType).value = timeout;
    }

    /**
     * Option calls act on this connection's properties only.
     */
    public TipcOption getOption(String name) throws TipcException {
        return properties.getOption(name);
    }

    public boolean getOptionBool(String name) throws TipcException {
        return properties.getOptionBool(name);
    }

    public double getOptionDouble(String name) throws TipcException {
        return properties.getOptionDouble(name);
    }

    public int getOptionInt(String name) throws TipcException {
        return properties.getOptionInt(name);
    }

    public String getOptionStr(String name) throws TipcException {
        return properties.getOptionStr(name);
    }

    public TipcOption setOption(String name, String value) throws TipcException {
        // Timeout options were read once in init, so setting one here does not change the timeouts
        // array; setTimeout does.
        return properties.setOption(name, value);
    }

    public TipcProperties getProperties() {
        return properties;
    }

    public void loadOptionsFile(String fileName) throws TipcException {
        properties.loadOptionsFile(fileName);
    }

    public void loadOptionsStream(InputStream inputStream) throws TipcException {
        properties.loadOptions(inputStream);
    }

    public void loadOptionsURL(String urlStr) throws TipcException {
        properties.loadOptionsURL(urlStr);
    }

    public int getAutoFlushSize() {
        return autoFlushSize;
    }

    public void setAutoFlushSize(int queueSize) throws TipcException {
        // Negative sizes other than NO_AUTO_FLUSH are rejected.
        if (queueSize < 0 && queueSize != TipcDefs.NO_AUTO_FLUSH)
            throw new TipcBadArgumentException("bad auto flush size " + queueSize);
        autoFlushSize = queueSize;
    }

    public boolean getBlockMode() {
        return blockMode;
    }

    public void setBlockMode(boolean blockMode) {
        this.blockMode = blockMode;
    }

    public int getReadBufferSize() {
        return BUFFER_SIZE;
    }

    public int getWriteBufferSize() {
        synchronized (outLock) {
            // Reports the current output stream's actual buffer length.
            return out == null ? BUFFER_SIZE : out.buf.length;
        }
    }

    public int getNumQueued() {
        return msgQueue.size();
    }

    /**
     * The bytes of the messages in the queue.
     */
    public int getQueueSize() {
        // Sums packet sizes while holding msgQueue's monitor, so the total matches one state of
        // the queue.
        int n = 0;
        synchronized (msgQueue) {
            for (Queue.ListItem e = msgQueue.head; e != null; e = e.next)
                n += ((TipcMsg) e.value).getPacketSize();
        }
        return n;
    }

    public int getTrafficBytesRecv() {
        return bytesRecv;
    }

    public int getTrafficBytesSent() {
        return bytesSent;
    }

    public int getTrafficMsgsRecv() {
        return msgsRecv;
    }

    public int getTrafficMsgsSent() {
        return msgsSent;
    }

    public String getArch() {
        return ProtocolConstants.JAVA_ARCH;
    }

    public String getNode() {
        return Tut.getNode();
    }

    public int getPid() {
        return Tut.getPid();
    }

    public String getUser() {
        return Tut.getUser();
    }

    public String getUniqueSubject() {
        // When the option lookup throws, the subject is derived from the process id instead.
        try {
            return properties.getOptionStr("ss.unique_subject");
        } catch (TipcException e) {
            return Tut.uniqueSubject(Tut.getPid());
        }
    }

    /**
     * Prefixes a relative subject with this connection's ss.default_subject_prefix, as
     * TipcSvc.makeSubjectAbsolute does with the process-wide one.
     */
    public String makeSubjectAbsolute(String subject) {
        return SubjectUtil.withDefaultPrefix(subject, properties);
    }

    // ---- helpers

    /**
     * Reads the link in its own thread, parsing each packet into the inbound list; nothing else
     * happens in this thread.
     */
    class Reader extends Thread {
        private final TipcDataInput src;

        Reader(TipcBufferedInputStream in) {
            // A daemon, so a reader blocked on the link does not keep the JVM running.
            super("TipcConnClientImpl reader");
            src = new PacketInput(in);
            setDaemon(true);
        }

        public void run() {
            TipcException stop;
            try {
                for (;;) {
                    TipcMsgImpl msg = new TipcMsgImpl();
                    // Each packet gets a fresh message, read as big-endian integers, IEEE reals
                    // and US-ASCII characters.
                    msg.readFrom(src, TipcDefs.INT_BIG_ENDIAN, TipcDefs.REAL_IEEE, TipcDefs.CHAR_US_ASCII);
                    msg.conn = TipcConnClientImpl.this;
                    synchronized (inLock) {
                        // An orphaned reader stops here, dropping the message it just parsed.
                        if (reader != this)
                            return;
                        inbound.add(msg);
                        lastRecvAt = System.currentTimeMillis();
                        inLock.notifyAll();
                    }
                }
            } catch (TipcException e) {
                // Any exception, including runtime ones from parsing, ends the thread and becomes
                // the failure read and checkLink report.
                stop = e;
            } catch (RuntimeException e) {
                stop = new TipcException(e.toString());
            }
            synchronized (inLock) {
                // Recorded only while still current, so the end of an old link never marks a new
                // one failed.
                if (reader == this) {
                    failure = stop;
                    inLock.notifyAll();
                }
            }
        }
    }

    /**
     * Fills whole reads from a TipcBufferedInputStream, which may return fewer bytes.
     */
    static class PacketInput implements TipcDataInput {
        private final TipcBufferedInputStream in;

        PacketInput(TipcBufferedInputStream in) {
            this.in = in;
        }

        public void readFully(byte[] buffer, int offset, int length) throws TipcException {
            // A 100-byte request met by reads of 60 and 40 bytes moves offset to 60, then to 100,
            // and returns.
            while (length > 0) {
                int n = in.read(buffer, offset, length);
                offset += n;
                length -= n;
            }
        }
    }

    /**
     * Carries out CONTROL messages: each string field is a command; "setopt NAME VALUE" sets an
     * option of this connection.
     */
    class ControlCb implements TipcProcessCb {
        public void process(TipcMsg msg, Object arg) {
            try {
                msg.setCurrent(0);
                // Walks all fields in order; one exception ends the walk with a warning, leaving
                // later commands undone.
                for (int i = msg.getNumFields(); i > 0; i--) {
                    String cmd = msg.nextStr();
                    StringTokenizer st = new StringTokenizer(cmd);
                    // "setopt ss.read_timeout 30" sets ss.read_timeout to "30"; nextToken("")
                    // takes the rest of the string, so values may contain spaces, and fewer than
                    // three tokens only warn.
                    if (st.countTokens() >= 3 && st.nextToken().equals("setopt"))
                        setOption(st.nextToken(), st.nextToken("").trim());
                    else
                        Tut.warning("unknown control command: " + cmd);
                }
            } catch (TipcException e) {
                Tut.warning(e.getMessage());
            }
        }
    }

    /**
     * Reports a GMD_FAILURE message: its fields are the failed sequence number and message.
     */
    static class GmdFailureCb implements TipcProcessCb {
        public void process(TipcMsg msg, Object arg) {
            try {
                msg.setCurrent(0);
                // Reads the fields in the order gmdCheck appended them.
                int seqNum = msg.nextInt4();
                TipcMsg failed = msg.nextMsg();
                Tut.warning("GMD delivery failed: " + failed.getType().getName() + " message "
                    + seqNum + " to " + failed.getDest());
            } catch (TipcException e) {
                Tut.warning(e.getMessage());
            }
        }
    }
}
