package com.evtera;

/**
* Version information of EvteRa.
*/
public class Version
{
    /**
     * Get the version number.
     * @return version number
     */
    public static String getVersion()
    {
        return "Version 6.5.1 [GA] 2004/06/22 11:33";
    }

    /**
     * Display product version information.
     * @param aArgs source command line arguments (unused)
     */
    public static void main( final String[] aArgs)
    {
        // Arguments are ignored; the version text is printed after a fixed prefix.
        Tut.out( "EvteRa " + getVersion());
    }
}
