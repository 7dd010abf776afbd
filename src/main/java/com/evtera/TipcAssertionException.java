package com.evtera;

/**
* A TipcRuntimeException used to indicate a failed assertion.
*
*/

public class TipcAssertionException extends TipcRuntimeException {

    public TipcAssertionException() {}

    /**
     * The message is passed up unchanged to TipcRuntimeException.
     */
    public TipcAssertionException( String msg ) {super( msg );}

}
