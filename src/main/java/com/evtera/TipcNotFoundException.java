package com.evtera;

/**
* A TipcException used to indicate that a named item, such as an
* option or a protocol driver, does not exist.
*
*/

public class TipcNotFoundException extends TipcException  {

    public TipcNotFoundException() {}

    /**
     * The message is passed up unchanged to TipcException.
     */
    public TipcNotFoundException( String msg ) {super( msg );}

}
