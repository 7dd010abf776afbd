/*
 * Base for message exceptions: a TipcException subclass with optional detail text.
 */
package com.evtera;

public class TipcMsgException extends TipcException {
	
	public TipcMsgException () { 
		
		super (); 
	}
	
	public TipcMsgException (String msg) { 
		
		super (msg);
	}
}
