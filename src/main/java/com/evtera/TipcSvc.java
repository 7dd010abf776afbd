/*
 * Static factories build connection clients and servers, messages, message types and server
 * connections, while the remaining helpers delegate message-type lookup and subject handling to
 * other classes. createSrv makes a new server connection on every call, with its own properties
 * layered over the shared defaults from Tut, whereas getSrv lazily builds one instance and returns
 * that same instance on later calls.
 */
package com.evtera;

/**
 * Factory methods for connections, messages, message types and server
 * connections, plus subject helpers.
 */
public class TipcSvc {
	static final Object lock = new Object();

	public static TipcConnClient createConnClient(String lcn) throws TipcException {
		return new TipcConnClientImpl(lcn);
	}

	public static TipcConnServer createConnServer(String lcn) throws TipcException {
		return new TipcConnServerImpl(lcn);
	}

	public static TipcMsg createMsg(int type) {
		// An unknown type number makes lookupMt yield null, which createMsg(TipcMt) then returns.
		return createMsg(lookupMt(type));
	}

	public static TipcMsg createMsg(TipcMt type) {
		if (type == null)
			return null;
		return new TipcMsgImpl(type);
	}

	public static TipcMsg createMsg(byte[] buf, int length) throws TipcException {
		return new TipcMsgImpl(buf, length);
	}

	public static TipcMsg createMsg(byte[] buf, int offset, int length, int bytesRemaining, int flags)
			throws TipcException {
		return new TipcMsgImpl(buf, offset, length, bytesRemaining, flags);
	}

	public static TipcMt createMt(String name, int number, String grammar) throws TipcException {
		return new TipcMtImpl(name, number, grammar);
	}

	public static TipcSrv createSrv() {
		// Local options override the shared defaults without altering them, because lookups fall
		// through to the parent.
		TipcSrvImpl srv = new TipcSrvImpl(new TipcProperties(Tut.getProperties()));

		// The cast keeps only the low 32 bits of the milliseconds, so the value can be negative.
		srv.setLocalPid((int) System.currentTimeMillis());

		try {
			srv.setOption("ss.unique_subject", Tut.uniqueSubject(srv.getLocalPid()));
			// The connection name is "cn" followed by a GUID string with each '-' changed to '_'.
			String lcn = Tut.guidToStr(Tut.createGuid(), 0).replace('-', '_');
			srv.setOption("ss.connection_name", "cn" + lcn);
		} catch (TipcException t) {
		}

		return srv;
	}

	protected static StringHash createStringHash() {
		StringHash h = null;

		// Java 1.2 or later gets the HashMap-based table; older runtimes fall back to the
		// Hashtable-based one.
		if (Tut.javaVersionAtLeast(1, 2)) {
			h = new HashMapImpl();
		} else {
			h = new HashTableImpl();
		}

		return h;
	}

	/**
	 * Create the subject table implementation suited to the running Java
	 * version.
	 */
	protected static SubjectTable createSubjectTable() {
		SubjectTable t = null;

		if (Tut.javaVersionAtLeast(1, 2)) {
			t = new SubjectTable2Impl();
		} else {
			t = new SubjectTableImpl();
		}

		return t;
	}

	private static TipcSrvImpl srv = null;

	/**
	 * Synchronized so concurrent first calls cannot build two instances.
	 */
	public static synchronized TipcSrv getSrv() {
		if (srv == null) {
			srv = new TipcSrvImpl(Tut.getProperties());
		}

		return srv;
	}

	public static TipcMt lookupMt(int type) {
		return TipcMtImpl.lookupByNum(type);
	}

	public static TipcMt lookupMt(String name) {
		return TipcMtImpl.lookupByName(name);
	}

	public static String makeSubjectAbsolute(String pattern) {
		return SubjectUtil.withDefaultPrefix(pattern);
	}

	public static boolean matchSubjects(String pattern, String subject) {
		return SubjectUtil.matchSubject(pattern, subject);
	}

	public static boolean validSubject(String subject) {
		return SubjectUtil.hasNonSlashChars(subject);
	}

}
