/*
 * Declares the contract for a message made of typed fields, with field type codes, property codes,
 * and operations to build, read, edit and inspect fields and header values. Fields are written in
 * order with append* or under a name with addNamed*, changed by name with updateNamed*, and read
 * back by name with getNamed* or in order with next*. Header values go through typed getters and
 * setters, or through the generic getProp*, setProp* and deleteProp calls keyed by the PROP_
 * codes. The interface holds only signatures and constants; all behaviour lives in implementing
 * classes.
 */
package com.evtera;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Extends Cloneable and redeclares clone() as public (interface methods are implicitly public), so
 * a copy can be requested through this interface without casting to the concrete class; the Object
 * result still needs a cast back to TipcMsg.
 */
public interface TipcMsg extends TipcDefs, Cloneable {
    /**
     * Field type codes. Each type with an array form is paired with the next integer, for example
     * FT_INT4 7 and FT_INT4_ARRAY 8, or FT_UTF8 73 and FT_UTF8_ARRAY 74. FT_CHAR, FT_BINARY,
     * FT_XML and FT_BYTE have no array partner. The codes run 0 to 18, then 64 to 67, then 70 to
     * 77, so a table indexed by code must allow for the gaps.
     */
    int FT_INVALID = 0;
    int FT_CHAR = 1;
    int FT_BINARY = 2;
    int FT_STR = 3;
    int FT_STR_ARRAY = 4;
    int FT_INT2 = 5;
    int FT_INT2_ARRAY = 6;
    int FT_INT4 = 7;
    int FT_INT4_ARRAY = 8;
    int FT_INT8 = 9;
    int FT_INT8_ARRAY = 10;
    int FT_REAL4 = 11;
    int FT_REAL4_ARRAY = 12;
    int FT_REAL8 = 13;
    int FT_REAL8_ARRAY = 14;
    int FT_REAL16 = 15;
    int FT_REAL16_ARRAY = 16;
    int FT_MSG = 17;
    int FT_MSG_ARRAY = 18;
    /**
     * The second block starts at 64, leaving 19 to 63 unassigned; 68 and 69 are unassigned as
     * well.
     */
    int FT_GUID = 64;
    int FT_GUID_ARRAY = 65;
    int FT_MSGID = 66;
    int FT_MSGID_ARRAY = 67;
    int FT_XML = 70;
    int FT_TIMESTAMP = 71;
    int FT_TIMESTAMP_ARRAY = 72;
    int FT_UTF8 = 73;
    int FT_UTF8_ARRAY = 74;
    int FT_BOOL = 75;
    int FT_BOOL_ARRAY = 76;
    int FT_BYTE = 77;
    /**
     * Property codes, all negative, so none can equal a non-negative FT_ code. The values -128 to
     * -99 form one unbroken run, followed by -6 and -5, then -4 to -1.
     */
    int PROP_UNUSED = -128;
    int PROP_RTSERVER_NUM_ARRAY = -127;
    int PROP_RTSERVER_NAME_ARRAY = -126;
    int PROP_DEST_SERVER_NUM_ARRAY = -125;
    int PROP_DEST_SERVER_NAME_ARRAY = -124;
    int PROP_SCOPE_NUM_ARRAY = -123;
    int PROP_SCOPE_NAME_ARRAY = -122;
    int PROP_DEST_CLIENT_NUM_ARRAY = -121;
    int PROP_DEST_CLIENT_NAME_ARRAY = -120;
    int PROP_LB_MODE_NUM = -119;
    int PROP_TMP_DELIVERY_TIMEOUT = -118;
    int PROP_SENDER_STR = -117;
    int PROP_SENDER_SERVER_STR = -116;
    int PROP_DEST_STR = -115;
    int PROP_APP_STR = -114;
    int PROP_DEST_SERVER_STR_ARRAY = -113;
    int PROP_SCOPE_STR_ARRAY = -112;
    int PROP_DEST_CLIENT_STR_ARRAY = -111;
    int PROP_LOCAL_DELIVERY = -110;
    int PROP_FIELD_NAME_ARRAY = -109;
    int PROP_FIELD_INDEX_ARRAY = -108;
    int PROP_GROUP_SENDER_ID_NUM = -107;
    int PROP_GROUP_DEST_ID_NUM_ARRAY = -106;
    int PROP_MESSAGE_ID_STR = -105;
    int PROP_CORRELATION_ID_STR = -104;
    int PROP_REPLY_TO_DEST_STR = -103;
    int PROP_EXPIRATION_NUM = -102;
    int PROP_SENDER_TIMESTAMP_NUM = -101;
    int PROP_ARRIVAL_TIMESTAMP_NUM = -100;
    int PROP_SOD_SID_GUID = -99;
    int PROP_JMS_PROPERTIES_FIELD = -6;
    int PROP_JMS_TYPE_FIELD = -5;
    /**
     * PROP_SQ_START has the same value as PROP_SQ_1, and the four PROP_SQ_ codes run -4 to -1, so
     * PROP_SQ_START + k for k from 0 to 3 gives PROP_SQ_1 through PROP_SQ_4.
     */
    int PROP_SQ_START = -4;
    int PROP_SQ_1 = -4;
    int PROP_SQ_2 = -3;
    int PROP_SQ_3 = -2;
    int PROP_SQ_4 = -1;

