/*
 * Extends TipcException directly, not TipcMsgException, so TipcMsgException handlers miss it.
 */
package com.evtera;

public class TipcMsgNotEncryptedException extends TipcException {
	
	public TipcMsgNotEncryptedException () { 
		
		super (); 
	}
	
	public TipcMsgNotEncryptedException (String msg) { 
		
		super (msg);
	}
}
