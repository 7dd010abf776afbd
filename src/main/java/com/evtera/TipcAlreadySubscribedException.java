package com.evtera;

/**
* A TipcException used to indicate when a callback has already
* subscribed and an attempt is made to subscribe again.
*
*/

public class TipcAlreadySubscribedException extends TipcException  {

    public TipcAlreadySubscribedException() {}
    /**
     * The message is passed up unchanged to TipcException.
     */
    public TipcAlreadySubscribedException( String msg ) {super( msg );}

}