    /**
     * addNamed* methods attach a field under a name and declare TipcException. The array forms
     * take an offset and a length beside the array, while the single-value forms take the value
     * alone.
     */
    void addNamedBinary(String name, byte[] value, int offset, int length) throws TipcException;

    void addNamedBool(String name, boolean value) throws TipcException;

    void addNamedBoolArray(String name, boolean[] values, int offset, int length) throws TipcException;

    void addNamedByte(String name, byte value) throws TipcException;

    /**
     * There are two char overloads, one taking a byte and one a Java char. A call with a char
     * literal such as 'a' resolves to the char form, and a byte variable to the byte form.
     */
    void addNamedChar(String name, byte value) throws TipcException;

    void addNamedChar(String name, char value) throws TipcException;

    /**
     * GUID and message-id values arrive as byte[] with a starting offset but no length, unlike the
     * binary and array forms, so the caller does not choose how many bytes are taken.
     */
    void addNamedGuid(String name, byte[] guid, int offset) throws TipcException;

    void addNamedGuidArray(String name, byte[][] guids, int offset, int length) throws TipcException;

    void addNamedInt2(String name, short value) throws TipcException;

    void addNamedInt2Array(String name, short[] values, int offset, int length) throws TipcException;

    void addNamedInt4(String name, int value) throws TipcException;

    void addNamedInt4Array(String name, int[] values, int offset, int length) throws TipcException;

    void addNamedInt8(String name, long value) throws TipcException;

    void addNamedInt8Array(String name, long[] values, int offset, int length) throws TipcException;

    void addNamedMsg(String name, TipcMsg msg) throws TipcException;

    void addNamedMsgArray(String name, TipcMsg[] msgs, int offset, int length) throws TipcException;

    void addNamedMsgId(String name, byte[] msgId, int offset) throws TipcException;

    void addNamedMsgIdArray(String name, byte[][] msgIds, int offset, int length) throws TipcException;

    /**
     * addNamedObject, appendObject and updateNamedObject are the only field writers that accept an
     * untyped value.
     */
    void addNamedObject(String name, Object value) throws TipcException;

    void addNamedReal4(String name, float value) throws TipcException;

    void addNamedReal4Array(String name, float[] values, int offset, int length) throws TipcException;

    void addNamedReal8(String name, double value) throws TipcException;

    void addNamedReal8Array(String name, double[] values, int offset, int length) throws TipcException;

    void addNamedStr(String name, String value) throws TipcException;

    void addNamedStrArray(String name, String[] values, int offset, int length) throws TipcException;

    void addNamedTimestamp(String name, double timestamp) throws TipcException;

    /**
     * Timestamps are doubles. This array form, like appendTimestampArray and
     * updateNamedTimestampArray, takes the whole array with no offset or length.
     */
    void addNamedTimestampArray(String name, double[] timestamps) throws TipcException;

    /**
     * addNamedUnknown and appendUnknown take an int type code and no value at all.
     */
    void addNamedUnknown(String name, int type) throws TipcException;

    void addNamedUtf8(String name, String value) throws TipcException;

    void addNamedUtf8Array(String name, String[] values, int offset, int length) throws TipcException;

    void addNamedXml(String name, TutXml xml) throws TipcException;

    /**
     * append* writers add unnamed fields in order. Unlike addNamed*, none declares a checked
     * exception except appendObject (TipcIOException) and appendUnknown (TipcException). Most
     * array types have both a whole-array overload and an offset-and-length overload; the GUID and
     * message-id arrays have only the offset form.
     */
    void appendBinary(byte[] value);

    void appendBinary(byte[] value, int offset, int length);

    void appendBool(boolean value);

    void appendBoolArray(boolean[] values);

    void appendBoolArray(boolean[] values, int offset, int length);

