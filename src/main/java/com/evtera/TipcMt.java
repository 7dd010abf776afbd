/*
 * Declares the negative int message type codes, grouped as internal, TIPCMON, encrypted, JMS and
 * DBI adapter, together with the instance methods a message type object must supply: number, name,
 * grammar, priority, delivery settings, compression, load balancing mode and encryption hooks. As
 * interface fields the codes are implicitly public static final and visible unqualified in
 * implementing classes. Many codes come in RESULT and CALL pairs, with the CALL value one below
 * its RESULT. The setters that declare TipcBadArgumentException leave implementations free to
 * reject values, and the interface itself checks nothing.
 */
package com.evtera;

public interface TipcMt extends TipcDefs {
	
	// INTERNAL MESSAGE TYPES
	
	public final static int SERVER_STOP_RESULT   = -3;
	/**
	 * Paired with SERVER_STOP_RESULT at -3, this CALL is one lower at -4; the same offset holds
	 * for the GMD_STATUS, KEEP_ALIVE, VAR_VALUE, CONNECT, GMD_INIT and CLIENT pairs below.
	 */
	public final static int SERVER_STOP_CALL     = -4;
	/**
	 * These are compile-time constants, so Java copies their values into every class that uses
	 * them, and changing a number requires recompiling those classes.
	 */
	public final static int DISCONNECT           = -5;
	public final static int CONN_INIT            = -10;
	public final static int GMD_ACK              = -11;
	public final static int GMD_NACK             = -12;
	public final static int GMD_FAILURE          = -13;
	public final static int GMD_DELETE           = -14;
	public final static int GMD_STATUS_RESULT    = -15;
	public final static int GMD_STATUS_CALL      = -16;
	public final static int KEEP_ALIVE_RESULT    = -18;
	public final static int KEEP_ALIVE_CALL      = -19;
	public final static int BOOLEAN_DATA         = -20;
	public final static int ENUM_DATA            = -21;
	public final static int NUMERIC_DATA         = -22;
	public final static int STRING_DATA          = -23;
	public final static int HISTORY_BOOLEAN_DATA = -24;
	public final static int HISTORY_ENUM_DATA    = -25;
	public final static int HISTORY_NUMERIC_DATA = -26;
	public final static int HISTORY_STRING_DATA  = -27;
	public final static int END_OF_FRAME         = -28;
	public final static int TIME                 = -29;
	public final static int CONTROL              = -30;
	public final static int VAR_VALUE_RESULT     = -31;
	public final static int VAR_VALUE_CALL       = -32;
	public final static int INFO                 = -40;
	public final static int ALERT                = -41;
	public final static int CANCEL_ALERT         = -42;
	public final static int WARNING              = -43;
	public final static int CANCEL_WARNING       = -44;
	public final static int OBJ_FG               = -45;
	public final static int OBJ_BG               = -46;
	public final static int VAR_FG               = -47;
	public final static int VAR_BG               = -48;
	public final static int POPUP                = -49;
	public final static int POPDOWN              = -50;
	public final static int VIEW_DATA            = -51;
	public final static int OBJECT_DATA          = -54;
	public final static int RULE_CREATE          = -60;
	public final static int RULE_DESTROY         = -61;
	public final static int SUBJECT_RETRIEVE     = -73;
	public final static int CONNECT_RESULT       = -74;
	public final static int CONNECT_CALL         = -75;
	public final static int SUBJECT_SET_SUBSCRIBE= -76;
	public final static int GMD_INIT_RESULT      = -77;
	public final static int GMD_INIT_CALL        = -78;
	/**
	 * ANY is an ordinary code in this sequence at -79; nothing in this interface gives it special
	 * handling.
	 */
	public final static int ANY                  = -79;
	public final static int CONNECT_RESULT_74    = -80;
	public final static int CONNECT_CALL_74      = -81;
	public final static int CLIENT_CONNECT_RESULT= -82;
	public final static int CLIENT_CONNECT_CALL  = -83;
	public final static int CLIENT_OPEN_RESULT   = -84;
	public final static int CLIENT_OPEN_CALL     = -85;
	public final static int CLIENT_AUTH_CHALLENGE_RESULT = -86;
	public final static int CLIENT_AUTH_CHALLENGE_CALL   = -87;
	public final static int CLIENT_CLOSE_RESULT			 = -88;
	public final static int CLIENT_CLOSE_CALL		     = -89;
	
