package com.evtera;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The connection to the message router (the server at option ss.server_names). Messages
 * exchanged with it:
 * CONNECT_CALL (str unique subject, int4 credentials api or 0, binary credentials, binary
 * eyecatcher) answered by CONNECT_RESULT (int4 TutError number or 0, str router name);
 * SUBJECT_SET_SUBSCRIBE (str subject, bool subscribe, bool load balanced); DISCONNECT;
 * GMD_STATUS_CALL and GMD_DELETE (int4 seq num). Every other message is routed by its dest.
 * The subscriptions are kept here too, so a warm connection (CONN_WARM) sends them again on
 * the next create.
 */
class TipcSrvImpl extends TipcConnClientImpl implements TipcSrv {
    private static final String SUBJECT_CB = "subject";
    private static final short ALL_TYPES = (short) -1;
    private static final String[] LOG_NAMES = {"data", "status", "internal"};

    /**
     * The values TipcMonExt sets; they answer MON_CLIENT_EXT_POLL_CALL.
     */
    TipcMonExtValues monExt = new TipcMonExtValues();

    private int localPid = Tut.getPid();
    private int status = CONN_NONE;
    private String serverName;
    private String serverLcn;
    private Credentials credentials;
    /**
     * Subscribed subjects, each with Boolean.TRUE when load balanced.
     */
    private final SubjectTable subscriptions = TipcSvc.createSubjectTable();
    /**
     * A Queue of process callbacks (TipcCb) for each callback subject.
     */
    private final SubjectTable subjectCbs = TipcSvc.createSubjectTable();
    private final Queue createCbs = new Queue();
    private final Queue destroyCbs = new Queue();
    private final TipcCb defaultErrorCb;
    /**
     * The type numbers (Integer) of the data, status and internal logs.
     */
    private final Set[] logs = {new HashSet(), new HashSet(), new HashSet()};
    private TipcCache cache;

    TipcSrvImpl(TipcProperties props) {
        super(props);
        defaultErrorCb = addErrorCb(new DefaultErrorCb(), null);
    }

    void setLocalPid(int pid) {
        localPid = pid;
    }

    int getLocalPid() {
        return localPid;
    }

    // ---- connecting

    public boolean create() throws TipcException {
        return create(CONN_FULL);
    }

    public boolean create(int requestKey) throws TipcException {
        return create(requestKey, null);
    }

    /**
     * CONN_WARM only makes the connection warm: subscriptions are kept until the next create
     * connects. Any other key connects.
     */
    public boolean create(int requestKey, byte[] eyecatcher) throws TipcException {
        if (getConnStatus())
            throw new TipcSrvAlreadyConnectedException("already connected to " + serverLcn);
        if (requestKey == CONN_WARM)
            status = CONN_WARM;
        else
            connect(eyecatcher);
        runCbs(createCbs, status);
        return true;
    }

    private void connect(byte[] eyecatcher) throws TipcException {
        String lcn = properties.getOptionStr("ss.server_names");
        detachLink();
        attachLink(LinkFactory.openLink(lcn, properties));
        TipcMsg call = TipcSvc.createMsg(TipcMt.CONNECT_CALL);
        call.appendStr(getUniqueSubject());
        call.appendInt4(credentials == null ? 0 : credentials.getApi());
        call.appendBinary(credentials == null ? new byte[0] : credentials.getData());
        call.appendBinary(eyecatcher == null ? new byte[0] : eyecatcher);
        super.send(call);
        super.flush();
        // A read timeout of 0 (no keep alive) waits for the answer without limit.
        double timeout = getTimeout(TIMEOUT_READ);
        TipcMsg result = searchType(timeout > 0 ? timeout : TipcDefs.TIMEOUT_FOREVER, TipcMt.CONNECT_RESULT);
        if (result == null) {
            detachLink();
            throw new TipcTimeoutException("no answer from server " + lcn);
        }
        result.setCurrent(0);
        int err = result.nextInt4();
        if (err != 0) {
            detachLink();
            throw new TipcException(err, TutError.toString(err));
        }
        serverName = result.nextStr();
        serverLcn = lcn;
        status = CONN_FULL;
        String[] subjects = getSubscribedList();
        for (int i = 0; i < subjects.length; i++)
            sendSubscribe(subjects[i], true, getSubjectLb(subjects[i]));
        // The guaranteed messages still pending from before go again.
        gmdStart();
        flush();
    }

    public void destroy() throws TipcException {
        destroy(DISCONNECT_GMD_SUCCESS);
    }

