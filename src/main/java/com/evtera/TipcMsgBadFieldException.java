/*
 * Checked subtype of TipcMsgException whose two constructors only pass an optional message upward.
 */
package com.evtera;

public class TipcMsgBadFieldException extends TipcMsgException {
    public TipcMsgBadFieldException() {
    }

    public TipcMsgBadFieldException(String msg) {
        super(msg);
    }
}
