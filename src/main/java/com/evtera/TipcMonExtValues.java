package com.evtera;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The monitoring values of one server connection, set through TipcMonExt. They answer a
 * MON_CLIENT_EXT_POLL_CALL as named fields of the MON_CLIENT_EXT_POLL_RESULT, in the order the
 * names were first set. Setting a name again replaces its value and type.
 */
class TipcMonExtValues {
    private final Map values = new LinkedHashMap();

    /**
     * Values set with setUtf8 are wrapped in this, so they travel as utf8 fields, not str.
     */
    private static class Utf8 {
        final Object value;

        Utf8(Object value) {
            this.value = value;
        }
    }

    /**
     * A primitive arrives boxed by the static type the caller passes, so a short is kept as a
     * Short and travels as an int2 field.
     */
    synchronized void set(String name, Object value) {
        values.put(name, value);
    }

    void setUtf8(String name, String value) {
        set(name, new Utf8(value));
    }

    void setUtf8(String name, String[] value) {
        set(name, new Utf8(value));
    }

    synchronized void delete(String name) {
        values.remove(name);
    }

    /**
     * Adds every value to the message as a field of its name.
     */
    synchronized void addTo(TipcMsg msg) throws TipcException {
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            Object v = e.getValue();
            if (v instanceof Utf8) {
                Object u = ((Utf8) v).value;
                if (u instanceof String)
                    msg.addNamedUtf8(name, (String) u);
                else
                    msg.addNamedUtf8Array(name, (String[]) u, 0, ((String[]) u).length);
            } else if (v instanceof byte[]) {
                msg.addNamedBinary(name, (byte[]) v, 0, ((byte[]) v).length);
            } else if (v instanceof Boolean) {
                msg.addNamedBool(name, ((Boolean) v).booleanValue());
            } else if (v instanceof boolean[]) {
                msg.addNamedBoolArray(name, (boolean[]) v, 0, ((boolean[]) v).length);
            } else if (v instanceof Short) {
                msg.addNamedInt2(name, ((Short) v).shortValue());
            } else if (v instanceof short[]) {
                msg.addNamedInt2Array(name, (short[]) v, 0, ((short[]) v).length);
            } else if (v instanceof Integer) {
                msg.addNamedInt4(name, ((Integer) v).intValue());
            } else if (v instanceof int[]) {
                msg.addNamedInt4Array(name, (int[]) v, 0, ((int[]) v).length);
            } else if (v instanceof Long) {
                msg.addNamedInt8(name, ((Long) v).longValue());
            } else if (v instanceof long[]) {
                msg.addNamedInt8Array(name, (long[]) v, 0, ((long[]) v).length);
            } else if (v instanceof Float) {
                msg.addNamedReal4(name, ((Float) v).floatValue());
            } else if (v instanceof float[]) {
                msg.addNamedReal4Array(name, (float[]) v, 0, ((float[]) v).length);
            } else if (v instanceof Double) {
                msg.addNamedReal8(name, ((Double) v).doubleValue());
            } else if (v instanceof double[]) {
                msg.addNamedReal8Array(name, (double[]) v, 0, ((double[]) v).length);
            } else if (v instanceof String) {
                msg.addNamedStr(name, (String) v);
            } else {
                msg.addNamedStrArray(name, (String[]) v, 0, ((String[]) v).length);
            }
        }
    }
}