    void appendByte(byte value);

    void appendChar(byte value);

    void appendChar(char value);

    void appendGuid(byte[] guid, int offset);

    void appendGuidArray(byte[][] guids, int offset, int length);

    void appendInt2(short value);

    void appendInt2Array(short[] values);

    void appendInt2Array(short[] values, int offset, int length);

    void appendInt4(int value);

    void appendInt4Array(int[] values);

    void appendInt4Array(int[] values, int offset, int length);

    void appendInt8(long value);

    void appendInt8Array(long[] values);

    void appendInt8Array(long[] values, int offset, int length);

    void appendMsg(TipcMsg msg);

    void appendMsgArray(TipcMsg[] msgs);

    void appendMsgArray(TipcMsg[] msgs, int offset, int length);

    void appendMsgId(byte[] msgId, int offset);

    void appendMsgIdArray(byte[][] msgIds, int offset, int length);

    void appendObject(Object value) throws TipcIOException;

    void appendReal4(float value);

    void appendReal4Array(float[] values);

    void appendReal4Array(float[] values, int offset, int length);

    void appendReal8(double value);

    void appendReal8Array(double[] values);

    void appendReal8Array(double[] values, int offset, int length);

    void appendStr(String value);

    void appendStrArray(String[] values);

    void appendStrArray(String[] values, int offset, int length);

    void appendTimestamp(double timestamp);

    void appendTimestampArray(double[] timestamps);

    void appendUnknown(int type) throws TipcException;

    void appendUtf8(String value);

    void appendUtf8Array(String[] values);

    void appendUtf8Array(String[] values, int offset, int length);

    void appendXml(TutXml xml);

    /**
     * Message-level operations. ack, decrypt, encrypt, destroy, deleteCurrent, deleteField and
     * deleteNamedField declare TipcException, while deleteProp declares none and reports through
     * its boolean result instead.
     */
    void ack() throws TipcException;

    Object clone();

    TipcMsg decrypt() throws TipcException;

    void deleteCurrent() throws TipcException;

    void deleteField(int index) throws TipcException;

    boolean deleteProp(int prop);

    void deleteNamedField(String name) throws TipcException;

    void destroy() throws TipcException;

    TipcMsg encrypt() throws TipcException;

    boolean existsNamed(String name) throws TipcException;

    void generateMessageId();

    double getArrivalTimestamp();

    boolean getCompression();

    String getCorrelationId();

    /**
     * getCurrent and setCurrent read and set an int index. deleteCurrent, getNameCurrent,
     * setNameCurrent and the getCurrentField* queries take no index of their own, so they act on
     * whatever field this one selects.
     */
    int getCurrent();

    int getCurrentFieldCharFormat() throws TipcException;

    int getCurrentFieldIntFormat() throws TipcException;

    boolean getCurrentFieldKnown() throws TipcException;

    int getCurrentFieldRealFormat() throws TipcException;

    int getDeliveryMode();

    double getDeliveryTimeout();

    String getDest();

    TipcMsgEnumerator getEnumerator() throws TipcException;

    double getExpiration();

    int getLbMode();

    boolean getLocalDelivery();

    String getMessageId();

    String getNameCurrent() throws TipcException;

    /**
     * getNamed* look a field up by name and return it as the typed Java value. getNamedObject
     * declares plain Exception, the broadest checked type in the interface, so its callers must
     * catch or declare Exception.
     */
    byte[] getNamedBinary(String name) throws TipcException;

    boolean getNamedBool(String name) throws TipcException;

    boolean[] getNamedBoolArray(String name) throws TipcException;

    byte getNamedByte(String name) throws TipcException;

    char getNamedChar(String name) throws TipcException;

    /**
     * getNamedChar returns a Java char and getNamedCharByte a byte, matching the two addNamedChar
     * overloads.
     */
    byte getNamedCharByte(String name) throws TipcException;

    boolean getNamedFieldKnown(String name) throws TipcException;

    byte[] getNamedGuid(String name) throws TipcException;

    byte[][] getNamedGuidArray(String name) throws TipcException;

    short getNamedInt2(String name) throws TipcException;

    short[] getNamedInt2Array(String name) throws TipcException;

    int getNamedInt4(String name) throws TipcException;

    int[] getNamedInt4Array(String name) throws TipcException;

    long getNamedInt8(String name) throws TipcException;

    long[] getNamedInt8Array(String name) throws TipcException;

    TipcMsg getNamedMsg(String name) throws TipcException;

    TipcMsg[] getNamedMsgArray(String name) throws TipcException;

