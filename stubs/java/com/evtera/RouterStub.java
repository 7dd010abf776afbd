package com.evtera;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for the message router, which cannot be had here. Built on the project's
 * own TipcConnServer and connections, so it speaks the project's packets, it does what
 * TipcSrvImpl asks of it: answers CONNECT_CALL with CONNECT_RESULT (4014 for a unique subject
 * already connected and, when started with a password file, 4010 for credentials that do not
 * match it), keeps each client's subscriptions (SUBJECT_SET_SUBSCRIBE), and delivers every other
 * message by its dest: to the client whose unique subject it is, else to each client with a
 * matching subscription, where load-balanced subscribers of a subject take turns. The sender
 * gets its own message only with local delivery. Messages are passed on unchanged, so a
 * receiver's GMD_ACK (routed by its dest like any message) matches the sender's spool. For a
 * guaranteed message the router notes who got it and which of them acknowledged it, answers
 * GMD_STATUS_CALL with GMD_STATUS_RESULT (int4 seq num, str_array acknowledged by, str_array
 * pending) and forgets it on GMD_DELETE. A client is forgotten on DISCONNECT or when its link
 * drops. KEEP_ALIVE_CALL is answered by the connection itself.
 *
 * java -cp target/classes com.evtera.RouterStub [port] [passwordfile]
 *
 * The port is that of option ss.server_names (tcp:_node:5101) unless given; the password file
 * holds one "user password" line per user.
 */
public class RouterStub extends Thread {
    private final TipcConnServer server;
    private final String name;
    /**
     * Password of each user, or null when any client may connect.
     */
    private final Hashtable passwords;
    private final Vector clients = new Vector();
    /**
     * The next turn (Integer) of each load-balanced subject.
     */
    private final Hashtable turns = new Hashtable();
    /**
     * The Delivery of each guaranteed message, by sender and seq num.
     */
    private final Hashtable deliveries = new Hashtable();

    public RouterStub(String lcn, String passwordFile) throws TipcException {
        passwords = passwordFile == null ? null : readPasswords(passwordFile);
        LinkFactory.AddressParts ap = LinkFactory.parseAddress(lcn);
        name = "/_" + ap.node + "_" + ap.service;
        server = TipcSvc.createConnServer(lcn);
        setDaemon(true);
    }

    public static void main(String[] args) throws TipcException {
        String lcn = args.length > 0 ? "tcp:_node:" + args[0] : Tut.getOptionStr("ss.server_names");
        RouterStub router = new RouterStub(lcn, args.length > 1 ? args[1] : null);
        Tut.out("router " + router.name + " listening on " + lcn);
        router.run();
    }

    /**
     * Accepts clients until close().
     */
    public void run() {
        try {
            for (;;)
                new Client((TipcConnClientImpl) server.accept()).start();
        } catch (TipcException e) {
        }
    }

    public void close() throws TipcException {
        server.destroy();
        Object[] l = clients.toArray();
        for (int i = 0; i < l.length; i++)
            ((Client) l[i]).conn.destroy();
    }

