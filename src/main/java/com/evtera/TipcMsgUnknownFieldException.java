/*
 * TipcMsgException subclass with optional text; TipcMsgException catch blocks also catch it.
 */
package com.evtera;

public class TipcMsgUnknownFieldException extends TipcMsgException {

	public TipcMsgUnknownFieldException () {
		
		super ();
	}

	public TipcMsgUnknownFieldException (String msg) {
		
		super (msg); 

	}

}
