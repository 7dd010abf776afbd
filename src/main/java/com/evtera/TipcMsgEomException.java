/*
 * TipcMsgException subclass, constructible with or without detail text for its message.
 */
package com.evtera;

public class TipcMsgEomException extends TipcMsgException {

	public TipcMsgEomException () {
		
		super (); 
	}

	public TipcMsgEomException (String msg){ 
		
		super (msg);
	}

}