    byte[] getNamedMsgId(String name) throws TipcException;

    byte[][] getNamedMsgIdArray(String name) throws TipcException;

    Object getNamedObject(String name) throws Exception;

    float getNamedReal4(String name) throws TipcException;

    float[] getNamedReal4Array(String name) throws TipcException;

    double getNamedReal8(String name) throws TipcException;

    double[] getNamedReal8Array(String name) throws TipcException;

    String getNamedStr(String name) throws TipcException;

    String[] getNamedStrArray(String name) throws TipcException;

    double getNamedTimestamp(String name) throws TipcException;

    double[] getNamedTimestampArray(String name) throws TipcException;

    /**
     * getNamedUnknown and nextUnknown return only a boolean, matching the writers that store a
     * type code without a value.
     */
    boolean getNamedUnknown(String name) throws TipcException;

    String getNamedUtf8(String name) throws TipcException;

    String[] getNamedUtf8Array(String name) throws TipcException;

    TutXml getNamedXml(String name) throws TipcException;

    int getNumFields();

    int getPacketSize();

    short getPriority();

    /**
     * Generic property access keyed by an int prop code. It offers five value shapes: binary, int,
     * short, String and String array. setPropBinary and setPropStrArray take an offset and a
     * length, like the array field writers.
     */
    byte[] getPropBinary(int prop) throws TipcException;

    int getPropInt(int prop) throws TipcException;

    short getPropShort(int prop) throws TipcException;

    String getPropStr(int prop) throws TipcException;

    String[] getPropStrArray(int prop) throws TipcException;

    boolean getReadOnly();

    String getReplyTo();

    String getSender();

    double getSenderTimestamp();

    int getSeqNum();

    String getStreamID();

    TipcMt getType();

    int getTypeNamed(String name) throws TipcException;

    int getUserProp();

    /**
     * next* readers take fields in order. Most array types have two forms: one returns an array,
     * and the other takes a caller buffer and a starting offset and returns an int.
     * nextTimestampArray has only the returning form.
     */
    byte[] nextBinary() throws TipcException;

    int nextBinary(byte[] buffer, int offset) throws TipcException;

    boolean nextBool() throws TipcException;

    boolean[] nextBoolArray() throws TipcException;

    int nextBoolArray(boolean[] buffer, int offset) throws TipcException;

    byte nextByte() throws TipcException;

    char nextChar() throws TipcException;

    byte nextCharByte() throws TipcException;

    byte[] nextGuid() throws TipcException;

    byte[][] nextGuidArray() throws TipcException;

    int nextGuidArray(byte[][] buffer, int offset) throws TipcException;

    short nextInt2() throws TipcException;

    short[] nextInt2Array() throws TipcException;

    int nextInt2Array(short[] buffer, int offset) throws TipcException;

    int nextInt4() throws TipcException;

    int[] nextInt4Array() throws TipcException;

    int nextInt4Array(int[] buffer, int offset) throws TipcException;

    long nextInt8() throws TipcException;

    long[] nextInt8Array() throws TipcException;

    int nextInt8Array(long[] buffer, int offset) throws TipcException;

    TipcMsg nextMsg() throws TipcException;

    TipcMsg[] nextMsgArray() throws TipcException;

    int nextMsgArray(TipcMsg[] buffer, int offset) throws TipcException;

    byte[] nextMsgId() throws TipcException;

    byte[][] nextMsgIdArray() throws TipcException;

    int nextMsgIdArray(byte[][] buffer, int offset) throws TipcException;

    /**
     * Declares plain Exception, like getNamedObject.
     */
    Object nextObject() throws Exception;

    float nextReal4() throws TipcException;

    float[] nextReal4Array() throws TipcException;

    int nextReal4Array(float[] buffer, int offset) throws TipcException;

    double nextReal8() throws TipcException;

    double[] nextReal8Array() throws TipcException;

    int nextReal8Array(double[] buffer, int offset) throws TipcException;

    String nextStr() throws TipcException;

    String[] nextStrArray() throws TipcException;

    int nextStrArray(String[] buffer, int offset) throws TipcException;

    double nextTimestamp() throws TipcException;

    double[] nextTimestampArray() throws TipcException;

    int nextType() throws TipcException;

    boolean nextUnknown() throws TipcException;

    String nextUtf8() throws TipcException;

    String[] nextUtf8Array() throws TipcException;

    int nextUtf8Array(String[] buffer, int offset) throws TipcException;

    TutXml nextXml() throws TipcException;

