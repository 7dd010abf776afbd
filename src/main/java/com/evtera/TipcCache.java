/*
 * Talks to a cache service over a TipcSrv connection: it asks for stored messages by name, starts
 * and stops their delivery, and runs a GMD exchange whose acknowledgements are answered by an
 * inner read callback. Each outgoing message is created once in the constructor and reused, and
 * setNumFields(0) clears it before it is filled for a send. The smartcache.request_subject option
 * gives the destination of requests, smartcache.request_timeout bounds the wait for a response,
 * and smartcache.lb_mode picks the load-balancing mode. Acknowledgements are answered only between
 * GMDInit, which registers the callback, and GMDFinish, which removes it.
 */
package com.evtera;

public class TipcCache
{
    private final float version = 1.1f;
    private SmartCacheMsgTypes msgTypes;
    private TipcMsg requestMsg;
    private TipcMsg requestRpcMsg;
    private TipcMsg requestStartMsg;
    private TipcMsg requestStopMsg;
    private TipcMsg statusMsg;
    private TipcMsg gmdAckMsg;
    private TipcMsg gmdInitMsg;
    private TipcMsg gmdFinishMsg;
    private TipcMsg gmdFlushMsg;
    private TipcCb readCb;
    private TipcSrv srv;


    /**
     * Uses the connection from TipcSvc.getSrv and creates the request options, with defaults
     * "/smartcache" and "10.0", before the other defaults. Any TipcException, including one from
     * an option that already exists, is printed and skips the options not yet created.
     */
    public TipcCache()
    {
        readCb = null;
	msgTypes = new SmartCacheMsgTypes();
	requestMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_REQUEST);
	requestRpcMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_RESPONSE);
	requestStartMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_START);
	requestStopMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_STOP);
	statusMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_LV_REQUEST);
	gmdAckMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_GMD_ACK);
	gmdInitMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_GMD_START);
	gmdFinishMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_GMD_STOP);
	gmdFlushMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_GMD_FLUSH);
	srv = TipcSvc.getSrv();

	try
	{

	    Tut.createOption("smartcache.request_subject", "/smartcache");
	    Tut.createOption("smartcache.request_timeout", "10.0");
	    initDefaultOptions();
	}
	catch (TipcException ex)
	{
	    System.out.println("Exception encountered while initializing");
	    ex.printStackTrace();
	}
    }

    public TipcCache(TipcSrv creator, String subject, String timeout)
    {
        readCb = null;
        msgTypes = new SmartCacheMsgTypes();
        requestMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_REQUEST);
        requestRpcMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_RESPONSE);
        requestStartMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_START);
        requestStopMsg =
            TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_STOP);
        statusMsg = TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_LV_REQUEST);
        gmdAckMsg =
            TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_GMD_ACK);
        gmdInitMsg =
            TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_GMD_START);
        gmdFinishMsg =
            TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_GMD_STOP);
        gmdFlushMsg =
            TipcSvc.createMsg(SmartCacheMsgTypes.T_MT_CACHE_GMD_FLUSH);
        srv = TipcSvc.getSrv();

        try
        {
            // The given connection replaces the one from TipcSvc.getSrv, so options, sends and
            // callbacks all go through creator.
            srv = creator;
            try
            {
                // If the request subject option already exists, the exception also skips the
                // timeout option and the defaults; the setOption calls below still apply both
                // given values to creator.
                Tut.createOption("smartcache.request_subject", subject);
                Tut.createOption("smartcache.request_timeout", timeout);
                initDefaultOptions();
            }
            catch (TipcAlreadyExistsException alreadyExistsEx)
            {
                // an option is already there
            }
            srv.setOption("smartcache.request_subject", subject);
            srv.setOption("smartcache.request_timeout", timeout);
        }
        catch (TipcException ex)
        {
          System.out.println("Exception encountered while initializing");
          ex.printStackTrace();
        }
    }

    public void GMDFinish(String subject)
    {
          try
          {
              String src = this.srv.getOptionStr("ss.unique_subject");
              // Removing the acknowledgement callback first means no further acknowledgements are
              // answered once the finish is sent.
              if (readCb != null)
              {
                  srv.removeReadCb(readCb);
                  readCb = null;
              }
              gmdFinishMsg.setDest(subject);
              gmdFinishMsg.setNumFields(0);
              gmdFinishMsg.setCurrent(0);
              gmdFinishMsg.appendStr(src);
              srv.send(gmdFinishMsg);
          } catch (TipcException e)
          {
              System.out.println("exception caught in smartCache");
              e.printStackTrace();
          }
      }

    public void GMDFlush(String gmd, String subject, String domain)
      {
          try
          {
              // The flush goes to the domain, not the subject; it carries the subject and then
              // the gmd name, as its grammar says.
              gmdFlushMsg.setDest(domain);
              gmdFlushMsg.setNumFields(0);
              gmdFlushMsg.setCurrent(0);
              gmdFlushMsg.appendStr(subject);
              gmdFlushMsg.appendStr(gmd);
              srv.send(gmdFlushMsg);
          } catch (TipcException e)
         {
           System.out.println("exception caught in smartCache");
           e.printStackTrace();
        }
      }

    public void GMDInit(String subject)
    {
          try
          {
              String src = this.srv.getOptionStr("ss.unique_subject");
              gmdAckCb gmdack = new gmdAckCb();
              // Any callback from an earlier GMDInit is removed before the new one is added, so
              // repeated calls leave a single registered callback.
              if (readCb != null)
              {
                  srv.removeReadCb(readCb);
              }
              // The handle is kept in readCb so that GMDFinish or a later GMDInit can remove this
              // callback.
              readCb =
                  srv.addReadCb(gmdack, TipcMt.GMD_ACK,
                      src);
              gmdInitMsg.setDest(subject);
              gmdInitMsg.setNumFields(0);
              gmdInitMsg.setCurrent(0);
              gmdInitMsg.appendStr(src);
              srv.send(gmdInitMsg);
          } catch (TipcException e)
          {
                System.out.println("exception caught in smartCache");
                e.printStackTrace();
          }
    }

    /**
     * These static accessors let gmdAckCb reach the reused acknowledgement message and the
     * connection of the cache it belongs to.
     */
    static TipcMsg getAckMsg(TipcCache gmdManager)
    {

        return gmdManager.gmdAckMsg;

    }

    static TipcSrv getSrv(TipcCache gmdManager)
    {

        return gmdManager.srv;

    }

    private void initDefaultOptions()
        throws TipcException
    {
	Tut.createOption("smartcache.use_config_server","false");
	Tut.createOption("smartcache.lb_mode", "LB_ROUND_ROBIN");
	Tut.createOption("smartcache.mtd_file_name", "mtd.cm");
	Tut.createOption("smartcache.config_server_lcn", "tcp:_node:5201");
	Tut.createOption("smartcache.config_server_name", "/configserver");
    }

    /**
     * Maps the lb_mode option to a TipcDefs constant, ignoring case; an unknown value such as
     * "lb_random" and a failure to read the option both give LB_ROUND_ROBIN.
     */
    private int getLbModeCode()
    {
	try
	{
	    String lbMode = srv.getOptionStr("smartcache.lb_mode");
	    if (lbMode.equalsIgnoreCase("LB_ROUND_ROBIN"))
	    {
		return TipcDefs.LB_ROUND_ROBIN;
	    }
	    else
	    if (lbMode.equalsIgnoreCase("LB_WEIGHTED"))
	    {
		return TipcDefs.LB_WEIGHTED;
	    }
	    else
	    if (lbMode.equalsIgnoreCase("LB_SORTED"))
	    {
		return TipcDefs.LB_SORTED;
	    }
	    else
	    {
		return TipcDefs.LB_ROUND_ROBIN;
	    }
	    
	}
	catch (TipcException ex)
	{
	    return TipcDefs.LB_ROUND_ROBIN;
	}
    }


    public float getVersion()
    {
	return version;
    }


    public void requestMsgs(String msgName)
	throws TipcException
   {
	// When the caller gives no value, -1 is sent for startTime and -1.0 for timeout_sec.
	requestMsgs(msgName, -1, -1.0);
   }

    public void requestMsgs(String msgName, double timeout_sec)
	throws TipcException
    {
	requestMsgs(msgName, -1, timeout_sec);
    }

    public void requestMsgs(String msgName, int startTime)
	throws TipcException
    {
	requestMsgs(msgName, startTime, -1.0);
    }

    public void requestMsgs(String msgName, int startTime, double timeout_sec)
	throws TipcException
    {
	// Each field of the response holds a nested message, and each is handed to srv.process in
	// field order. A null response raises TipcException.
	TipcMsg statusRsp = requestMsgsRpc(msgName, startTime, timeout_sec);
	TipcMsg msg;
	if (statusRsp != null)
	{
	    int numMsgs = statusRsp.getNumFields();
	    for (int i = 0; i < numMsgs; i++)
	    {
		msg = statusRsp.nextMsg();
		srv.process(msg);
	    }
        }
	else
	{
	    throw new TipcException("Unable to contact SmartCache");
	}
    }

    public TipcMsg requestMsgsRpc(String msgName, int startTime, double timeout_sec)
   	throws TipcException
    {
	requestMsg.setNumFields(0);
	requestMsg.setDest(srv.getOptionStr("smartcache.request_subject"));
	requestMsg.setLbMode(getLbModeCode());
	// Fields are the message name, startTime and timeout_sec, in that order. timeout_sec only
	// travels in the request; the local wait below uses the smartcache.request_timeout option
	// instead.
	requestMsg.appendStr(msgName);
	requestMsg.appendInt4(startTime);
	requestMsg.appendReal8(timeout_sec);
	srv.send(requestMsg);
	// Flushing sends the request now, before this thread starts waiting for the response.
	srv.flush();
	TipcMt requestRpcMt = TipcSvc.lookupMt(SmartCacheMsgTypes.T_MT_CACHE_RESPONSE);
	// Waits for a message of the response type, bounded by the smartcache.request_timeout option,
	// and returns whatever searchType returns.
	return srv.searchType(srv.getOptionDouble("smartcache.request_timeout"), requestRpcMt);
    }


    public void requestStart(String msgName)
    {
	requestStart(msgName, -1, -1.0);
    }

    public void requestStart( String msgName, double offset_sec )
    {
	requestStart(msgName, -1, offset_sec);
    }

    public void requestStart( String msgName, int startTime )
    {
	requestStart(msgName, startTime, -1.0);
    }
    
    /**
     * Asks the cache to start sending the named messages, with startTime and offset_sec as the
     * next fields. Failures are printed rather than thrown, so callers cannot tell whether the
     * request was sent.
     */
    public void requestStart( String msgName, int startTime, double offset_sec )
    {
	try
	{
	    requestStartMsg.setNumFields(0);
	    requestStartMsg.setDest(srv.getOptionStr("smartcache.request_subject"));
	    requestStartMsg.appendStr(msgName);
	    requestStartMsg.appendInt4(startTime);
	    requestStartMsg.appendReal8(offset_sec);
	    srv.send(requestStartMsg);
	    srv.flush();
	}
	catch (TipcException ex)
	{
	    System.out.println("exception caught");
	    ex.printStackTrace();
	}
    }

    /**
     * Sends only the message name; like requestStart, it prints failures instead of throwing them.
     */
    public void requestStop(String msgName)
    {
	try
	{
	    requestStopMsg.setNumFields(0);
	    requestStopMsg.setDest(srv.getOptionStr("smartcache.request_subject"));
	    requestStopMsg.appendStr(msgName);
	    srv.send(requestStopMsg);
	    srv.flush();
	}
	catch (TipcException ex)
	{
	    System.out.println("exception caught");
	    ex.printStackTrace();
	}
    }

    public class gmdAckCb implements TipcReadCb {

        private final TipcCache owner;

        public gmdAckCb() {
            this.owner = TipcCache.this;
            
        }

        /**
         * Answers each acknowledgement by reading its destination and its first four-byte integer,
         * then sending gmdAckMsg to src with those two values. setCurrent(0) makes the read start
         * at the first field even if the message was read before.
         */
        public void read(TipcMsg ackMsg, Object src)
        {
            try
            {
                String gmdName = ackMsg.getDest();
                ackMsg.setCurrent(0);
                int seqNum = ackMsg.nextInt4();
                // src is the object the read callback receives and must be a String; otherwise the
                // cast throws ClassCastException, which the TipcException catch does not handle.
                getAckMsg( owner ).setDest( (String)src );
                getAckMsg( owner ).setNumFields(0);
		getAckMsg( owner ).setCurrent(0);
		getAckMsg( owner ).appendStr(gmdName);
		getAckMsg( owner ).appendInt4(seqNum);
		getSrv( owner ).send(getAckMsg( owner ));
            }
	catch (TipcException ex)
	{
	    System.out.println("exception caught in smartCache");
	    ex.printStackTrace();  
	}
        }


    }



}
