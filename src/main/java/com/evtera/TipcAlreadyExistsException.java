package com.evtera;

/**
* A TipcException used to indicate that the caller is attempting
* to set a value that already exists.
*
*/

public class TipcAlreadyExistsException extends TipcException  {

    public TipcAlreadyExistsException() {}

    /**
     * The message is passed up unchanged to TipcException.
     */
    public TipcAlreadyExistsException( String msg ) {super( msg );}

}