	/**
	 * These two sit far below the -3 to -89 block but keep the pair rule, with -11601 one below
	 * its RESULT at -11600.
	 */
	public final static int BATCH_SUBJECT_SET_SUBSCRIBE_RESULT = -11600;
	public final static int BATCH_SUBJECT_SET_SUBSCRIBE        = -11601;
	
	/* TIPCMON */
	public final static int T_MON_FIRST_MT                = -400;
	/**
	 * Shares -400 with T_MON_FIRST_MT on the line above, so the two names are interchangeable
	 * wherever the value is compared.
	 */
	public final static int MON_PROJECT_NAMES_SET_WATCH   = -400;
	/**
	 * Watch codes pair SET_WATCH with STATUS one lower, e.g. -400 and -401, continuing down to
	 * -421.
	 */
	public final static int MON_PROJECT_NAMES_STATUS      = -401;
	public final static int MON_CLIENT_NAMES_SET_WATCH    = -402;
	public final static int MON_CLIENT_NAMES_STATUS       = -403;
	public final static int MON_SERVER_NAMES_SET_WATCH    = -404;
	public final static int MON_SERVER_NAMES_STATUS       = -405;
	public final static int MON_SUBJECT_NAMES_SET_WATCH   = -406;
	public final static int MON_SUBJECT_NAMES_STATUS      = -407;
	public final static int MON_SUBJECT_SUBSCRIBE_SET_WATCH   = -408;
	public final static int MON_SUBJECT_SUBSCRIBE_STATUS  = -409;
	public final static int MON_CLIENT_SUBSCRIBE_SET_WATCH= -410;
	public final static int MON_CLIENT_SUBSCRIBE_STATUS   = -411;
	public final static int MON_CLIENT_TIME_SET_WATCH     = -412;
	public final static int MON_CLIENT_TIME_STATUS        = -413;
	public final static int MON_CLIENT_BUFFER_SET_WATCH	  = -414;
	public final static int MON_CLIENT_BUFFER_STATUS      = -415;
	public final static int MON_CLIENT_MSG_RECV_SET_WATCH = -416;
	public final static int MON_CLIENT_MSG_RECV_STATUS    = -417;
	public final static int MON_CLIENT_MSG_SEND_SET_WATCH = -418;
	public final static int MON_CLIENT_MSG_SEND_STATUS    = -419;
	public final static int MON_SERVER_CONN_SET_WATCH     = -420;
	public final static int MON_SERVER_CONN_STATUS        = -421;
	/**
	 * Poll codes restart at -430, leaving -422 to -429 unassigned by any name here; each RESULT is
	 * even and its CALL is one lower, e.g. -430 and -431.
	 */
	public final static int MON_PROJECT_NAMES_POLL_RESULT = -430;
	public final static int MON_PROJECT_NAMES_POLL_CALL   = -431;
	public final static int MON_CLIENT_NAMES_POLL_RESULT  = -432;
	public final static int MON_CLIENT_NAMES_POLL_CALL    = -433;
	public final static int MON_SERVER_NAMES_POLL_RESULT  = -434;
	public final static int MON_SERVER_NAMES_POLL_CALL    = -435;
	public final static int MON_SUBJECT_NAMES_POLL_RESULT = -436;
	public final static int MON_SUBJECT_NAMES_POLL_CALL   = -437;
	public final static int MON_SUBJECT_SUBSCRIBE_POLL_RESULT = -438;
	public final static int MON_SUBJECT_SUBSCRIBE_POLL_CALL   = -439;
	public final static int MON_CLIENT_SUBSCRIBE_POLL_RESULT  = -440;
	public final static int MON_CLIENT_SUBSCRIBE_POLL_CALL    = -441;
	public final static int MON_CLIENT_GENERAL_POLL_RESULT    = -442;
	public final static int MON_CLIENT_GENERAL_POLL_CALL      = -443;
	public final static int MON_CLIENT_TIME_POLL_RESULT       = -444;
	public final static int MON_CLIENT_TIME_POLL_CALL         = -445;
	public final static int MON_CLIENT_BUFFER_POLL_RESULT  = -446;
	public final static int MON_CLIENT_BUFFER_POLL_CALL    = -447;
	public final static int MON_CLIENT_OPTION_POLL_RESULT     = -448;
	public final static int MON_CLIENT_OPTION_POLL_CALL       = -449;
	public final static int MON_CLIENT_MSG_TYPE_POLL_RESULT   = -450;
	public final static int MON_CLIENT_MSG_TYPE_POLL_CALL     = -451;
	public final static int MON_CLIENT_CB_POLL_RESULT         = -452;
	public final static int MON_CLIENT_CB_POLL_CALL           = -453;
	public final static int MON_CLIENT_MSG_TRAFFIC_POLL_RESULT= -454;
	public final static int MON_CLIENT_MSG_TRAFFIC_POLL_CALL  = -455;
	public final static int MON_CLIENT_SUBJECT_POLL_RESULT    = -456;
	public final static int MON_CLIENT_SUBJECT_POLL_CALL      = -457;
	public final static int MON_SERVER_GENERAL_POLL_RESULT    = -458;
	public final static int MON_SERVER_GENERAL_POLL_CALL      = -459;
	public final static int MON_SERVER_TIME_POLL_RESULT       = -460;
	public final static int MON_SERVER_TIME_POLL_CALL         = -461;
	public final static int MON_SERVER_BUFFER_POLL_RESULT     = -462;
	public final static int MON_SERVER_BUFFER_POLL_CALL       = -463;
	public final static int MON_SERVER_OPTION_POLL_RESULT     = -464;
	public final static int MON_SERVER_OPTION_POLL_CALL       = -465;
	public final static int MON_SERVER_CONN_POLL_RESULT       = -466;
	public final static int MON_SERVER_CONN_POLL_CALL         = -467;
	public final static int MON_SERVER_ROUTE_POLL_RESULT      = -468;
	public final static int MON_SERVER_ROUTE_POLL_CALL        = -469;
	public final static int MON_SERVER_MSG_TRAFFIC_POLL_RESULT= -470;
	public final static int MON_SERVER_MSG_TRAFFIC_POLL_CALL  = -471;
	public final static int MON_CLIENT_NAMES_NUM_POLL_RESULT  = -472;
	public final static int MON_CLIENT_NAMES_NUM_POLL_CALL    = -473;
	public final static int MON_CLIENT_SUBSCRIBE_NUM_POLL_RESULT=-474;
	public final static int MON_CLIENT_SUBSCRIBE_NUM_POLL_CALL=-475;
	public final static int MON_CLIENT_CPU_POLL_RESULT        =-476;
	public final static int MON_CLIENT_CPU_POLL_CALL          =-477;
	public final static int MON_SERVER_CPU_POLL_RESULT        =-478;
	public final static int MON_SERVER_CPU_POLL_CALL          =-479;
	public final static int MON_CLIENT_INFO_POLL_RESULT       =-480;
	public final static int MON_CLIENT_INFO_POLL_CALL         =-481;
	/**
	 * From -482 the SET_WATCH and STATUS pairs resume among the poll numbers, so the watch and
	 * poll ranges no longer stay separate.
	 */
	public final static int MON_SERVER_CONGESTION_SET_WATCH   =-482;
	public final static int MON_SERVER_CONGESTION_STATUS      =-483;
	public final static int MON_SERVER_MAX_CLIENT_LICENSES_SET_WATCH =-484;
	public final static int MON_SERVER_MAX_CLIENT_LICENSES_STATUS    =-485;
	public final static int MON_CLIENT_CONGESTION_SET_WATCH   =-486;
	public final static int MON_CLIENT_CONGESTION_STATUS      =-487;
	public final static int MON_EXT_POLL_RESULT               =-488;
	public final static int MON_EXT_POLL_CALL                 =-489;
	/**
	 * These reuse -488 and -489 from the two lines above, so each pair of names means one value,
	 * and Java rejects both names as case labels in one switch because the labels duplicate.
	 */
	public final static int MON_CLIENT_EXT_POLL_RESULT        =-488;
	public final static int MON_CLIENT_EXT_POLL_CALL          =-489;
	
