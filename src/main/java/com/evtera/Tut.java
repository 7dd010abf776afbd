package com.evtera;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

/**
 * Process-wide utilities: the global options, output and warnings,
 * assertions, time, host and process identity, GUIDs and UTF-8 encoding.
 */
public class Tut
{
    /**
     * The default of every option that the library reads by name and expects
     * to exist, as {name, value} rows. Options read only when present, such as
     * ss.compression_name and ss.compression_args, have no row.
     */
    static final String[][] DEFAULT_OPTIONS = {
	{"ss.compression", "false"},
	{"ss.compression_stats", "false"},
	{"ss.compression_size", "512"},
	{"ss.default_subject_prefix", ""},
	{"ss.tcp_nodelay", "true"},
	{"ss.unique_subject", null},
	{"ss.connection_name", ""},
	{"ss.read_timeout", "30.0"},
	{"ss.write_timeout", "30.0"},
	{"ss.keep_alive_timeout", "15.0"},
	{"ss.delivery_timeout", "30.0"},
	{"ss.gmd_spool_type", "memory"},
	{"ss.gmd_spool_dir", "."},
	{"ss.server_names", "tcp:_node:5101"},
    };

    private static TipcProperties properties;
    private static PrintStream out = System.out;
    private static final SecureRandom random = new SecureRandom();

    /**
     * The process-wide options, created with their defaults on first use.
     */
    public static synchronized TipcProperties getProperties() {
	if (properties == null) {
	    properties = new TipcProperties();
	    for (int i = 0; i < DEFAULT_OPTIONS.length; i++) {
		String value = DEFAULT_OPTIONS[i][1];
		if (value == null)	// the unique subject of this process
		    value = uniqueSubject(getPid());
		properties.put(DEFAULT_OPTIONS[i][0],
			       new TipcOption(DEFAULT_OPTIONS[i][0], value, false, false));
	    }
	}
	return properties;
    }

    public static TipcOption getOption(String name) throws TipcException {
	return getProperties().getOption(name);
    }

    public static String getOptionStr(String name) throws TipcException {
	return getProperties().getOptionStr(name);
    }

    public static TipcOption createOption(String name, String value) throws TipcException {
	return getProperties().createOption(name, value);
    }

    public static PrintStream getOut() {
	return out;
    }

    public static void out(String text) {
	out.println(text);
    }

    public static void warning(String text) {
	out.println("WARNING: " + text);
    }

    /**
     * Prints the message and ends the process with status 1.
     */
    public static void exitFailure(String text) {
	out.println("ERROR: " + text);
	System.exit(1);
    }

    /**
     * Prints the bytes as hex, 16 to a line, each line led by its offset.
     */
    public static void dumpBytes(PrintStream ps, byte[] bytes, int offset, int length) {
	StringBuffer line = new StringBuffer();
	for (int i = 0; i < length; i++) {
	    if (i % 16 == 0) {
		if (i > 0)
		    ps.println(line);
		line.setLength(0);
		line.append(Integer.toHexString(0x10000 + i).substring(1)).append(':');
	    }
	    line.append(' ').append(Integer.toHexString(0x100 + (bytes[offset + i] & 0xff)).substring(1));
	}
	ps.println(line);
    }

    public static void affirm(boolean condition) {
	affirm(condition, "assertion failed");
    }

    public static void affirm(boolean condition, String text) {
	if (!condition)
	    throw new TipcAssertionException(text);
    }

    /**
     * Seconds since 1970, with millisecond resolution.
     */
    public static double getWallTime() {
	return System.currentTimeMillis() / 1000.0;
    }

    public static String getNode() {
	try {
	    return InetAddress.getLocalHost().getHostName();
	} catch (UnknownHostException e) {
	    return "localhost";
	}
    }

    static int getPid() {
	return (int) ProcessHandle.current().pid();
    }

    static String getUser() {
	return System.getProperty("user.name");
    }

    /**
     * The unique subject of a process, for example "/myhost_1234".
     */
    public static String uniqueSubject(int pid) {
	return "/" + getNode() + "_" + pid;
    }

    public static byte[] createGuid() {
	byte[] guid = new byte[ProtocolConstants.SIZEOF_GUID];
	random.nextBytes(guid);
	return guid;
    }

    /**
     * The 16 bytes from offset as hex in groups of 8-4-4-4-12 digits.
     */
    public static String guidToStr(byte[] guid, int offset) {
	StringBuffer s = new StringBuffer();
	for (int i = 0; i < ProtocolConstants.SIZEOF_GUID; i++) {
	    if (i == 4 || i == 6 || i == 8 || i == 10)
		s.append('-');
	    s.append(Integer.toHexString(0x100 + (guid[offset + i] & 0xff)).substring(1));
	}
	return s.toString();
    }

    /**
     * Compares the running version with major.minor, where Java 9 and later
     * count as 1.9 and up.
     */
    public static boolean javaVersionAtLeast(int major, int minor) {
	String[] parts = System.getProperty("java.specification.version").split("\\.");
	int runMajor = Integer.parseInt(parts[0]);
	int runMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
	if (runMajor > 1) {	// "17" is 1.17
	    runMinor = runMajor;
	    runMajor = 1;
	}
	return runMajor > major || (runMajor == major && runMinor >= minor);
    }

    /**
     * Encodes each char in one to three bytes, 0 as two, and ends with a 0
     * byte, the form WireBlock.readString decodes.
     */
    public static TipcUtf8Buffer convertUcs2ToUtf8Ex(String s) {
	byte[] buf = new byte[s.length() * 3 + 1];
	int n = 0;
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c >= 1 && c <= 0x7f) {
		buf[n++] = (byte) c;
	    } else if (c <= 0x7ff) {
		buf[n++] = (byte) (0xc0 | c >> 6);
		buf[n++] = (byte) (0x80 | c & 0x3f);
	    } else {
		buf[n++] = (byte) (0xe0 | c >> 12);
		buf[n++] = (byte) (0x80 | c >> 6 & 0x3f);
		buf[n++] = (byte) (0x80 | c & 0x3f);
	    }
	}
	buf[n++] = 0;
	return new TipcUtf8Buffer(buf, 0, n);
    }

    /**
     * Loads a native library from java.library.path. When it cannot be
     * loaded, a required library throws the error; otherwise a warning is
     * printed.
     */
    public static void loadLibrary(String lib, boolean required) {
	try {
	    System.loadLibrary(lib);
	} catch (UnsatisfiedLinkError e) {
	    if (required)
		throw e;
	    warning("unable to load native library " + lib + ": " + e.getMessage());
	}
    }
}
