package com.evtera;

/**
 *
 * Utility class to manage the TIBCO cache protocol; contains constants
 * related to messages, their type IDs and names.
 */
class SmartCacheMsgTypes {

    /* Type ID of the first TIBCO Cache message */
    public static final int T_MT_CACHE_MT_NUM_START = -10050;

    /** Type Id of T_MT_CACHE_RESPONSE */
    public static final int T_MT_CACHE_RESPONSE              = -10050;
    /** Type Id of T_MT_CACHE_REQUEST */
    public static final int T_MT_CACHE_REQUEST               = -10051;
    /** Type Id of T_MT_CACHE_START */
    public static final int T_MT_CACHE_START                 = -10052;
    /** Type Id of T_MT_CACHE_STOP */
    public static final int T_MT_CACHE_STOP                  = -10053;
    /** Type Id of T_MT_CACHE_GMD_ACK */
    public static final int T_MT_CACHE_GMD_ACK               = -10054;
    /** Type Id of T_MT_CACHE_GMD_START */
    public static final int T_MT_CACHE_GMD_START             = -10055;
    /** Type Id of T_MT_CACHE_GMD_STOP */
    public static final int T_MT_CACHE_GMD_STOP              = -10056;
    /** Type Id of T_MT_CACHE_GMD_FLUSH */
    public static final int T_MT_CACHE_GMD_FLUSH             = -10057;
    /** Type Id of T_MT_CACHE_SYNCH_RESPONSE */
    public static final int T_MT_CACHE_SYNCH_RESPONSE        = -10058;
    /** Type Id of T_MT_CACHE_SYNCH_REQUEST */
    public static final int T_MT_CACHE_SYNCH_REQUEST         = -10059;
    /** Type Id of T_MT_CACHE_RATES_RESULT */
    public static final int T_MT_CACHE_RATES_RESULT          = -10060;
    /** Type Id of T_MT_CACHE_RATES_POLL */
    public static final int T_MT_CACHE_RATES_POLL            = -10061;
    /** Type Id of T_MT_CACHE_TOTALS_RESULT */
    public static final int T_MT_CACHE_TOTALS_RESULT         = -10062;
    /** Type Id of T_MT_CACHE_TOTALS_POLL */
    public static final int T_MT_CACHE_TOTALS_POLL           = -10063;
    /** Type Id of T_MT_CACHE_EVENT */
    public static final int T_MT_CACHE_EVENT                 = -10064;
    /** Type Id of T_MT_CACHE_REQUEST_EVENTS */
    public static final int T_MT_CACHE_REQUEST_EVENTS        = -10065;
    /** Type Id of T_MT_CACHE_LV_RESPONSE */
    public static final int T_MT_CACHE_LV_RESPONSE           = -10066;
    /** Type Id of T_MT_CACHE_LV_REQUEST */
    public static final int T_MT_CACHE_LV_REQUEST            = -10067;

    /** Name of T_MT_CACHE_REQUEST */
    public static final String T_MT_CACHE_REQUEST_NAME                       = "cache_request";
    /** Name of T_MT_CACHE_RESPONSE */
    public static final String T_MT_CACHE_RESPONSE_NAME                      = "cache_response";
    /** Name of T_MT_CACHE_START */
    public static final String T_MT_CACHE_START_NAME                         = "cache_start";
    /** Name of T_MT_CACHE_STOP */
    public static final String T_MT_CACHE_STOP_NAME                          = "cache_stop";
    /** Name of T_MT_CACHE_LV_REQUEST */
    public static final String T_MT_CACHE_LV_REQUEST_NAME                    = "cache_lv_request";
    /** Name of T_MT_CACHE_LV_RESPONSE */
    public static final String T_MT_CACHE_LV_RESPONSE_NAME                   = "cache_lv_response";
    /** Name of T_MT_CACHE_GMD_ACK */
    public static final String T_MT_CACHE_GMD_ACK_NAME                       = "cache_gmd_ack";
    /** Name of T_MT_CACHE_GMD_START */
    public static final String T_MT_CACHE_GMD_START_NAME                     = "cache_gmd_start";
    /** Name of T_MT_CACHE_GMD_STOP */
    public static final String T_MT_CACHE_GMD_STOP_NAME                      = "cache_gmd_stop";
    /** Name of T_MT_CACHE_GMD_FLUSH */
    public static final String T_MT_CACHE_GMD_FLUSH_NAME                     = "cache_gmd_flush";

