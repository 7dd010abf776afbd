/*
 * Static entry points that name a value and hand it to the monExt object held by a server
 * connection. Every operation has two overloads. One takes an explicit TipcSrv, casts it to
 * TipcSrvImpl and calls monExt.set, setUtf8 or delete with the name and value unchanged. The other
 * fetches a TipcSrv from TipcSvc.getSrv() and forwards to the first. The class keeps no state of
 * its own, so every effect lands on the monExt of whichever connection the call reaches.
 */
package com.evtera;

public class TipcMonExt {
    /**
     * Package-private and empty, so code outside com.evtera cannot create instances; the class is
     * reached only through its static methods.
     */
    TipcMonExt() {
    }

    /**
     * The cast needs a TipcSrvImpl. Any other TipcSrv throws ClassCastException before monExt is
     * touched, and a null tipcSrv passes the cast but then fails with NullPointerException on the
     * field access.
     */
    public static void delete(TipcSrv tipcSrv, String name) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.delete(name);
    }

    /**
     * Uses whatever TipcSvc.getSrv() returns at call time, so two calls with the same name reach
     * different connections if that result changes between them.
     */
    public static void delete(String name) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        delete(tipcSrv, name);
    }

    /**
     * The array goes straight to monExt.set; nothing in this method copies it or checks it for
     * null or length.
     */
    public static void setBinary(TipcSrv tipcSrv, String name, byte[] value) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, value);
    }

    public static void setBinary(String name, byte[] value) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setBinary(tipcSrv, name, value);
    }

    public static void setBool(TipcSrv tipcSrv, String name, boolean b) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, b);
    }

    public static void setBool(String name, boolean b) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setBool(tipcSrv, name, b);
    }

    public static void setBoolArray(TipcSrv tipcSrv, String name, boolean[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, array);
    }

    public static void setBoolArray(String name, boolean[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setBoolArray(tipcSrv, name, array);
    }

    /**
     * Takes a short, so an int argument needs an explicit cast: setInt2(srv, name, 5) does not
     * compile, while setInt2(srv, name, (short) 5) does.
     */
    public static void setInt2(TipcSrv tipcSrv, String name, short i) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, i);
    }

    public static void setInt2(String name, short i) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt2(tipcSrv, name, i);
    }

    public static void setInt2Array(TipcSrv tipcSrv, String name, short[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, array);
    }

    public static void setInt2Array(String name, short[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt2Array(tipcSrv, name, array);
    }

    public static void setInt4(TipcSrv tipcSrv, String name, int i) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, i);
    }

    public static void setInt4(String name, int i) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt4(tipcSrv, name, i);
    }

    public static void setInt4Array(TipcSrv tipcSrv, String name, int[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, array);
    }

    public static void setInt4Array(String name, int[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt4Array(tipcSrv, name, array);
    }

    public static void setInt8(TipcSrv tipcSrv, String name, long l) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, l);
    }

    public static void setInt8(String name, long l) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt8(tipcSrv, name, l);
    }

    public static void setInt8Array(TipcSrv tipcSrv, String name, long[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, array);
    }

    public static void setInt8Array(String name, long[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt8Array(tipcSrv, name, array);
    }

    /**
     * The float and double setters both end in monExt.set, but the set overload that runs is fixed
     * at compile time by the static argument type. So setReal4 and setReal8 given the same number
     * reach different overloads.
     */
    public static void setReal4(TipcSrv tipcSrv, String name, float v) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, v);
    }

    public static void setReal4(String name, float v) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setReal4(tipcSrv, name, v);
    }

    public static void setReal4Array(TipcSrv tipcSrv, String name, float[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, array);
    }

    public static void setReal4Array(String name, float[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setReal4Array(tipcSrv, name, array);
    }

    public static void setReal8(TipcSrv tipcSrv, String name, double v) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, v);
    }

    public static void setReal8(String name, double v) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setReal8(tipcSrv, name, v);
    }

    public static void setReal8Array(TipcSrv tipcSrv, String name, double[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, array);
    }

    public static void setReal8Array(String name, double[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setReal8Array(tipcSrv, name, array);
    }

    /**
     * setStr and setUtf8 both accept a String but call different methods, monExt.set and
     * monExt.setUtf8, so picking one of the two is the only thing that decides which path the text
     * takes.
     */
    public static void setStr(TipcSrv tipcSrv, String name, String value) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, value);
    }

    public static void setStr(String name, String value) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setStr(tipcSrv, name, value);
    }

    public static void setStrArray(TipcSrv tipcSrv, String name, String[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(name, array);
    }

    public static void setStrArray(String name, String[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setStrArray(tipcSrv, name, array);
    }

    public static void setUtf8(TipcSrv tipcSrv, String name, String value) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.setUtf8(name, value);
    }

    public static void setUtf8(String name, String value) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setUtf8(tipcSrv, name, value);
    }

    /**
     * Array form of setUtf8. It routes to monExt.setUtf8 rather than set, unlike setStrArray,
     * which has identical parameter types.
     */
    public static void setUtf8Array(TipcSrv tipcSrv, String name, String[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.setUtf8(name, array);
    }

    public static void setUtf8Array(String name, String[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setUtf8Array(tipcSrv, name, array);
    }
}
