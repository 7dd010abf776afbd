/*
 * Gathers protocol constants; because they are interface fields, all are implicitly public, static
 * and final.
 */
package com.evtera;

interface ProtocolConstants
{
   public final static int T_BOOL_TRUE = 1;
   public final static int T_BOOL_FALSE = 0;
   public final static int ALIGN = 8;
   public final static int SIZEOF_GUID = 16;
   public final static int SIZEOF_MSGID = 24;
   /**
    * The current version equals PROTOCOL_VERSION_AUTH, the highest of the numbered versions listed
    * here.
    */
   public final static short PROTOCOL_VERSION = 77;
   public final static short PROTOCOL_VERSION_52_FINAL = 73;
   public final static short PROTOCOL_VERSION_CONN_CAP = 74;
   public final static short PROTOCOL_VERSION_SOD = 76;
   public final static short PROTOCOL_VERSION_AUTH = 77;
   public final static short SELF_HEADER_PROTOCOL = 72;
   public final static String JAVA_ARCH = "java";

}
