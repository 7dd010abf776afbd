package com.evtera;

/**
 * Static front for the monExt member of a server. Every call casts the TipcSrv to TipcSrvImpl, so
 * a server of any other class fails with ClassCastException and a null one with
 * NullPointerException.
 */
public class TipcMonExt {
    /**
     * Package-private constructor; all use is through the static methods.
     */
    TipcMonExt() {
    }

    public static void delete(TipcSrv tipcSrv, String s) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.delete(s);
    }

    /**
     * Each overload without a server acts on the one TipcSvc.getSrv() returns. It then forwards to
     * the server-taking form, so both kinds share one path.
     */
    public static void delete(String s) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        delete(tipcSrv, s);
    }

    public static void setBinary(TipcSrv tipcSrv, String s, byte[] key) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, key);
    }

    public static void setBinary(String s, byte[] key) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setBinary(tipcSrv, s, key);
    }

    /**
     * Each typed setter picks its monExt.set overload by the static Java type of its parameter. A
     * short passed to setInt4 is widened to int on entry and stored through the int overload, not
     * the short one.
     */
    public static void setBool(TipcSrv tipcSrv, String s, boolean b) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, b);
    }

    public static void setBool(String s, boolean b) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setBool(tipcSrv, s, b);
    }

    public static void setBoolArray(TipcSrv tipcSrv, String s, boolean[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, array);
    }

    public static void setBoolArray(String s, boolean[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setBoolArray(tipcSrv, s, array);
    }

    /**
     * The short parameter is what routes this to the short overload of monExt.set. Changing it to
     * int would quietly route it to the int overload.
     */
    public static void setInt2(TipcSrv tipcSrv, String s, short i) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, i);
    }

    public static void setInt2(String s, short i) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt2(tipcSrv, s, i);
    }

    public static void setInt2Array(TipcSrv tipcSrv, String s, short[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, array);
    }

    public static void setInt2Array(String s, short[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt2Array(tipcSrv, s, array);
    }

    public static void setInt4(TipcSrv tipcSrv, String s, int i) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, i);
    }

    public static void setInt4(String s, int i) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt4(tipcSrv, s, i);
    }

    public static void setInt4Array(TipcSrv tipcSrv, String s, int[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, array);
    }

    public static void setInt4Array(String s, int[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt4Array(tipcSrv, s, array);
    }

    public static void setInt8(TipcSrv tipcSrv, String s, long l) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, l);
    }

    public static void setInt8(String s, long l) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt8(tipcSrv, s, l);
    }

    public static void setInt8Array(TipcSrv tipcSrv, String s, long[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, array);
    }

    public static void setInt8Array(String s, long[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setInt8Array(tipcSrv, s, array);
    }

    public static void setReal4(TipcSrv tipcSrv, String s, float v) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, v);
    }

    public static void setReal4(String s, float v) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setReal4(tipcSrv, s, v);
    }

    public static void setReal4Array(TipcSrv tipcSrv, String s, float[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, array);
    }

    public static void setReal4Array(String s, float[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setReal4Array(tipcSrv, s, array);
    }

    public static void setReal8(TipcSrv tipcSrv, String s, double v) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, v);
    }

    public static void setReal8(String s, double v) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setReal8(tipcSrv, s, v);
    }

    public static void setReal8Array(TipcSrv tipcSrv, String s, double[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, array);
    }

    public static void setReal8Array(String s, double[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setReal8Array(tipcSrv, s, array);
    }

    public static void setStr(TipcSrv tipcSrv, String s, String s1) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, s1);
    }

    public static void setStr(String s, String s1) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setStr(tipcSrv, s, s1);
    }

    public static void setStrArray(TipcSrv tipcSrv, String s, String[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.set(s, array);
    }

    public static void setStrArray(String s, String[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setStrArray(tipcSrv, s, array);
    }

    /**
     * setStr and setUtf8 both take a String but call different methods, set and setUtf8. The entry
     * point chosen, not the value, decides which one runs.
     */
    public static void setUtf8(TipcSrv tipcSrv, String s, String s1) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.setUtf8(s, s1);
    }

    public static void setUtf8(String s, String s1) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setUtf8(tipcSrv, s, s1);
    }

    /**
     * Arrays split the same way: setStrArray goes to set and setUtf8Array goes to setUtf8.
     */
    public static void setUtf8Array(TipcSrv tipcSrv, String s, String[] array) throws TipcException {
        ((TipcSrvImpl)tipcSrv).monExt.setUtf8(s, array);
    }

    public static void setUtf8Array(String s, String[] array) throws TipcException {
        TipcSrv tipcSrv = TipcSvc.getSrv();
        setUtf8Array(tipcSrv, s, array);
    }
}
