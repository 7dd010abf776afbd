package com.evtera;

/**
* A TipcException used to indicate when an invalid argument has
* been passed as a parameter or when a parameter value is out of range.
*
*/

public class TipcBadArgumentException extends TipcException  {

    public TipcBadArgumentException() {}

    /**
     * The message is passed up unchanged to TipcException.
     */
    public TipcBadArgumentException( String msg ) {super( msg );}

}
