package com.evtera.examples;

import com.evtera.TipcException;
import com.evtera.TipcMsg;
import com.evtera.TipcMt;
import com.evtera.TipcProcessCb;
import com.evtera.TipcSrv;
import com.evtera.TipcSvc;
import com.evtera.Tut;

/**
 * Connects to the router (option ss.server_names), subscribes to a subject, publishes two
 * messages to it and prints what it receives.
 *
 * java -cp target/classes com.evtera.examples.Publish [subject]
 */
public class Publish {
    public static void main(String[] args) throws TipcException {
        String subject = args.length > 0 ? args[0] : "/example";
        TipcSrv srv = TipcSvc.createSrv();
        srv.create();
        Tut.out("connected to " + srv.getServerName() + " as " + srv.getUniqueSubject());

        srv.addProcessCb(new TipcProcessCb() {
            public void process(TipcMsg msg, Object arg) {
                try {
                    msg.setCurrent(0);
                    Tut.out("received on " + msg.getDest() + ": " + msg.nextStr());
                } catch (TipcException e) {
                    Tut.warning(e.getMessage());
                }
            }
        }, subject, null);
        srv.setSubjectSubscribe(subject, true);

        for (int i = 1; i <= 2; i++) {
            TipcMsg msg = TipcSvc.createMsg(TipcMt.INFO);
            msg.setDest(subject);
            // The publisher is the subscriber here, so it asks for its own messages.
            msg.setLocalDelivery(true);
            msg.appendStr("message " + i);
            srv.send(msg);
        }
        srv.flush();

        for (int i = 0; i < 2; i++) {
            TipcMsg msg = srv.next(10.0);
            if (msg == null)
                break;
            srv.process(msg);
        }
        srv.destroy();
    }
}