    /**
     * Three print overloads, writing to no stream argument, to a PrintStream or to a PrintWriter;
     * none declares a checked exception.
     */
    void print();

    void print(PrintStream out);

    void print(PrintWriter out);

    /**
     * Most header setters declare TipcBadArgumentException. setCompression, setDest,
     * setLocalDelivery, setPriority, setSender, setSeqNum and setUserProp declare no checked
     * exception, so a bad value passed to them cannot surface as one.
     */
    void setArrivalTimestamp(double timestamp) throws TipcBadArgumentException;

    void setCompression(boolean compression);

    void setCorrelationId(String correlationId) throws TipcBadArgumentException;

    void setCurrent(int index) throws TipcException;

    void setDeliveryMode(int deliveryMode) throws TipcBadArgumentException;

    void setDeliveryTimeout(double timeout) throws TipcBadArgumentException;

    void setDest(String dest);

    void setExpiration(double expiration) throws TipcBadArgumentException;

    void setLbMode(int lbMode) throws TipcBadArgumentException;

    void setLocalDelivery(boolean localDelivery);

    void setNameCurrent(String name) throws TipcException;

    void setNumFields(int numFields) throws TipcBadArgumentException;

    void setPriority(short priority);

    void setPropBinary(int prop, byte[] value, int offset, int length) throws TipcException;

    void setPropInt(int prop, int value) throws TipcException;

    void setPropShort(int prop, short value) throws TipcException;

    void setPropStr(int prop, String value) throws TipcException;

    void setPropStrArray(int prop, String[] values, int offset, int length) throws TipcException;

    void setReplyTo(String replyTo) throws TipcBadArgumentException;

    void setSender(String sender);

    void setSenderTimestamp(double timestamp) throws TipcBadArgumentException;

    void setSeqNum(int seqNum);

    void setStreamID(String streamId) throws TipcException;

    void setType(TipcMt type) throws TipcBadArgumentException;

    void setUserProp(int userProp);

    byte[] toByteArray() throws TipcException;

    /**
     * updateNamed* mirror addNamed* one for one with the same parameters, including the
     * whole-array timestamp form; only addNamedUnknown has no update counterpart.
     */
    void updateNamedBinary(String name, byte[] value, int offset, int length) throws TipcException;

    void updateNamedBool(String name, boolean value) throws TipcException;

    void updateNamedBoolArray(String name, boolean[] values, int offset, int length) throws TipcException;

    void updateNamedByte(String name, byte value) throws TipcException;

    void updateNamedChar(String name, byte value) throws TipcException;

    void updateNamedChar(String name, char value) throws TipcException;

    void updateNamedGuid(String name, byte[] guid, int offset) throws TipcException;

    void updateNamedGuidArray(String name, byte[][] guids, int offset, int length) throws TipcException;

    void updateNamedInt2(String name, short value) throws TipcException;

    void updateNamedInt2Array(String name, short[] values, int offset, int length) throws TipcException;

    void updateNamedInt4(String name, int value) throws TipcException;

    void updateNamedInt4Array(String name, int[] values, int offset, int length) throws TipcException;

    void updateNamedInt8(String name, long value) throws TipcException;

    void updateNamedInt8Array(String name, long[] values, int offset, int length) throws TipcException;

    void updateNamedMsg(String name, TipcMsg msg) throws TipcException;

    void updateNamedMsgArray(String name, TipcMsg[] msgs, int offset, int length) throws TipcException;

    void updateNamedMsgId(String name, byte[] msgId, int offset) throws TipcException;

    void updateNamedMsgIdArray(String name, byte[][] msgIds, int offset, int length) throws TipcException;

    void updateNamedObject(String name, Object value) throws TipcException;

    void updateNamedReal4(String name, float value) throws TipcException;

    void updateNamedReal4Array(String name, float[] values, int offset, int length) throws TipcException;

    void updateNamedReal8(String name, double value) throws TipcException;

    void updateNamedReal8Array(String name, double[] values, int offset, int length) throws TipcException;

    void updateNamedStr(String name, String value) throws TipcException;

    void updateNamedStrArray(String name, String[] values, int offset, int length) throws TipcException;

    void updateNamedTimestamp(String name, double timestamp) throws TipcException;

    void updateNamedTimestampArray(String name, double[] timestamps) throws TipcException;

    void updateNamedUtf8(String name, String value) throws TipcException;

    void updateNamedUtf8Array(String name, String[] values, int offset, int length) throws TipcException;

    void updateNamedXml(String name, TutXml xml) throws TipcException;
}
