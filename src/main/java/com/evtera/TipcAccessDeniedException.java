package com.evtera;

/**
* A TipcException used to indicate when access to a resource is denied.
*
*
*/

public class TipcAccessDeniedException extends TipcException  {

    public TipcAccessDeniedException() {}

    /**
     * The message is passed up unchanged to TipcException.
     */
    public TipcAccessDeniedException( String msg ) {super( msg );}

}