	/** encrypted messages */
	public final static int ENCRYPT              = -900;
	
	// JMS Message Types
	public static final int JMS_STREAM = -910;//JMS StreamMessage
	/**
	 * JMS_STREAM through JMS_BYTES run consecutively from -910 down to -914, one code per JMS
	 * message kind named in the trailing comments.
	 */
	public static final int JMS_MAP    = -911;//JMS MapMessage
	public static final int JMS_TEXT   = -912;//JMS TextMessage
	public static final int JMS_OBJECT = -913;//JMS ObjectMessage
	public static final int JMS_BYTES  = -914;//JMS BytesMessage
	
	// DBI adapter message types 
	public static final int T_MT_DBI_START         = -11100;
	/**
	 * Equal to T_MT_DBI_START on the line above, so the adapter reply at -11101 is one below the
	 * start of the DBI range.
	 */
	public final static int DBI_ADAPTER_REQUEST = -11100;
	public final static int DBI_ADAPTER_REPLY = -11101;
	
	/**
	 * The remaining members are abstract instance methods that each implementing class must
	 * provide for a single message type object, unlike the shared constants above.
	 */
	public int getNum ();
	public String getName ();
	
	public short getPriority ();
	public void setPriority (short p);
	/**
	 * Takes no argument, so marking the priority unknown is a separate call from setting any short
	 * value.
	 */
	public void setPriorityUnknown();
	