    /**
     * DISCONNECT_WARM keeps the subscriptions for the next create (CONN_WARM); the other kinds
     * drop them (CONN_NONE).
     */
    public void destroy(int kind) throws TipcException {
        if (getConnStatus()) {
            super.send(TipcSvc.createMsg(TipcMt.DISCONNECT));
            super.flush();
            // The router closes the link once it has forgotten this client, which frees the
            // unique subject for the next create.
            awaitClose(getTimeout(TIMEOUT_KEEP_ALIVE));
        }
        detachLink();
        if (kind == DISCONNECT_WARM) {
            status = CONN_WARM;
        } else {
            super.destroy();
            status = CONN_NONE;
            String[] subjects = getSubscribedList();
            for (int i = 0; i < subjects.length; i++)
                subscriptions.remove(subjects[i]);
        }
        runCbs(destroyCbs, kind);
    }

    public boolean getConnStatus() {
        return status == CONN_FULL && isLinkUp();
    }

    /**
     * A connection whose link failed is warm: the next create restores its subscriptions.
     */
    public int getConnStatusEx() {
        return status == CONN_FULL && !isLinkUp() ? CONN_WARM : status;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerLCN() {
        return serverLcn;
    }

    /**
     * True when connected, or when a link to the server can be opened (it is closed again).
     */
    public boolean isRunning() throws TipcException {
        if (getConnStatus())
            return true;
        try {
            LinkFactory.openLink(properties.getOptionStr("ss.server_names"), properties).destroy();
            return true;
        } catch (TipcIOException e) {
            return false;
        }
    }

    /**
     * Sent with CONNECT_CALL by the next create.
     */
    public void setUsernamePassword(String username, String password) throws TipcException {
        credentials = new BasicCredentials(username, password);
    }

    // ---- subscriptions

    public void setSubjectSubscribe(String subject, boolean subscribe) throws TipcException {
        setSubjectSubscribeLb(subject, subscribe, false);
    }

    public void setSubjectSubscribeLb(String subject, boolean subscribe, boolean lb)
            throws TipcException {
        if (!TipcSvc.validSubject(subject))
            throw error(new TipcBadArgumentException(TutError.toString(4017) + " <" + subject + ">"), 4017);
        subject = makeSubjectAbsolute(subject);
        boolean subscribed = subscriptions.containsKey(subject);
        if (subscribe && subscribed)
            throw error(new TipcAlreadySubscribedException(TutError.toString(4018) + " <" + subject + ">"), 4018);
        if (!subscribe && !subscribed)
            throw error(new TipcNotFoundException(TutError.toString(4019) + " <" + subject + ">"), 4019);
        if (subscribe)
            subscriptions.put(subject, Boolean.valueOf(lb));
        else
            subscriptions.remove(subject);
        if (getConnStatus()) {
            sendSubscribe(subject, subscribe, lb);
            flush();
        }
    }

    /**
     * With SUBEX_TYPE_CACHE a subscription then asks the cache (TipcCache) for the subject's
     * messages, which are processed here: all of them with SUBEX_CACHE_FLAG_INITIAL_LOAD, the
     * latest with SUBEX_CACHE_FLAG_LATEST_MSG. arg is not used.
     */
    public void setSubjectSubscribeEx(String subject, boolean subscribe, int subscribeType,
            int flags, Object arg) throws TipcException {
        setSubjectSubscribe(subject, subscribe);
        if (!subscribe || subscribeType != SUBEX_TYPE_CACHE)
            return;
        if (cache == null) {
            // TipcCache creates these options with the same defaults when they are missing.
            String requestSubject = "/smartcache";
            String timeout = "10.0";
            try {
                requestSubject = getOptionStr("smartcache.request_subject");
                timeout = getOptionStr("smartcache.request_timeout");
            } catch (TipcNotFoundException e) {
            }
            cache = new TipcCache(this, requestSubject, timeout);
        }
        if ((flags & SUBEX_CACHE_FLAG_INITIAL_LOAD) != 0)
            cache.requestMsgs(makeSubjectAbsolute(subject));
        else if ((flags & SUBEX_CACHE_FLAG_LATEST_MSG) != 0)
            cache.requestMsgs(makeSubjectAbsolute(subject), 1);
    }

    public boolean getSubjectSubscribe(String subject) {
        return subscriptions.containsKey(makeSubjectAbsolute(subject));
    }

    public boolean getSubjectLb(String subject) throws TipcException {
        Boolean lb = (Boolean) subscriptions.get(makeSubjectAbsolute(subject));
        if (lb == null)
            throw error(new TipcNotFoundException(TutError.toString(4019) + " <" + subject + ">"), 4019);
        return lb.booleanValue();
    }

    public String[] getSubscribedList() {
        return (String[]) subscriptions.keySet().toArray(new String[0]);
    }

    private void sendSubscribe(String subject, boolean subscribe, boolean lb) throws TipcException {
        TipcMsg m = TipcSvc.createMsg(TipcMt.SUBJECT_SET_SUBSCRIBE);
        m.appendStr(subject);
        m.appendBool(subscribe);
        m.appendBool(lb);
        send(m);
    }

    private static TipcException error(TipcException e, int errNum) {
        e.setErrNum(errNum);
        return e;
    }

    // ---- messages

    /**
     * Sets the sender to the unique subject and makes the dest absolute.
     */
    public void send(TipcMsg msg) throws TipcException {
        if (!getConnStatus())
            throw new TipcSrvNotConnectedException("not connected to a server");
        msg.setSender(getUniqueSubject());
        msg.setDest(makeSubjectAbsolute(msg.getDest()));
        log(msg, "sent");
        super.send(msg);
    }

    /**
     * Answers MON_CLIENT_EXT_POLL_CALL with the monitoring values.
     */
    protected boolean handleInternal(TipcMsg msg) throws TipcException {
        log(msg, "received");
        if (msg.getType() != null && msg.getType().getNum() == TipcMt.MON_CLIENT_EXT_POLL_CALL) {
            TipcMsg result = TipcSvc.createMsg(TipcMt.MON_CLIENT_EXT_POLL_RESULT);
            result.setDest(msg.getSender());
            monExt.addTo(result);
            send(result);
            flush();
            return true;
        }
        return super.handleInternal(msg);
    }

    /**
     * Runs the connection's callbacks of the message's type, then the subject callbacks whose
     * subject matches the dest and whose type, when given, is the message's.
     */
    protected int processMatching(TipcMsg msg) throws TipcException {
        int n = super.processMatching(msg);
        if (msg.getDest() == null)
            return n;
        Object[] subjects = subjectCbs.keySet().toArray();
        for (int i = 0; i < subjects.length; i++) {
            if (!TipcSvc.matchSubjects((String) subjects[i], msg.getDest()))
                continue;
            TipcCb[] l = cbs((Queue) subjectCbs.get((String) subjects[i]));
            for (int j = 0; j < l.length; j++) {
                TipcMt mt = (TipcMt) l[j].target;
                if (l[j].disabled || (mt != null && (msg.getType() == null || mt.getNum() != msg.getType().getNum())))
                    continue;
                ((TipcProcessCb) l[j].getCb()).process(msg, l[j].getArgument());
                n++;
            }
        }
        return n;
    }

    // ---- guaranteed delivery and logs

    /**
     * Asks the router to forget the message: its GMD_STATUS_RESULT then lists no receivers.
     */
    public void gmdMsgServerDelete(TipcMsg msg) throws TipcException {
        sendSeqNum(TipcMt.GMD_DELETE, msg);
    }

    /**
     * Asks the router which receivers acknowledged the message. The answer comes back as a
     * GMD_STATUS_RESULT message (int4 seq num, str_array acknowledged by, str_array pending).
     */
    public void gmdMsgStatus(TipcMsg msg) throws TipcException {
        sendSeqNum(TipcMt.GMD_STATUS_CALL, msg);
    }

    private void sendSeqNum(int type, TipcMsg msg) throws TipcException {
        TipcMsg m = TipcSvc.createMsg(type);
        m.appendInt4(msg.getSeqNum());
        send(m);
        flush();
    }

    /**
     * Messages of the types in a log (LOG_DATA, LOG_STATUS or LOG_INTERNAL) are printed to
     * Tut.getOut() when sent or read.
     */
    public void logAddMt(int mask, int msgType) throws TipcException {
        logs[logIndex(mask)].add(Integer.valueOf(logType(msgType)));
    }

    public void logAddMt(int mask, TipcMt msgType) throws TipcException {
        logAddMt(mask, msgType.getNum());
    }

    public void logRemoveMt(int mask, int msgType) throws TipcException {
        logs[logIndex(mask)].remove(Integer.valueOf(logType(msgType)));
    }

    public void logRemoveMt(int mask, TipcMt msgType) throws TipcException {
        logRemoveMt(mask, msgType.getNum());
    }

    private static int logIndex(int mask) throws TipcException {
        if (mask < LOG_DATA || mask > LOG_INTERNAL)
            throw new TipcBadArgumentException("unknown log " + mask);
        return mask;
    }

    private static int logType(int msgType) throws TipcException {
        if (TipcSvc.lookupMt(msgType) == null)
            throw new TipcBadArgumentException("unknown message type " + msgType);
        return msgType;
    }

    private void log(TipcMsg msg, String what) {
        if (msg.getType() == null)
            return;
        Integer num = Integer.valueOf(msg.getType().getNum());
        for (int i = 0; i < logs.length; i++) {
            if (logs[i].contains(num)) {
                Tut.out(LOG_NAMES[i] + " log: " + what + " " + msg.getType().getName());
                msg.print(Tut.getOut());
            }
        }
    }

    // ---- callbacks

    public TipcCb addCreateCb(TipcCreateCb tcb, Object arg) {
        return addCreateCb(tcb, ALL_TYPES, arg);
    }

    /**
     * The callback runs for the kinds of create (CONN_WARM, CONN_FULL) whose bit
     * (1 << kind) is set in typeMask.
     */
    public TipcCb addCreateCb(TipcCreateCb createCb, short typeMask, Object arg) {
        return addMasked(createCbs, createCb, typeMask, arg);
    }

    public TipcCb addDestroyCb(TipcDestroyCb tcb, Object arg) {
        return addDestroyCb(tcb, ALL_TYPES, arg);
    }

    /**
     * The callback runs for the kinds of destroy (DISCONNECT_GMD_FAILURE, DISCONNECT_WARM,
     * DISCONNECT_GMD_SUCCESS) whose bit (1 << kind) is set in typeMask.
     */
    public TipcCb addDestroyCb(TipcDestroyCb destroyCb, short typeMask, Object arg) {
        return addMasked(destroyCbs, destroyCb, typeMask, arg);
    }

    private static TipcCb addMasked(Queue q, Object callback, short typeMask, Object arg) {
        return addCb(q, null, Short.valueOf(typeMask), callback, 0, arg);
    }

    private void runCbs(Queue q, int kind) {
        TipcCb[] l = cbs(q);
        for (int i = 0; i < l.length; i++) {
            if (l[i].disabled || (((Short) l[i].target).shortValue() & (1 << kind)) == 0)
                continue;
            if (q == createCbs)
                ((TipcCreateCb) l[i].getCb()).create(l[i].getArgument());
            else
                ((TipcDestroyCb) l[i].getCb()).destroy(l[i].getArgument());
        }
    }

    public TipcCb lookupCreateCb(TipcCreateCb tcb, Object arg) throws TipcException {
        return lookupCb(createCbs, tcb, null, arg);
    }

    public TipcCb lookupDestroyCb(TipcDestroyCb tcb, Object arg) throws TipcException {
        return lookupCb(destroyCbs, tcb, null, arg);
    }

    public void removeCreateCb(TipcCb cb) throws TipcException {
        removeCb(createCbs, cb, "create");
    }

    public void removeDestroyCb(TipcCb cb) throws TipcException {
        removeCb(destroyCbs, cb, "destroy");
    }

    public TipcCb addProcessCb(TipcProcessCb tcb, TipcMt mt, String subject, Object arg) {
        return addProcessCb(tcb, mt, subject, (short) 0, arg);
    }

    public TipcCb addProcessCb(TipcProcessCb tcb, String subject, Object arg) {
        return addProcessCb(tcb, null, subject, (short) 0, arg);
    }

    /**
     * classId places the callback among those of its subject as a position does among the
     * connection's callbacks: higher runs first.
     */
    public TipcCb addProcessCb(TipcProcessCb processCb, TipcMt type, String subject,
            short classId, Object arg) {
        subject = makeSubjectAbsolute(subject);
        Queue q = (Queue) subjectCbs.get(subject);
        if (q == null) {
            q = new Queue();
            subjectCbs.put(subject, q);
        }
        return addCb(q, SUBJECT_CB, type, processCb, classId, arg);
    }

    public TipcCb addProcessCb(TipcProcessCb processCb, String subject, short classId, Object arg) {
        return addProcessCb(processCb, null, subject, classId, arg);
    }

    public TipcCb lookupProcessCb(TipcProcessCb tcb, TipcMt mt, String subject, Object arg)
            throws TipcException {
        Queue q = (Queue) subjectCbs.get(makeSubjectAbsolute(subject));
        return lookupCb(q, tcb, mt, arg);
    }

    public TipcCb lookupProcessCb(TipcProcessCb tcb, String subject, Object arg)
            throws TipcException {
        return lookupProcessCb(tcb, null, subject, arg);
    }

    /**
     * Removes a subject callback or one of the connection's process callbacks.
     */
    public void removeProcessCb(TipcCb cb) throws TipcException {
        if (cb != null && SUBJECT_CB.equals(cb.name) && cb.list != null)
            removeCb((Queue) cb.list, cb, "process");
        else
            super.removeProcessCb(cb);
    }

    public TipcCb getDefaultErrorCb() {
        return defaultErrorCb;
    }

    /**
     * Prints the error as a warning.
     */
    static class DefaultErrorCb implements TipcErrorCb {
        public void error(int errNum, String errString, Object arg) {
            Tut.warning("server connection error " + errNum + ": " + errString);
        }
    }
}
