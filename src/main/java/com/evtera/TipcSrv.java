package com.evtera;

/**
 * Instances of this interface implement connections with the server that
 * provides communication with a distributed set of applications.
 */
public interface TipcSrv extends TipcConnClient
{
  /**
   * The DISCONNECT_ constants and GMD_FAILURE, WARM and GMD_SUCCESS share the values 0, 1 and 2.
   * Values from the two sets therefore compare equal.
   */
  static final short DISCONNECT_GMD_FAILURE = 0;
  static final short DISCONNECT_WARM        = 1;
  static final short DISCONNECT_GMD_SUCCESS = 2;

  static final short GMD_FAILURE = 0;
  static final short WARM        = 1;
  static final short GMD_SUCCESS = 2;

  /** Constants returned by {@link #getConnStatusEx getConnStatusEx()} */
  static final int  CONN_NONE   = 0;
  static final int  CONN_WARM   = 1;
  static final int  CONN_FULL   = 2;


  /** The type of log specified when using logAddMt, logRemoveMt */
  public static final int LOG_DATA     = 0;
  public static final int LOG_STATUS   = 1;
  public static final int LOG_INTERNAL = 2;

  /** Subscription types.
   * @see com.evtera.TipcSrv#setSubjectSubscribeEx setSubjectSubscribeEx
   */
  public static final int SUBEX_TYPE_NONE  = 0;
  public static final int SUBEX_TYPE_CACHE = 1;

  /** Bit values for the <i>flags</i> argument of setSubjectSubscribeEx.
   * @see com.evtera.TipcSrv#setSubjectSubscribeEx setSubjectSubscribeEx
   */
  public static final int SUBEX_CACHE_FLAG_INITIAL_LOAD = 1;
  public static final int SUBEX_CACHE_FLAG_LATEST_MSG   = 2; 


  /**
   * Add a create callback.
   */
  public TipcCb addCreateCb(TipcCreateCb tcb, Object arg);

  /**
   * Add a create callback with a type mask.
   */
  public TipcCb addCreateCb(TipcCreateCb createCb, short typeMask, Object arg);

  /**
   * Add a destroy callback.
   */
  public TipcCb addDestroyCb(TipcDestroyCb tcb, Object arg);

  /**
   * Add a destroy callback with a type mask.
   */
  public TipcCb addDestroyCb(TipcDestroyCb destroyCb, short typeMask, Object arg);

  /**
   * Add a process callback for a message type and subject.
   */
  public TipcCb addProcessCb(TipcProcessCb tcb, TipcMt mt, String subject, Object arg);

  /**
   * Add a process callback for a subject.
   */
  public TipcCb addProcessCb(TipcProcessCb tcb, String subject, Object arg);

  /**
   * Add a process callback for a message type and subject.
   */
  public TipcCb addProcessCb (TipcProcessCb processCb, TipcMt type, String subject, short classId, Object arg);

  /**
   * Add a process callback for a subject.
   */
  public TipcCb addProcessCb (TipcProcessCb processCb, String subject, short classId, Object arg);

  public boolean check(int ticket, double timeout) throws TipcException;

  /**
   * Establish a connection to the server.
   */
  public boolean create() throws TipcException;

  /**
   * Establish a connection to the server.
   */
  public boolean create(int requestKey) throws TipcException;


  /**
   * Establish a connection to the server.
   */
  public boolean create(int requestKey, byte[] eyecatcher) throws TipcException;

  /**
   * Destroy the connection.
   */
  public void destroy(int kind) throws TipcException;

  /**
   * Flush pending outgoing messages.
   */
  public void flush() throws TipcException;

  /**
   * Indicate whether the service is currently connected to the server.
   */
  public boolean getConnStatus();

  /**
   * Return the connection status as one of the CONN_ constants.
   */
  public int getConnStatusEx();

  /**
   * Return the default error callback.
   *
   * @see com.evtera.TipcSrv#addCreateCb addCreateCb
   * @see com.evtera.TipcSrv#addDestroyCb addDestroyCb
   * @see com.evtera.TipcSrv#addProcessCb addProcessCb
   * @see com.evtera.TipcCb
   */
  public TipcCb getDefaultErrorCb();

  /**
   * Return the server name.
   */
  public String getServerName();

  /**
   * Return the server lcn.
   */
  public String getServerLCN();


  /**
   * Return the load balancing status of the given subject.
   */
  public boolean getSubjectLb(String subject) throws TipcException;

  /**
   * Return the subscription status of the given subject.
   */
  public boolean getSubjectSubscribe(String subject);

  /**
   * Return the subjects to which the service is subscribed.
   */
  public String[] getSubscribedList();

  /** 
   * Return your unique subject.
   */
  public String getUniqueSubject();

  public void gmdMsgServerDelete(TipcMsg msg) throws TipcException;

  public void gmdMsgStatus(TipcMsg msg) throws TipcException;

  public boolean isRunning() throws TipcException;

  /**
   * Add a message type to a log.
   */
  public void logAddMt(int mask, int msgType) throws TipcException;

  /**
   * Add a message type to a log.
   */
  public void logAddMt(int mask, TipcMt msgType) throws TipcException;

  /**
   * Remove a message type from a log.
   */
  public void logRemoveMt(int mask, int msgType) throws TipcException;

  /**
   * Remove a message type from a log.
   */
  public void logRemoveMt(int mask, TipcMt msgType) throws TipcException;

  /**
   * Look up a create callback.
   */
  TipcCb lookupCreateCb(TipcCreateCb tcb, Object arg) throws TipcException;

  /**
   * Look up a destroy callback.
   */
  TipcCb lookupDestroyCb(TipcDestroyCb tcb, Object arg) throws TipcException;

  /**
   * Look up a process callback.
   */
  TipcCb lookupProcessCb(TipcProcessCb tcb, TipcMt mt, String subject,
          Object arg) throws TipcException;

  /**
   * Look up a process callback.
   */
  TipcCb lookupProcessCb(TipcProcessCb tcb, String subject, Object arg)
          throws TipcException;

  /**
   * Read a message from the server.
   */
  public TipcMsg next(double timeout) throws TipcException;

  /**
   * Remove a create callback.
   */
  public void removeCreateCb(TipcCb cb) throws TipcException;

  /**
   * Remove a destroy callback.
   */
  public void removeDestroyCb(TipcCb cb) throws TipcException;

  /**
   * Asynchronous send
   */
  public void send(TipcMsg m) throws TipcException;

  /**
   * RPC / Synchronous send
   */
  public TipcMsg sendRpc(TipcMsg m, double timeout) throws TipcException;

  /**
   * Manage subscriptions for one subject or wildcard subject.
   */
  public void setSubjectSubscribe(String subject, boolean subscribe) throws TipcException;

  /**
   * subscribeType takes a SUBEX_TYPE_ value and flags takes SUBEX_CACHE_FLAG_ bits.
   */
  public void setSubjectSubscribeEx(String subject, boolean subscribe,
          int subscribeType, int flags, Object arg) throws TipcException;

  /**
   * Manage subscriptions with load balancing.
   */
  public void setSubjectSubscribeLb(String subject, boolean subscribe, boolean lb)
          throws TipcException;

  /**
   * Set the user name and password.
   */
  public void setUsernamePassword(String username, String password)
          throws TipcException;
}
