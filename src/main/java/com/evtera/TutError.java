/*
 * Maps a numeric error code to a short description, and returns any unlisted code as its decimal
 * text, so 4011 becomes "4011".
 */
package com.evtera;

public class TutError {
    public static String toString( final int errNum) {
        switch ( errNum) {
            case 4017:
                return "invalid subject";
            case 4014:
                return "client name is not unique";
            case 4019:
                return "subject not subscribed to";
            case 4018:
                return "subject already subscribed to";
            case 4010:
                return "authentication failed";
            case 4016:
                return "authorization denied";
            case 4020:
                return "duplicate member id";
            // Because of this fallback, the method never returns null.
            default:
                return Integer.toString( errNum);
        }
    }
}
