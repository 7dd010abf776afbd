package com.evtera;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * A message type: a number, a name and a grammar, with the defaults that new
 * messages of the type take. Every type is kept in a process-wide registry by
 * number and by name; the constants of TipcMt are registered as the standard
 * types, named by their constant in lower case (for example "info").
 */
class TipcMtImpl implements TipcMt
{
    private static final Hashtable byNum = new Hashtable();
    private static final Hashtable byName = new Hashtable();

    static {
	// A number that two constants share is one type, found by either name; the T_ names only
	// mark ranges.
	Field[] fields = TipcMt.class.getDeclaredFields();
	for (int i = 0; i < fields.length; i++) {
	    String name = fields[i].getName();
	    if (fields[i].getType() != int.class || !Modifier.isStatic(fields[i].getModifiers())
		|| name.startsWith("T_"))
		continue;
	    try {
		int num = fields[i].getInt(null);
		if (byNum.get(new Integer(num)) == null)
		    new TipcMtImpl(name.toLowerCase(), num, "");
		else
		    byName.put(name.toLowerCase(), byNum.get(new Integer(num)));
	    } catch (Exception e) {
		throw new TipcAssertionException("cannot register message type " + name + ": " + e);
	    }
	}
    }

    private int num;
    private String name;
    private String grammar;
    private short priority;
    private boolean priorityKnown;
    private int deliveryMode = DELIVERY_BEST_EFFORT;
    private double deliveryTimeout = DELIVERY_TIMEOUT_UNSET;
    private int userProp;
    private boolean localDelivery;
    private boolean compression;
    private int lbMode = LB_NONE;

    /**
     * The key and the encrypt and decrypt functions, or null until one is set.
     */
    MsgCryptoFuncs crypto;
    Object encryptArg;
    Object decryptArg;

    /**
     * Registers a new type; a number or name already taken throws
     * TipcAlreadyExistsException.
     */
    TipcMtImpl(String name, int num, String grammar) throws TipcException {
	if (name == null)
	    throw new TipcBadArgumentException("message type name is null");
	synchronized (byNum) {
	    if (byNum.get(new Integer(num)) != null)
		throw new TipcAlreadyExistsException("message type number " + num + " already exists");
	    if (byName.get(name) != null)
		throw new TipcAlreadyExistsException("message type " + name + " already exists");
	    this.num = num;
	    this.name = name;
	    this.grammar = grammar;
	    byNum.put(new Integer(num), this);
	    byName.put(name, this);
	}
    }

    static TipcMt lookupByNum(int num) {
	return (TipcMt) byNum.get(new Integer(num));
    }

    static TipcMt lookupByName(String name) {
	return name == null ? null : (TipcMt) byName.get(name);
    }

    public int getNum() {
	return num;
    }

    public String getName() {
	return name;
    }

    public String getGrammar() {
	return grammar;
    }

    public short getPriority() {
	return priority;
    }

    public void setPriority(short p) {
	priority = p;
	priorityKnown = true;
    }

    public void setPriorityUnknown() {
	priority = 0;
	priorityKnown = false;
    }

    /**
     * False until setPriority, and again after setPriorityUnknown.
     */
    boolean hasPriority() {
	return priorityKnown;
    }

    public int getDeliveryMode() {
	return deliveryMode;
    }

    public void setDeliveryMode(int x) throws TipcBadArgumentException {
	if (x < DELIVERY_BEST_EFFORT || x > DELIVERY_ORDERED)
	    throw new TipcBadArgumentException("invalid delivery mode " + x);
	deliveryMode = x;
    }

    public double getDeliveryTimeout() {
	return deliveryTimeout;
    }

    public void setDeliveryTimeout(double x) throws TipcBadArgumentException {
	if (x < 0 && x != DELIVERY_TIMEOUT_UNSET)
	    throw new TipcBadArgumentException("invalid delivery timeout " + x);
	deliveryTimeout = x;
    }

    public int getUserProp() {
	return userProp;
    }

    public void setUserProp(int x) {
	userProp = x;
    }

    public boolean getLocalDelivery() {
	return localDelivery;
    }

    public void setLocalDelivery(boolean x) {
	localDelivery = x;
    }

    public boolean getCompression() {
	return compression;
    }

    public void setCompression(boolean x) {
	compression = x;
    }

    public int getLbMode() {
	return lbMode;
    }

    public void setLbMode(int x) throws TipcBadArgumentException {
	if (x < LB_NONE || x > LB_SORTED)
	    throw new TipcBadArgumentException("invalid lb mode " + x);
	lbMode = x;
    }

    /**
     * Removes the type from the registry, so its number and name can be
     * taken again.
     */
    public void destroy() {
	synchronized (byNum) {
	    byNum.remove(new Integer(num));
	    byName.remove(name);
	}
    }

    MsgCryptoFuncs getCrypto() {
	if (crypto == null)
	    crypto = new MsgCryptoFuncs();
	return crypto;
    }

    public boolean setKey(byte[] key) throws TipcException {
	if (key == null)
	    throw new TipcBadArgumentException("key is null");
	getCrypto().key = key.clone();
	return true;
    }

    public Object getDecryptFunc() {
	return crypto == null ? null : crypto.decryptFunc;
    }

    public boolean setDecryptFunc(TipcMsgDecryptFuncInterface new_func, Object arg)
	throws TipcException {
	getCrypto().decryptFunc = new_func;
	decryptArg = arg;
	return true;
    }

    public Object getEncryptFunc() {
	return crypto == null ? null : crypto.encryptFunc;
    }

    public boolean setEncryptFunc(TipcMsgEncryptFuncInterface new_func, Object arg)
	throws TipcException {
	getCrypto().encryptFunc = new_func;
	encryptArg = arg;
	return true;
    }
}
