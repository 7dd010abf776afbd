package com.evtera;

/**
 * Holds one field read by TipcMsgEnumerator. Only the member matching type is filled; the others
 * keep their defaults (null, 0, false).
 */
public class TipcMsgEnumeratorElement {
	

	/**
	 * <p> Name of the field or null
	 */
	String name = null;

	/**
	 * <p> Index of the field
	 */
	int index = 0;	

	/**
	 * <p> Field unknown ?
	 */
	boolean unknown = false;
	
	/**
	 * <p> Field type
	 */
	int type = -1;	

	/**
	 * The value members below are package-private and are set directly by
	 * TipcMsgEnumerator.nextElement.
	 */
	char character;
	
	byte byteValue;
	
	String str;
	
	String[] strArray = null;
	
	boolean bool;

	boolean[] boolArray = null;
	
	short int2;
	
	short[] int2Array = null;
	
	int int4;
	
	int[] int4Array = null;
	
	long int8;
	
	long[] int8Array = null;
    
	float real4;
	
	float[] real4Array = null;
	
	double real8;
	
	double[] real8Array = null;
	
	byte[] binary = null;
	
	String utf8;
	
	String[] utf8Array = null;
	
	TipcMsg msg = null;
	
	TipcMsg[] msgArray = null;
	
	byte[] guid = null;
	
	byte[][] guidArray = null;
	
	byte[] msgId = null;
	
	byte[][] msgIdArray = null;
	
	TutXml xml = null;
	
	double timestamp;
	
	double[] timestampArray = null;
	
	
	/**
	 * Package-private, so only classes in this package can create elements.
	 */
	TipcMsgEnumeratorElement() {} 
	
	
	/**
	 * Throws TipcMsgBadFieldException unless expectedType equals this element's type; typeName only
	 * feeds the message text.
	 */
	void checkType (int expectedType, String typeName) throws TipcException {
		
		if (expectedType != type)
			throw new 
				TipcMsgBadFieldException("field not of type '" + typeName + "'");
			
	}
	

	/**
	 * <p> Returns value of 'binary' field if present, otherwise throws an 
	 * exception. 
	 */	
	public byte[] getBinary () throws TipcException {
		
		// These codes must stay equal to the case codes in TipcMsgEnumerator.nextElement, or a
		// filled value can no longer be read.
		checkType (TipcMsg.FT_BINARY, "binary");
		// Returns the stored array itself, so changes the caller makes are seen by later calls on
		// this element.
		return binary;
		
	}	
	

	/**
	 * <p> Returns value of 'bool' field if present, otherwise throws an 
	 * exception. 
	 */	
	public boolean getBool () throws TipcException {
		
		checkType (TipcMsg.FT_BOOL, "bool");
		return bool;
		
	}
	

	/**
	 * <p> Returns value of 'bool_array' field if present, otherwise throws an 
	 * exception. 
	 */	
	public boolean[] getBoolArray () throws TipcException {
		
		checkType (TipcMsg.FT_BOOL_ARRAY, "bool array");
		return boolArray;
		
	}
	
	
	/**
	 * <p> Returns value of 'byte' field if present, otherwise throws an 
	 * exception. 
	 */	
	public byte getByte () throws TipcException {
		
		checkType (TipcMsg.FT_BYTE, "byte");
		return byteValue;
		
	}
	

	/**
	 * <p> Returns value of 'char' field if present, otherwise throws an 
	 * exception.
	 */	
	public char getChar () throws TipcException {
		
		checkType (TipcMsg.FT_CHAR, "char");
		return character;
		
	}
	
	/**
	 * <p> Returns value of 'guid' field if present, otherwise throws an 
	 * exception. 
	 */	
	public byte[] getGuid () throws TipcException {
		
		checkType (TipcMsg.FT_GUID, "guid");
		return guid;
		
	}
	
	
	/**
	 * <p> Returns value of 'guid_array' field if present, otherwise throws an 
	 * exception. 
	 */	
	public byte[][] getGuidArray () throws TipcException {
		
		checkType (TipcMsg.FT_GUID_ARRAY, "guid array");
		return guidArray;
		
	}

	
	/**
	 * <p> Get field index.
	 */	
	public int getIndex () {
		
		// No type check here; the index is set for every element, unknown ones included.
		return index;
	}
		
	
	/**
	 * <p> Returns value of 'int2' field if present, otherwise throws an 
	 * exception. 
	 */	
	public short getInt2 () throws TipcException {
		
		checkType (TipcMsg.FT_INT2, "int2");
		return int2;
		
	}
	
	
	/**
	 * <p> Returns value of 'int2_array' field if present, otherwise throws an 
	 * exception. 
	 */	
	public short[] getInt2Array () throws TipcException {
		
		checkType (TipcMsg.FT_INT2_ARRAY, "int2 array");
		return int2Array;
		
	}	
	

	/**
	 * <p> Returns value of 'int4' field if present, otherwise throws an 
	 * exception. 
	 */	
	public int getInt4 () throws TipcException {
		
		checkType (TipcMsg.FT_INT4, "int4");
		return int4;
		
	}
	

	/**
	 * <p> Returns value of 'int4_array' field if present, otherwise throws an 
	 * exception. 
	 */	
	public int[] getInt4Array () throws TipcException {
		
		checkType (TipcMsg.FT_INT4_ARRAY, "int4 array");
		return int4Array;
		
	}
	