	public int getDeliveryMode ();
	/**
	 * Delivery mode and timeout setters declare TipcBadArgumentException, so callers must catch it
	 * or pass it on.
	 */
	public void setDeliveryMode (int x)
	  throws TipcBadArgumentException;
	public double getDeliveryTimeout ();
	public void setDeliveryTimeout (double x)
	  throws TipcBadArgumentException;
	/**
	 * These setters declare no exceptions, so any checks an implementation makes cannot surface as
	 * checked exceptions.
	 */
	public int getUserProp ();
	public void setUserProp (int x);
	public boolean getLocalDelivery ();
	public void setLocalDelivery (boolean x);
	public boolean getCompression ();
	public void setCompression (boolean x);

	public int  getLbMode();
	/**
	 * Like the delivery setters, this one declares TipcBadArgumentException for a value the
	 * implementation rejects.
	 */
	public void setLbMode(int x)throws TipcBadArgumentException;
			
	public String getGrammar ();
	public void destroy ();
	
	/**
	 * Returns a boolean and may also throw TipcException, so callers need to check both the result
	 * and the exception.
	 */
	public boolean setKey(byte[] key)throws TipcException;
	/**
	 * The function getters return Object, so callers cast to the callback interface they expect.
	 */
	public Object getDecryptFunc();
	/**
	 * Each setter takes a callback interface plus an arbitrary Object argument, and like setKey it
	 * returns a boolean and may throw TipcException.
	 */
	public boolean setDecryptFunc(TipcMsgDecryptFuncInterface new_func,
								  Object arg)throws TipcException;
	public Object getEncryptFunc();
	public boolean setEncryptFunc(TipcMsgEncryptFuncInterface new_func,
								  Object arg)throws TipcException;
}
