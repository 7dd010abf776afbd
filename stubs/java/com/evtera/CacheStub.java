package com.evtera;

import java.util.Vector;

/**
 * Stand-in for the message cache, which cannot be had here. A client of the router
 * (stand-in) on the project's own TipcSrv, it subscribes to the subjects it caches (wildcards
 * allowed) and to the request subject (option smartcache.request_subject, /smartcache unless
 * set), keeps the last KEPT messages of each subject and answers TipcCache with the types of
 * SmartCacheMsgTypes (package-private, hence this package):
 * cache_request (str subject, int4 num msgs, real8 delta time) with a cache_response sent to the
 * request's sender, one msg field per kept message whose subject matches, oldest first: only
 * those kept within the last delta time seconds when it is >= 0, the last num msgs of them when
 * it is > 0; between cache_start (str subject, ...) and cache_stop (str subject) of a sender,
 * each new message of a matching subject is sent to it in a cache_response of one msg field.
 *
 * java -cp target/classes com.evtera.CacheStub [-options file] subject...
 *
 * It connects to the router at option ss.server_names; the options file (name=value lines) may
 * set that and smartcache.request_subject.
 */
public class CacheStub extends Thread {
    /**
     * How many messages are kept of each subject.
     */
    static final int KEPT = 100;

    private final TipcSrv srv;
    /**
     * The Kept messages, oldest first.
     */
    private final Vector kept = new Vector();
    /**
     * {sender, subject} of each cache_start not stopped yet.
     */
    private final Vector started = new Vector();

    /**
     * Subscribes the connected srv to the subjects and the request subject; run() then answers.
     */
    public CacheStub(TipcSrv srv, String[] subjects) throws TipcException {
        this.srv = srv;
        new SmartCacheMsgTypes();
        String requestSubject = "/smartcache";
        try {
            requestSubject = srv.getOptionStr("smartcache.request_subject");
        } catch (TipcNotFoundException e) {
        }
        TipcProcessCb keepCb = new TipcProcessCb() {
            public void process(TipcMsg msg, Object arg) {
                try {
                    keep(msg);
                } catch (TipcException e) {
                    Tut.warning("cache: " + e.getMessage());
                }
            }
        };
        TipcProcessCb requestCb = new TipcProcessCb() {
            public void process(TipcMsg msg, Object arg) {
                try {
                    request(msg);
                } catch (TipcException e) {
                    Tut.warning("cache: " + e.getMessage());
                }
            }
        };
        for (int i = 0; i < subjects.length; i++) {
            srv.setSubjectSubscribe(subjects[i], true);
            srv.addProcessCb(keepCb, subjects[i], null);
        }
        srv.setSubjectSubscribe(requestSubject, true);
        srv.addProcessCb(requestCb, requestSubject, null);
        setDaemon(true);
    }

    public static void main(String[] args) throws TipcException {
        TipcSrv srv = TipcSvc.createSrv();
        int first = 0;
        if (args.length > 1 && args[0].equals("-options")) {
            srv.loadOptionsFile(args[1]);
            first = 2;
        }
        String[] subjects = new String[args.length - first];
        System.arraycopy(args, first, subjects, 0, subjects.length);
        srv.create();
        CacheStub cache = new CacheStub(srv, subjects);
        Tut.out("cache " + srv.getUniqueSubject() + " connected to " + srv.getServerLCN());
        cache.run();
    }

    /**
     * Processes messages until close().
     */
    public void run() {
        try {
            for (;;)
                srv.mainLoop(TipcDefs.TIMEOUT_FOREVER);
        } catch (TipcException e) {
        }
    }

    public void close() throws TipcException {
        srv.destroy();
    }

    private void keep(TipcMsg msg) throws TipcException {
        // A message matching two of the cached subjects runs this once for each.
        if (!kept.isEmpty() && ((Kept) kept.lastElement()).msg == msg)
            return;
        String dest = msg.getDest();
        int n = 0;
        int oldest = -1;
        for (int i = 0; i < kept.size(); i++) {
            if (dest.equals(((Kept) kept.elementAt(i)).msg.getDest()) && n++ == 0)
                oldest = i;
        }
        if (n == KEPT)
            kept.removeElementAt(oldest);
        kept.addElement(new Kept(msg, Tut.getWallTime()));
        for (int i = 0; i < started.size(); i++) {
            String[] s = (String[]) started.elementAt(i);
            if (TipcSvc.matchSubjects(s[1], dest))
                respond(s[0], new TipcMsg[] {msg});
        }
    }

    private void request(TipcMsg msg) throws TipcException {
        int type = msg.getType() == null ? 0 : msg.getType().getNum();
        msg.setCurrent(0);
        String subject = msg.nextStr();
        String sender = msg.getSender();
        switch (type) {
        case SmartCacheMsgTypes.T_MT_CACHE_REQUEST:
            int num = msg.nextInt4();
            double delta = msg.nextReal8();
            double since = Tut.getWallTime() - delta;
            Vector found = new Vector();
            for (int i = 0; i < kept.size(); i++) {
                Kept k = (Kept) kept.elementAt(i);
                if (TipcSvc.matchSubjects(subject, k.msg.getDest()) && (delta < 0 || k.time >= since))
                    found.addElement(k.msg);
            }
            if (num > 0 && found.size() > num)
                found.subList(0, found.size() - num).clear();
            respond(sender, (TipcMsg[]) found.toArray(new TipcMsg[0]));
            break;
        case SmartCacheMsgTypes.T_MT_CACHE_START:
            started.addElement(new String[] {sender, subject});
            break;
        case SmartCacheMsgTypes.T_MT_CACHE_STOP:
            for (int i = started.size() - 1; i >= 0; i--) {
                String[] s = (String[]) started.elementAt(i);
                if (s[0].equals(sender) && s[1].equals(subject))
                    started.removeElementAt(i);
            }
            break;
        }
    }

    private void respond(String to, TipcMsg[] msgs) throws TipcException {
        TipcMsg response = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_RESPONSE);
        response.setDest(to);
        for (int i = 0; i < msgs.length; i++)
            response.appendMsg(msgs[i]);
        srv.send(response);
        srv.flush();
    }

    /**
     * A kept message and when it came.
     */
    static class Kept {
        final TipcMsg msg;
        final double time;

        Kept(TipcMsg msg, double time) {
            this.msg = msg;
            this.time = time;
        }
    }
}
