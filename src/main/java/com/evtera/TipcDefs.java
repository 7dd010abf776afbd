package com.evtera;

/**************************************************************************
 * This interface provides common constant fields used by API classes.
 *********************************************************************** 
 */

public interface TipcDefs {

    ////////////////////////////////////////////////////////////////////////////
    // Delivery Modes
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Indicates that a delivery mode is best effort (or nonpersistent).
     */
    int DELIVERY_BEST_EFFORT = 0;
    
    /**
     * Indicates the "some" delivery mode.
     */
    int DELIVERY_SOME = 1;
    
    /**
     * Indicates the "all" delivery mode.
     */
    int DELIVERY_ALL  = 2;
    
    /**
     * Indicates the ordered delivery mode.
     */
    int DELIVERY_ORDERED = 3;


    ////////////////////////////////////////////////////////////////////////////
    // Load Balancing Modes
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Specifies that load balancing is inactive.
     */
    int LB_NONE = 0;

    /**
     * Specifies round robin load balancing.
     */
    int LB_ROUND_ROBIN = 1;

    /**
     * Specifies weighted load balancing.
     */
    int LB_WEIGHTED = 2;

    /**
     * Specifies sorted load balancing.
     */
    int LB_SORTED = 3;

    
    ////////////////////////////////////////////////////////////////////////////
    // I/O Modes for checking timeouts
    ////////////////////////////////////////////////////////////////////////////
    /** 
     * Indicates that the check is associated with a read.
     * @see #IO_CHECK_WRITE
     */
    
    int IO_CHECK_READ  = 0;
    
    /**
     * Indicates that the check is associated with a write.
     */
    
    int IO_CHECK_WRITE = 1;
    
    /**
     * Indicates that a timeout never expires.
     */
    double TIMEOUT_FOREVER = -1;
    
    /**
     * Position value that orders by priority.
     */
    int POS_PRIORITY = -1;
    
    /* marks an unset delivery timeout */
    double DELIVERY_TIMEOUT_UNSET = -666.0;

    /**
     * Indicates that the write buffer is not automatically flushed.
     */
    int NO_AUTO_FLUSH = -1;

    /**
     * Indicates that integers are encoded in little endian byte order.
     */
    int INT_LITTLE_ENDIAN = 0;
    
    /**
     * Indicates that integers are encoded in big endian byte order.
     */
    int INT_BIG_ENDIAN  = 1;
    
    /**
     * Specifies that the real number is stored in a message or file according to 
     * DEC G floating point real number format.
     */
    int REAL_DEC_G = 0;
    
    /**
     * Specifies that the real number is stored in a message or file using DEC D 
     * floating point real number format.
     */
    int REAL_DEC_D = 1;
    
    /**
     * Specifies that the real number is stored in a message or file using IEEE 754 floating 
     * point real number format.
     */
    int REAL_IEEE  = 2;
    
    /**
     * Specifies that the real number is stored in a message or file using IBM 370
     * real number format.
     */
    int REAL_370   = 3;

    // Character representations
    int CHAR_US_ASCII = 437;
    /**
     * These character codes, unlike the 0-based groups above, are not consecutive, so compare with
     * the constants and never by range.
     */
    int CHAR_US_EBCDIC = 37;

    ////////////////////////////////////////////////////////////////////////////
    // I/O Control Types
    ////////////////////////////////////////////////////////////////////////////

    int IOCTL_GETPROP = 0;
    /**
     * The I/O control types reuse values from other groups; IOCTL_SETPROP equals IO_CHECK_WRITE
     * and INT_BIG_ENDIAN. Only context tells them apart.
     */
    int IOCTL_SETPROP = 1;
    /**
     * IOCTL_EXEC equals DELIVERY_ALL, LB_WEIGHTED and REAL_IEEE, all 2, and plain ints give no
     * type check between these groups.
     */
    int IOCTL_EXEC    = 2;


    ////////////////////////////////////////////////////////////////////////////
    // Subject constants
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Indicates a multiple wild card that matches zero or more subject tokens.
     */
    
    String SUBJECT_MULTI_WILD_CARD = "...";

    /**
     * Indicates a single wild card that matches one token.
     */
    String SUBJECT_SINGLE_WILD_CARD = "*";

    /**
     * Specifies that a "/" character delimits subject tokens.
     */
    String SUBJECT_DELIM = "/";

    /** 
     * Specifies that an '*' character is the wild card character.
     */
    
    char SUBJECT_WILD_CARD_CHAR = '*';

    /**
     * Specifies that the '/' character delimits subject tokens.
     */    
    char SUBJECT_DELIM_CHAR = '/';
}