    private static Hashtable readPasswords(String file) throws TipcException {
        Hashtable h = new Hashtable();
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line);
                if (st.countTokens() >= 2)
                    h.put(st.nextToken(), st.nextToken());
            }
        } catch (IOException e) {
            throw new TipcIOException(e.getMessage());
        }
        return h;
    }

    /**
     * True when the BasicCredentials data (user, salt, MD5 of salt and password) matches the
     * user's password.
     */
    private boolean authentic(int api, byte[] data) throws TipcException {
        if (api != BasicCredentials.BASIC || data.length != 84)
            return false;
        int n = 0;
        while (n < 64 && data[n] != 0)
            n++;
        String password = (String) passwords.get(new String(data, 0, n));
        if (password == null)
            return false;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, 64, 4);
            md.update(password.getBytes());
            return MessageDigest.isEqual(md.digest(), Arrays.copyOfRange(data, 68, 84));
        } catch (NoSuchAlgorithmException e) {
            throw new TipcException(e.getMessage());
        }
    }

    /**
     * Handles one message of a client; false when the client is to be forgotten.
     */
    private synchronized boolean handle(Client from, TipcMsg msg) throws TipcException {
        int type = msg.getType() == null ? 0 : msg.getType().getNum();
        msg.setCurrent(0);
        if (from.unique == null)
            return type != TipcMt.CONNECT_CALL || connect(from, msg);
        switch (type) {
        case TipcMt.SUBJECT_SET_SUBSCRIBE:
            String subject = msg.nextStr();
            if (msg.nextBool())
                from.subjects.put(subject, Boolean.valueOf(msg.nextBool()));
            else
                from.subjects.remove(subject);
            return true;
        case TipcMt.DISCONNECT:
            return false;
        case TipcMt.GMD_STATUS_CALL:
            int seqNum = msg.nextInt4();
            Delivery d = (Delivery) deliveries.get(from.unique + " " + seqNum);
            TipcMsg result = TipcSvc.createMsg(TipcMt.GMD_STATUS_RESULT);
            result.setDest(from.unique);
            result.appendInt4(seqNum);
            result.appendStrArray(d == null ? new String[0] : (String[]) d.acked.toArray(new String[0]));
            result.appendStrArray(d == null ? new String[0] : (String[]) d.pending.toArray(new String[0]));
            from.conn.send(result);
            from.conn.flush();
            return true;
        case TipcMt.GMD_DELETE:
            deliveries.remove(from.unique + " " + msg.nextInt4());
            return true;
        case TipcMt.GMD_ACK:
            Delivery acked = (Delivery) deliveries.get(msg.getDest() + " " + msg.nextInt4());
            if (acked != null && acked.pending.remove(from.unique))
                acked.acked.addElement(from.unique);
            break;
        }
        route(from, msg);
        return true;
    }

    private boolean connect(Client from, TipcMsg call) throws TipcException {
        String unique = call.nextStr();
        int api = call.nextInt4();
        byte[] credentials = call.nextBinary();
        byte[] eyecatcher = call.nextBinary();
        int err = 0;
        if (passwords != null && !authentic(api, credentials))
            err = 4010;
        else if (owner(unique) != null)
            err = 4014;
        TipcMsg result = TipcSvc.createMsg(TipcMt.CONNECT_RESULT);
        result.setDest(unique);
        result.appendInt4(err);
        result.appendStr(name);
        from.conn.send(result);
        from.conn.flush();
        if (err != 0) {
            Tut.out("refused " + unique + ": " + TutError.toString(err));
            return false;
        }
        from.unique = unique;
        Tut.out("connected " + unique + (eyecatcher.length > 0 ? " (" + new String(eyecatcher) + ")" : ""));
        return true;
    }

    /**
     * Passes the message unchanged to every client it is for.
     */
    private void route(Client from, TipcMsg msg) throws TipcException {
        String dest = msg.getDest();
        if (dest == null)
            return;
        Vector to = new Vector();
        Hashtable lbGroups = new Hashtable();
        Client owner = owner(dest);
        // A client's unique subject reaches it alone.
        if (owner != null && (owner != from || msg.getLocalDelivery()))
            to.addElement(owner);
        for (int i = 0; owner == null && i < clients.size(); i++) {
            Client c = (Client) clients.elementAt(i);
            if (c.unique == null || (c == from && !msg.getLocalDelivery()))
                continue;
            boolean match = false;
            for (Enumeration e = c.subjects.keys(); e.hasMoreElements();) {
                String subject = (String) e.nextElement();
                if (!TipcSvc.matchSubjects(subject, dest))
                    continue;
                if (((Boolean) c.subjects.get(subject)).booleanValue()) {
                    Vector group = (Vector) lbGroups.get(subject);
                    if (group == null)
                        lbGroups.put(subject, group = new Vector());
                    group.addElement(c);
                } else {
                    match = true;
                }
            }
            if (match)
                to.addElement(c);
        }
        for (Enumeration e = lbGroups.keys(); e.hasMoreElements();) {
            String subject = (String) e.nextElement();
            Vector group = (Vector) lbGroups.get(subject);
            Integer turn = (Integer) turns.get(subject);
            int t = turn == null ? 0 : turn.intValue();
            turns.put(subject, Integer.valueOf(t + 1));
            Client c = (Client) group.elementAt(t % group.size());
            if (!to.contains(c))
                to.addElement(c);
        }
        if (msg.getDeliveryMode() != TipcDefs.DELIVERY_BEST_EFFORT) {
            Delivery d = new Delivery();
            for (int i = 0; i < to.size(); i++)
                d.pending.addElement(((Client) to.elementAt(i)).unique);
            deliveries.put(from.unique + " " + msg.getSeqNum(), d);
        }
        for (int i = 0; i < to.size(); i++) {
            try {
                ((Client) to.elementAt(i)).conn.forward(msg);
            } catch (TipcException e) {
                // its own thread finds the link down and forgets it
            }
        }
    }

    /**
     * The connected client of this unique subject, or null.
     */
    private Client owner(String unique) {
        for (int i = 0; i < clients.size(); i++) {
            Client c = (Client) clients.elementAt(i);
            if (unique.equalsIgnoreCase(c.unique))
                return c;
        }
        return null;
    }

    private synchronized void forget(Client c) {
        clients.removeElement(c);
        if (c.unique != null)
            Tut.out("disconnected " + c.unique);
        try {
            c.conn.destroy();
        } catch (TipcException e) {
        }
    }

    /**
     * The receivers of a guaranteed message, by unique subject.
     */
    static class Delivery {
        final Vector acked = new Vector();
        final Vector pending = new Vector();
    }

    /**
     * Reads one client's messages in its own thread.
     */
    class Client extends Thread {
        final TipcConnClientImpl conn;
        /**
         * Set once its CONNECT_CALL is accepted.
         */
        String unique;
        /**
         * Boolean.TRUE for each load-balanced subscription.
         */
        final Hashtable subjects = new Hashtable();

        Client(TipcConnClientImpl conn) {
            this.conn = conn;
            conn.dropDuplicates = false;
            setDaemon(true);
            synchronized (RouterStub.this) {
                clients.addElement(this);
            }
        }

        public void run() {
            try {
                while (handle(this, conn.next(TipcDefs.TIMEOUT_FOREVER)))
                    ;
            } catch (TipcException e) {
            }
            forget(this);
        }
    }
}