    /** Grammar of T_MT_CACHE_REQUEST */
    public static final String T_MT_CACHE_REQUEST_GRAMMAR                    = 
        "str /* subj_name */    int4 /* num msgs */    real8 /* delta time */";
    /** Grammar of T_MT_CACHE_RESPONSE */
    public static final String T_MT_CACHE_RESPONSE_GRAMMAR                   = 
        "{msg /* cached msgs */}";
    /** Grammar of T_MT_CACHE_START */
    public static final String T_MT_CACHE_START_GRAMMAR                      = 
        "str /* subject */   int4 /* num msgs */    real8 /* delta time */";
    /** Grammar of T_MT_CACHE_STOP */
    public static final String T_MT_CACHE_STOP_GRAMMAR                       = 
        "str /* subj_name */ ";
    /** Grammar of T_MT_CACHE_LV_REQUEST */
    public static final String T_MT_CACHE_LV_REQUEST_GRAMMAR                 = 
        "str /* subj_name */";
    /** Grammar of T_MT_CACHE_LV_RESPONSE */
    public static final String T_MT_CACHE_LV_RESPONSE_GRAMMAR                =  
        "str { msg } ";
    /** Grammar of T_MT_CACHE_GMD_ACK */
    public static final String T_MT_CACHE_GMD_ACK_GRAMMAR                    = 
        "str /* ack gmd sender */ int4 /* seq num */";
    /** Grammar of T_MT_CACHE_GMD_START */
    public static final String T_MT_CACHE_GMD_START_GRAMMAR                  = 
        "str /* gmd sender */";
    /** Grammar of T_MT_CACHE_GMD_STOP */
    public static final String T_MT_CACHE_GMD_STOP_GRAMMAR                   = 
        "str /* gmd sender */";
    /** Grammar of T_MT_CACHE_GMD_FLUSH */
    public static final String T_MT_CACHE_GMD_FLUSH_GRAMMAR                  = 
        "str /* subj_name */ str /* gmd sender */";

    /**
     * Construct a new instance of TIBCO cache messages.
     */
    public SmartCacheMsgTypes() {
	// Registers the ten types that have a name and grammar here. The other IDs are declared as
	// constants only.
	try {
	    // An exception from any call skips every call after it. If this first type already exists,
	    // the other nine are not attempted, and the constructor still returns normally.
	    TipcSvc.createMt(T_MT_CACHE_REQUEST_NAME,
			 T_MT_CACHE_REQUEST,
			 T_MT_CACHE_REQUEST_GRAMMAR);

	    TipcSvc.createMt(T_MT_CACHE_RESPONSE_NAME,
			 T_MT_CACHE_RESPONSE,
			 T_MT_CACHE_RESPONSE_GRAMMAR);

	    TipcSvc.createMt(T_MT_CACHE_START_NAME,
			 T_MT_CACHE_START,
			 T_MT_CACHE_START_GRAMMAR);

	    TipcSvc.createMt(T_MT_CACHE_STOP_NAME,
			 T_MT_CACHE_STOP,
			 T_MT_CACHE_STOP_GRAMMAR);

	    TipcSvc.createMt(T_MT_CACHE_LV_REQUEST_NAME,
			 T_MT_CACHE_LV_REQUEST,
			 T_MT_CACHE_LV_REQUEST_GRAMMAR);

	    TipcSvc.createMt(T_MT_CACHE_LV_RESPONSE_NAME,
			 T_MT_CACHE_LV_RESPONSE,
			 T_MT_CACHE_LV_RESPONSE_GRAMMAR);

	    TipcSvc.createMt(T_MT_CACHE_GMD_ACK_NAME,
			 T_MT_CACHE_GMD_ACK,
			 T_MT_CACHE_GMD_ACK_GRAMMAR);

	    TipcSvc.createMt(T_MT_CACHE_GMD_START_NAME,
			 T_MT_CACHE_GMD_START,
			 T_MT_CACHE_GMD_START_GRAMMAR);

	    TipcSvc.createMt(T_MT_CACHE_GMD_STOP_NAME,
			 T_MT_CACHE_GMD_STOP,
			 T_MT_CACHE_GMD_STOP_GRAMMAR);

	    TipcSvc.createMt(T_MT_CACHE_GMD_FLUSH_NAME,
			 T_MT_CACHE_GMD_FLUSH,
			 T_MT_CACHE_GMD_FLUSH_GRAMMAR);

	} catch (TipcAlreadyExistsException aee) {
	    /* the message types are already registered; nothing to do */
	} catch (TipcException e) {
	    // Other failures are only printed, and the instance is still constructed.
	    System.out.println("exception caught");
	    e.printStackTrace();
	}
    }

}