	/**
	 * <p> Returns value of 'int8' field if present, otherwise throws an 
	 * exception. 
	 */	
	public long getInt8 () throws TipcException {
		
		checkType (TipcMsg.FT_INT8, "int8");
		return int8;
		
	}
	
	
	/**
	 * <p> Returns value of 'int8_array' field if present, otherwise throws an 
	 * exception. 
	 */	
	public long[] getInt8Array () throws TipcException {
		
		checkType (TipcMsg.FT_INT8_ARRAY, "int8 array");
		return int8Array;
		
	}
	

	/**
	 * <p> Returns value of 'msg' field if present, otherwise throws an 
	 * exception. 
	 */	
	public TipcMsg getMsg () throws TipcException {
		
		checkType (TipcMsg.FT_MSG, "msg");
		// Returns the nested message as stored in this element; no copy is made here.
		return msg;
		
	}
	
	
	/**
	 * <p> Returns value of 'msg_array' field if present, otherwise throws an 
	 * exception. 
	 */	
	public TipcMsg[] getMsgArray () throws TipcException {
		
		checkType (TipcMsg.FT_MSG_ARRAY, "msg array");
		return msgArray;
		
	}	

	
	/**
	 * <p> Returns value of 'msgid' field if present, otherwise throws an 
	 * exception. 
	 */	
	public byte[] getMsgId () throws TipcException {
		
		checkType (TipcMsg.FT_MSGID, "msgid");
		return msgId;
		
	}
	
	
	/**
	 * <p> Returns value of 'msgid_array' field if present, otherwise throws an 
	 * exception. 
	 */	
	public byte[][] getMsgIdArray () throws TipcException {
		
		checkType (TipcMsg.FT_MSGID_ARRAY, "msgid array");
		return msgIdArray;
		
	}
	
	
	/**
	 * <p> Get field name.
	 */
	public String getName () {
		
		// Null for unnamed fields; isNamed is the test for that.
		return name;	
	}
	
	
	/**
	 * <p> Returns value of 'real4' field if present, otherwise throws an 
	 * exception. 
	 */	
	public float getReal4 () throws TipcException {
		
		checkType (TipcMsg.FT_REAL4, "real4");
		return real4;
		
	}
	
	
	/**
	 * <p> Returns value of 'real4_array' field if present, otherwise throws an 
	 * exception. 
	 */	
	public float[] getReal4Array () throws TipcException {
		
		checkType (TipcMsg.FT_REAL4_ARRAY, "real4 array");
		return real4Array;
		
	}

	
	/**
	 * <p> Returns value of 'real8' field if present, otherwise throws an 
	 * exception. 
	 */	
	public double getReal8 () throws TipcException {
		
		checkType (TipcMsg.FT_REAL8, "real8");
		return real8;
		
	}

	
	/**
	 * <p> Returns value of 'real8_array' field if present, otherwise throws an 
	 * exception. 
	 */		
	public double[] getReal8Array () throws TipcException {
		
		checkType (TipcMsg.FT_REAL8_ARRAY, "real8 array");
		return real8Array;
		
	}
	

	/**
	 * <p> Returns value of 'str' field if present, otherwise throws an 
	 * exception. 
	 */		
	public String getStr () throws TipcException {
		
		checkType (TipcMsg.FT_STR, "str");
		return str;
	}
	
	
	/**
	 * <p> Returns value of 'str_array' field if present, otherwise throws an 
	 * exception. 
	 */		
	public String[] getStrArray () throws TipcException {
		
		checkType (TipcMsg.FT_STR_ARRAY, "str array");
		return strArray;
		
	}
	
		
	/**
	 * <p> Returns value of 'timestamp' field if present, otherwise throws an 
	 * exception. 
	 */		
	public double getTimestamp () throws TipcException {
		
		checkType (TipcMsg.FT_TIMESTAMP, "timestamp");
		return timestamp;
		
	}
	
	
	/**
	 * <p> Returns value of 'timestamp_array' field if present, otherwise throws an 
	 * exception. 
	 */		
	public double[] getTimestampArray () throws TipcException {
		
		checkType (TipcMsg.FT_TIMESTAMP_ARRAY, "timestamp_array");
		return timestampArray;
		
	}	
	
	
	/**
	 * <p> Get field type.
	 */
	public int getType () {
		
		// Returns -1 when the enumerator could not read the field's type; no check is made here.
		return type;
	}
	
	
	/**
	 * <p> Returns value of 'utf8' field if present, otherwise throws an 
	 * exception.
	 */
	public String getUtf8 () throws TipcException {
		
		checkType (TipcMsg.FT_UTF8, "utf8");
		return utf8;
		
	}	
	
	
	/**
	 * <p> Returns value of 'utf8_array' field if present, otherwise throws an 
	 * exception. 
	 */
	public String[] getUtf8Array () throws TipcException {
		
		checkType (TipcMsg.FT_UTF8_ARRAY, "utf8 array");
		return utf8Array;
		
	}		
	
	
	/**
	 * <p> Returns value of 'xml' field if present, otherwise throws an 
	 * exception. 
	 */
	public TutXml getXml () throws TipcException {
		
		checkType (TipcMsg.FT_XML, "xml");
		return xml;
		
	}
	

	/**
	 * <p> Returns true if the field is 'named' (i.e. it has a name) otherwise
	 * false.
	 */
	public boolean isNamed() {
		
		return (name != null);
	}
	

	/**
	 * <p> Returns the field unknown flag.
	 */	
	public boolean isUnknown() {
		
		// For an unknown field the value was skipped, so no value member was set.
		return unknown;
	}

}
