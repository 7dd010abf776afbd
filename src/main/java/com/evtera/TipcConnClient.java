package com.evtera;

import java.io.InputStream;

/**************************************************************************
 * Presents a view of a client over a connection corresponding to a
 * TipcConnClient object.  Objects of this type are obtained from
 * the TipcConnServer.accept() method.
 *********************************************************************** 
 */
public interface TipcConnClient {
    /**
     * These byte codes name the timeout kinds 0 through 3 and widen without a cast to the int
     * timeoutType of getTimeout and setTimeout. Interface constants are inlined into callers, so
     * changing a value means recompiling every user.
     */
    byte TIMEOUT_READ = 0;
    byte TIMEOUT_WRITE = 1;
    byte TIMEOUT_KEEP_ALIVE = 2;
    byte TIMEOUT_DELIVERY = 3;
    /**
     * These are plain int error numbers to compare with TipcException.getErrNum() or with the
     * errNum handed to TipcErrorCb.error. They are not consecutive, so test them with equality,
     * never by range.
     */
    int ERROR_TIMEOUT = 9;
    int ERROR_FAILURE_DETECTED = 514;
    int ERROR_GMD_SENDER_TIMEOUT = 518;

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    TipcCb addDecryptCb(TipcDecryptCb decryptCB, int mt, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    TipcCb addDecryptCb(TipcDecryptCb cb, int mt, short position, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    public TipcCb addDecryptCb(TipcDecryptCb callback, TipcMt msgType, Object arg);

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    public TipcCb addDecryptCb(TipcDecryptCb callback, TipcMt msgType, short position, Object arg);

    /**
     * Adds a new callback to be called whenever a message is received 
     * that is not matched by any of the other registered callbacks.
     */
    TipcCb addDefaultCb(TipcDefaultCb handleCB, Object arg);

    /**
     * Adds a new callback to be called whenever a message is received 
     * that is not matched by any of the other registered callbacks.
     */
    TipcCb addDefaultCb(TipcDefaultCb callback, short position, Object arg);

    /**
     * Adds a new callback to be called whenever a message is to be
     * transmitted from the client that matches the mt.
     */
    TipcCb addEncryptCb(TipcEncryptCb cb, int mt, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is to be
     * transmitted from the client that matches the mt.
     */
    TipcCb addEncryptCb(TipcEncryptCb cb, int mt, short position, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is to be
     * transmitted from the client that matches the mt.
     */
    public TipcCb addEncryptCb(TipcEncryptCb callback, TipcMt msgType, Object arg);

    /**
     * Adds a new callback to be called whenever a message is to be
     * transmitted from the client that matches the mt.
     */
    public TipcCb addEncryptCb(TipcEncryptCb callback, TipcMt msgType, short position, Object arg);

    /**
     * Adds a new callback to be called whenever an error occurs on an I/O operation.
     */
    TipcCb addErrorCb(TipcErrorCb cb, Object arg);

    /**
     * Adds a new callback to be called whenever an error occurs on an I/O operation.
     */
    TipcCb addErrorCb(TipcErrorCb callback, short position, Object arg);

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    public TipcCb addProcessCb(TipcProcessCb callback, TipcMt msgType, Object arg);

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    public TipcCb addProcessCb(TipcProcessCb callback, TipcMt msgType, short position, Object arg);

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    TipcCb addProcessCb(TipcProcessCb cb, int mt, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    TipcCb addProcessCb(TipcProcessCb cb, int mt, short position, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is queued to the client 
     * that matches the mt.
     */
    TipcCb addQueueCb(TipcQueueCb cb, int mt, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is queued to the client 
     * that matches the mt.
     */
    TipcCb addQueueCb(TipcQueueCb cb, int mt, short position, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is queued to the client 
     * that matches the mt.
     */
    public TipcCb addQueueCb(TipcQueueCb callback, TipcMt msgType, Object arg);

    /**
     * Adds a new callback to be called whenever a message is queued to the client 
     * that matches the mt.
     */
    public TipcCb addQueueCb(TipcQueueCb callback, TipcMt msgType, short position, Object arg);

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    TipcCb addReadCb(TipcReadCb cb, int mt, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    TipcCb addReadCb(TipcReadCb cb, int mt, short position, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    public TipcCb addReadCb(TipcReadCb callback, TipcMt msgType, Object arg);

    /**
     * Adds a new callback to be called whenever a message is received 
     * that matches the mt.
     */
    public TipcCb addReadCb(TipcReadCb callback, TipcMt msgType, short position, Object arg);

    /**
     * Adds a new callback to be called whenever a message is received.
     */
    TipcCb addReadCb(TipcReadCb read_cb, Object arg);

    /**
     * Adds a new callback to be called whenever a message is received.
     */
    TipcCb addReadCb(TipcReadCb cb, short position, Object arg);

    /**
     * Adds a new callback to be called whenever the write buffer changes.
     */
    TipcCb addWriteBufferChangeCb(TipcWriteBufferChangeCb cb, Object arg);

    /**
     * Adds a new callback to be called whenever the write buffer changes.
     */
    TipcCb addWriteBufferChangeCb(TipcWriteBufferChangeCb cb, short position, Object arg);

    /**
     * Adds a new callback to be called whenever a message is to be
     * transmitted to the client.
     */
    TipcCb addWriteCb(TipcWriteCb cb, Object arg);

    /**
     * Adds a new callback to be called whenever a message is to be
     * transmitted to the client.
     */
    TipcCb addWriteCb(TipcWriteCb cb, short position, Object arg);

    /**
     * Adds a new callback to be called whenever a message is to be
     * transmitted to the client that matches the mt.
     */
    TipcCb addWriteCb(TipcWriteCb cb, int mt, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is to be
     * transmitted to the client that matches the mt.
     */
    TipcCb addWriteCb(TipcWriteCb cb, int mt, short position, Object arg) throws TipcException;

    /**
     * Adds a new callback to be called whenever a message is to be
     * transmitted to the client that matches the mt.
     */
    public TipcCb addWriteCb(TipcWriteCb callback, TipcMt msgType, Object arg);

    /**
     * Adds a new callback to be called whenever a message is to be
     * transmitted to the client that matches the mt.
     */
    public TipcCb addWriteCb(TipcWriteCb callback, TipcMt msgType, short position, Object arg);

    /**
     * Destroys this client connection and its resources.
     */
    void destroy() throws TipcException;

    /**
     * Immediately writes the buffered outgoing messages of this client connection.
     */
    void flush() throws TipcException;

    /**
     * Checks that this client connection is still alive.
     */
    boolean keepAlive() throws TipcException;

    /**
     * This function loads the property values from the property file fileName
     * into the object's set of properties.
     */
    void loadOptionsFile(String fileName) throws TipcException;

    /**
     * This function loads the property values from the given 
     * inputStream into the object's set of properties.
     */
    void loadOptionsStream(InputStream inputStream) throws TipcException;

    /**
     * This function loads the property values from the given URL
     * into the object's set of properties.
     */
    void loadOptionsURL(String urlStr) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given decryptcb, mt and arg.
     */
    TipcCb lookupDecryptCb(TipcDecryptCb decryptCB, int mt, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given decryptcb, mt and arg.
     */
    public TipcCb lookupDecryptCb(TipcDecryptCb callback, TipcMt type, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given defaultcb and arg.
     */
    public TipcCb lookupDefaultCb(TipcDefaultCb handle_cb, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given encryptcb, mt and arg.
     */
    TipcCb lookupEncryptCb(TipcEncryptCb encryptCB, int mt, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given encryptcb, mt and arg.
     */
    public TipcCb lookupEncryptCb(TipcEncryptCb callback, TipcMt type, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given error_cb and arg.
     */
    public TipcCb lookupErrorCb(TipcErrorCb error, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given processcb, mt and arg.
     */
    TipcCb lookupProcessCb(TipcProcessCb processCB, int mt, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given processcb, mt and arg.
     */
    public TipcCb lookupProcessCb(TipcProcessCb callback, TipcMt type, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given queuecb, mt and arg.
     */
    TipcCb lookupQueueCb(TipcQueueCb queueCB, int mt, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given queuecb, mt and arg.
     */
    public TipcCb lookupQueueCb(TipcQueueCb callback, TipcMt type, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given readcb, mt and arg.
     */
    TipcCb lookupReadCb(TipcReadCb readCB, int mt, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given readcb, mt and arg.
     */
    public TipcCb lookupReadCb(TipcReadCb callback, TipcMt type, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given readcb and arg.
     */
    public TipcCb lookupReadCb(TipcReadCb read_cb, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given write buffer change callback and arg.
     */
    TipcCb lookupWriteBufferChangeCb(TipcWriteBufferChangeCb writebufferChangeCB, Object arg)
            throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given writecb, mt and arg.
     */
    TipcCb lookupWriteCb(TipcWriteCb writeCB, int mt, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given writecb, mt and arg.
     */
    public TipcCb lookupWriteCb(TipcWriteCb callback, TipcMt type, Object arg) throws TipcException;

    /**
     * Returns the Callback object associated with this client connection 
     * for the given writecb and arg.
     */
    public TipcCb lookupWriteCb(TipcWriteCb write_cb, Object arg) throws TipcException;

    /**
     * Reads and processes messages on this connection for up to the
     * given timeout.
     */
    boolean mainLoop(double timeout) throws TipcException;

    /**
     * Returns an absolute subject based upon the relative subject and the
     * context of this connection.
     */
    String makeSubjectAbsolute(String subject);

    /**
     * Returns the next available queued message.
     */
    TipcMsg next(double timeout) throws TipcException;

    /**
     * Invokes the callbacks registered on this connection for the given message.
     */
    void process(TipcMsg message) throws TipcException;

    /**
     * Receives data from the communication layer.  If no arriving data is
     * found within the specified timeout, the method returns.
     */
    boolean read(double timeout) throws TipcException;

    /**
     * Request that the give Callback object be removed from this client 
     * connection's list of decryptcb callbacks.
     */
    public void removeDecryptCb(TipcCb cb) throws TipcException;

    /**
     * Removes the given Callback object from this client connection's list 
     * of defaultcb callbacks.
     */
    public void removeDefaultCb(TipcCb cb) throws TipcException;

    /**
     * Request that the give Callback object be removed from this client 
     * connection's list of encryptcb callbacks.
     */
    public void removeEncryptCb(TipcCb cb) throws TipcException;

    /**
     * Removes the given Callback object from this client connection's list 
     * of errorcb callbacks.
     */
    public void removeErrorCb(TipcCb cb) throws TipcException;

    /**
     * Request that the give Callback object be removed from this client 
     * connection's list of processcb callbacks.
     */
    public void removeProcessCb(TipcCb cb) throws TipcException;

    /**
     * Request that the give Callback object be removed from this client 
     * connection's list of queuecb callbacks.
     */
    public void removeQueueCb(TipcCb cb) throws TipcException;

    /**
     * Request that the give Callback object be removed from this client 
     * connection's list of readcb callbacks.
     */
    public void removeReadCb(TipcCb cb) throws TipcException;

    /**
     * Request that the give Callback object be removed from this client 
     * connection's list of write buffer change callbacks.
     */
    public void removeWriteBufferChangeCb(TipcCb cb) throws TipcException;

    /**
     * Request that the give Callback object be removed from this client 
     * connection's list of writecb callbacks.
     */
    public void removeWriteCb(TipcCb cb) throws TipcException;

    /**
     * Searches the message queue for a message that matches the criteria in searcher.
     */
    TipcMsg search(double timeout, TipcSearcher searcher, Object argument) throws TipcException;

    /**
     * Searches the message queue for a message whose message type
     * matches the mt specified by mt.
     */
    TipcMsg searchType(double timeout, int mt) throws TipcException;

    /**
     * Searches the message queue for a message whose message type
     * matches the mt specified by mt.
     */
    public TipcMsg searchType(double timeout, TipcMt type) throws TipcException;

    /**
     * Checks whether this connection is ready for the given I/O operation
     * within the timeout.
     */
    public boolean check(int which, double timeout) throws TipcException;

    /**
     * Read and write buffer sizes can only be read through this interface, since no setter for
     * them is declared.
     */
    int getReadBufferSize();

    int getWriteBufferSize();

    /**
     * Here position is an int, while the callback add methods take their position as a short.
     */
    void insert(TipcMsg msg, int position) throws TipcException;

    /**
     * This is the getter for setBlockMode. setBlockMode declares no TipcException, so a change of
     * mode cannot report failure through a checked exception.
     */
    boolean getBlockMode();

    void setBlockMode(boolean blockMode);

    int getNumQueued();

    /**
     * These handles are TipcCb values, so they can be passed to the remove methods that take a
     * TipcCb.
     */
    TipcCb getDefaultControlCb();

    TipcCb getDefaultGmdFailureCb();

    /**
     * Every GMD operation here can throw TipcException. gmdMsgAck, gmdMsgDelete and gmdMsgResend
     * act on one given message, while gmdFileDelete and gmdResend take no message.
     */
    void gmdFileDelete() throws TipcException;

    void gmdMsgAck(TipcMsg message) throws TipcException;

    void gmdMsgDelete(TipcMsg message) throws TipcException;

    void gmdMsgResend(TipcMsg message) throws TipcException;

    void gmdResend() throws TipcException;

    String getArch();

    /**
     * This declares no exception, so it can be polled without a try block, unlike the gmd
     * operations above.
     */
    int getGmdNumPending();

    String getNode();

    int getPid();

    /**
     * The traffic counters are ints, so each can hold at most 2147483647 bytes or messages.
     * Callers tracking long-lived traffic must allow for that limit.
     */
    int getTrafficBytesRecv();

    int getTrafficBytesSent();

    int getTrafficMsgsRecv();

    int getTrafficMsgsSent();

    String getUniqueSubject();

    String getUser();

    int getQueueSize();

    /**
     * Returns the timeout for the specified timeout type.
     */
    public double getTimeout(int timeoutType) throws TipcException;

    /**
     * Determines the current value associated with the given propertyName 
     * in the object's property file.
     */
    TipcOption getOption(String name) throws TipcException;

    /**
     * Determines the current boolean value associated with the given 
     * propertyName in the object's property file.
     */
    boolean getOptionBool(String name) throws TipcException;

    /**
     * Determines the current double value associated with the given propertyName 
     * in the object's property file.
     */
    double getOptionDouble(String name) throws TipcException;

    /**
     * Determines the current integer value associated with the given 
     * propertyName in the object's property file.
     */
    int getOptionInt(String name) throws TipcException;

    /**
     * Determines the current string value associated with the given
     * propertyName in the object's property file.
     */
    String getOptionStr(String name) throws TipcException;

    /**
     * The loadOptions, getOption and setOption methods act on the object's set of properties, and
     * this returns that set as a TipcProperties.
     */
    TipcProperties getProperties();

    /**
     * Returns the auto-flush size of this connection.
     */
    public int getAutoFlushSize();

    /**
     * Sets the auto-flush size of this connection.
     */
    void setAutoFlushSize(int queueSize) throws TipcException;

    /**
     * Sets the timeout of the given timeout type.
     */
    void setTimeout(int timeoutType, double timeout) throws TipcException;

    /**
     * Sets the value of the named option.
     */
    TipcOption setOption(String name, String value) throws TipcException;

    /**
     * This function sends the given message.  
     */
    void send(TipcMsg message) throws TipcException;

    /**
     * The message is sent and, if a reply is received within the specified
     * timeout, the reply is returned by this method.
     */
    TipcMsg sendRpc(TipcMsg request, double timeout) throws TipcException;
}
