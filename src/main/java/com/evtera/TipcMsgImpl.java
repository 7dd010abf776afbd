/*
 * Holds one message as header values, a property map sorted by id and an ordered list of typed
 * fields, and turns it into one wire packet and back. Fields are added by the append methods
 * (unnamed) or the addNamed methods (unique name), read by name or in order from the current
 * position that each next method advances, and replaced by update. toByteArray writes the body
 * after 64 reserved bytes, may deflate it, then writes the header over those bytes. parse reads
 * the header, inflates if flagged, then reads strings, properties and fields, converting from the
 * sender's formats. Array, message and XML values are copied in and out.
 */
package com.evtera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * A message: a header, properties and typed fields, optionally named, read in order from a
 * current position. On the wire a message is one packet, which Java writes with big-endian ints,
 * IEEE reals and ASCII chars; a packet in another format is converted by WireBlock as it is read.
 * Everything is padded to ProtocolConstants.ALIGN (8) from the packet's start:
 * <pre>
 *  0 int4  packet size, these 4 bytes included    4 int2  PROTOCOL_VERSION
 *  6 int1  flags: 1 compressed, 2 local delivery   7 int1  delivery mode
 *  8 int4  type number    12 int4 number of fields  16 int4 seq num   20 int4 user prop
 * 24 int2  priority       26 int2 lb mode            28 int4 body size before compression, or 0
 * 32 real8 delivery timeout, 40 expiration, 48 sender timestamp, 56 arrival timestamp
 * 64 body (deflated when compressed): int4 mask of the header strings present (1 dest, 2 sender,
 *    4 correlation id, 8 reply-to, 16 message id, 32 stream id), int4 number of properties,
 *    those strings (0-terminated); each property: int2 id, int2 field type, int4 value size,
 *    value; each field: int2 type, int1 flags (1 named, 2 has a value), int1 0, int4 value size,
 *    name (0-terminated) if named, value if it has one.
 * </pre>
 * Values: char as 1 to 3 UTF-8 bytes; str, utf8 and xml 0-terminated; str and utf8 arrays an
 * int4 count then the strings; bool int4 1 or 0; other arrays their elements back to back; msg a
 * whole packet; msg arrays an int4 count, int4 0, then the packets.
 */
class TipcMsgImpl implements TipcMsg {
    /**
     * Header length in bytes. toByteArray reserves exactly this many before the body and later
     * writes 64 bytes back over them, and parse refuses any packet shorter than this. Being a
     * multiple of ALIGN, it leaves the body starting aligned.
     */
    private static final int HEADER_SIZE = 64;
    /**
     * Bits of header byte 6. parse tests each with a mask, so any other bits in that byte are
     * ignored on reading.
     */
    private static final int FLAG_COMPRESSED = 1;
    private static final int FLAG_LOCAL_DELIVERY = 2;
    /**
     * Bits of the flags byte that follows each field's type. A field with neither bit is an
     * unnamed field with no value, and its size word stays 0.
     */
    private static final int FIELD_NAMED = 1;
    private static final int FIELD_VALUE = 2;

    /* Every field type code, ascending, and its name. */
    private static final int[] TYPES = {
	FT_CHAR, FT_BINARY, FT_STR, FT_STR_ARRAY, FT_INT2, FT_INT2_ARRAY, FT_INT4, FT_INT4_ARRAY,
	FT_INT8, FT_INT8_ARRAY, FT_REAL4, FT_REAL4_ARRAY, FT_REAL8, FT_REAL8_ARRAY, FT_REAL16,
	FT_REAL16_ARRAY, FT_MSG, FT_MSG_ARRAY, FT_GUID, FT_GUID_ARRAY, FT_MSGID, FT_MSGID_ARRAY,
	FT_XML, FT_TIMESTAMP, FT_TIMESTAMP_ARRAY, FT_UTF8, FT_UTF8_ARRAY, FT_BOOL, FT_BOOL_ARRAY,
	FT_BYTE};
    /**
     * Parallel to TYPES: typeName takes the name at the index that binarySearch finds in TYPES.
     * The two arrays must therefore keep the same order and length, and TYPES must stay ascending,
     * or the search can miss a code that is present.
     */
    private static final String[] TYPE_NAMES = {
	"char", "binary", "str", "str_array", "int2", "int2_array", "int4", "int4_array",
	"int8", "int8_array", "real4", "real4_array", "real8", "real8_array", "real16",
	"real16_array", "msg", "msg_array", "guid", "guid_array", "msgid", "msgid_array",
	"xml", "timestamp", "timestamp_array", "utf8", "utf8_array", "bool", "bool_array",
	"byte"};

    /**
     * One field. value is null for a field with a type and no value (an unknown field); the
     * formats are those its value was written in.
     */
    private static final class Field {
	/**
	 * Any code read off the wire is kept here, even one absent from TYPES. typeName then prints it
	 * as a number, and readValue holds its value as raw bytes.
	 */
	int type;
	String name;
	/**
	 * A box for scalars (Character, Byte, Short, Integer, Long, Float, Boolean, or Double for
	 * real8 and timestamps), an array for array types, a String, a TutXml or a TipcMsg. It is null
	 * when the field carries only its type.
	 */
	Object value;
	/**
	 * These are Java's formats for a field built here, and parse overwrites all three with the
	 * sender's. The value is already converted when stored, so these only answer the
	 * getCurrentField*Format queries. update builds a new Field, which resets them to these
	 * defaults.
	 */
	int intFormat = INT_BIG_ENDIAN;
	int realFormat = REAL_IEEE;
	int charFormat = CHAR_US_ASCII;

	/**
	 * Leaves the formats at Java's; clone and parse set them after construction.
	 */
	Field(int type, String name, Object value) {
	    this.type = type;
	    this.name = name;
	    this.value = value;
	}
    }

    /* The type number travels even when no type of that number is registered here. */
    private int typeNum;
    /**
     * Null when no type of typeNum was registered at lookup time; getType fills it in later.
     */
    private TipcMt type;
    private String dest;
    private String sender;
    private short priority;
    /**
     * Defaults for a message made with no type. The type constructor overwrites them from its
     * type, and parse overwrites them from the header.
     */
    private int deliveryMode = DELIVERY_BEST_EFFORT;
    private double deliveryTimeout = DELIVERY_TIMEOUT_UNSET;
    private int lbMode = LB_NONE;
    private int userProp;
    private int seqNum;
    /**
     * Chosen per message. toByteArray deflates the body only when this is set, and parse sets it
     * from the packet's flag.
     */
    private boolean compression;
    private boolean localDelivery;
    private String correlationId;
    private String replyTo;
    private double expiration;
    private double senderTimestamp;
    private double arrivalTimestamp;
    private String messageId;
    private String streamId;
    /**
     * Kept in wire order. Names among the fields are unique, because addNamed and setNameCurrent
     * refuse a second field of the same name; unnamed fields may repeat freely.
     */
    private ArrayList<Field> fields = new ArrayList<Field>();
    /* Property values are byte[], Integer, Short, String or String[]. */
    private TreeMap<Integer, Object> props = new TreeMap<Integer, Object>();
    /**
     * Index of the field the next method reads, from 0 to fields.size(). A value equal to the size
     * means past the last field, where currentField throws TipcMsgEomException. deleteField and
     * setNumFields adjust it.
     */
    private int current;

    /**
     * The connection the message was read from, set by that connection; ack goes through it.
     */
    TipcConnClient conn;

    /**
     * An empty message with no type, to be filled by readFrom.
     */
    TipcMsgImpl() {
    }

    /**
     * An empty message that takes its type's defaults.
     */
    TipcMsgImpl(TipcMt type) {
	// Every header default is taken from the type. dest, sender and the string ids stay null, and
	// there are no fields or properties. setType does not repeat this copy later.
	this.type = type;
	typeNum = type.getNum();
	priority = type.getPriority();
	deliveryMode = type.getDeliveryMode();
	deliveryTimeout = type.getDeliveryTimeout();
	lbMode = type.getLbMode();
	userProp = type.getUserProp();
	localDelivery = type.getLocalDelivery();
	compression = type.getCompression();
    }

    /**
     * Parses buf from its start with Java's formats.
     */
    TipcMsgImpl(byte[] buf, int length) throws TipcException {
	this(buf, 0, length, 0, 0);
    }

    /**
     * Parses the packet at buf[offset..offset+length), written in Java's formats.
     * bytesRemaining and flags are not used.
     */
    TipcMsgImpl(byte[] buf, int offset, int length, int bytesRemaining, int flags)
	throws TipcException {
	// The block covers buf[offset..offset+length). parse throws unless the block holds a whole
	// header and the packet's own size fits within length.
	parse(new WireBlock(buf, offset, length), INT_BIG_ENDIAN, REAL_IEEE, CHAR_US_ASCII);
    }

    /* Fields */

    private static String typeName(int type) {
	// binarySearch gives a negative index for a code absent from TYPES. Such a code prints as
	// "type " followed by the number, so error messages still name it.
	int i = Arrays.binarySearch(TYPES, type);
	return i >= 0 ? TYPE_NAMES[i] : "type " + type;
    }

    /**
     * A deep copy of a value, so that a message shares no value with its callers or its clones.
     */
    private static Object copy(Object v) {
	// Nested messages and XML are copied by their own clone. Strings and boxed values are
	// immutable and are returned as they are.
	if (v instanceof TipcMsg)
	    return ((TipcMsg) v).clone();
	if (v instanceof TutXml)
	    return ((TutXml) v).clone();
	// Null and other non-array values come back unchanged, which also ends the recursion for
	// object arrays.
	if (v == null || !v.getClass().isArray())
	    return v;
	// Builds an array of the same component type. Primitive arrays are copied in one arraycopy,
	// while object arrays recurse per element, so a byte[][] of ids gets fresh inner arrays and a
	// TipcMsg[] gets cloned messages.
	int n = Array.getLength(v);
	Object a = Array.newInstance(v.getClass().getComponentType(), n);
	if (v.getClass().getComponentType().isPrimitive())
	    System.arraycopy(v, 0, a, 0, n);
	else
	    for (int i = 0; i < n; i++)
		Array.set(a, i, copy(Array.get(v, i)));
	return a;
    }

    /* Copies of the ids ids[offset..offset+length), each of size bytes. */
    private static byte[][] ids(byte[][] ids, int offset, int length, int size) {
	// Arrays.copyOf to size makes each copy exactly size bytes long. A longer id loses its tail
	// and a shorter one is padded with zero bytes, so every stored id has the wire size.
	byte[][] a = new byte[length][];
	for (int i = 0; i < length; i++)
	    a[i] = Arrays.copyOf(ids[offset + i], size);
	return a;
    }

    private static TipcMsg[] msgs(TipcMsg[] msgs, int offset, int length) {
	// copyOfRange takes the slice and copy then clones each message in it, so the stored array
	// shares no message with the caller.
	return (TipcMsg[]) copy(Arrays.copyOfRange(msgs, offset, offset + length));
    }

    /* Copies values into buffer from offset and returns how many there were. */
    private static int fill(Object values, Object buffer, int offset) {
	// The stored values are copied before System.arraycopy, so message and array elements handed
	// out are not the ones held. arraycopy throws IndexOutOfBoundsException when buffer lacks n
	// slots from offset, and then writes nothing. The next method has already moved the position
	// past the field by that point.
	int n = Array.getLength(values);
	System.arraycopy(copy(values), 0, buffer, offset, n);
	return n;
    }

    /**
     * Uses standard Java serialization. Any IOException, including NotSerializableException for an
     * object that cannot be serialized, becomes a TipcIOException carrying its text.
     */
    private static byte[] serialize(Object value) throws TipcIOException {
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    ObjectOutputStream out = new ObjectOutputStream(bytes);
	    out.writeObject(value);
	    out.close();
	    return bytes.toByteArray();
	} catch (IOException e) {
	    throw new TipcIOException("cannot serialize object: " + e);
	}
    }

    private static Object deserialize(byte[] bytes) throws Exception {
	// Failures such as ClassNotFoundException, or bytes that are not a serialization stream, pass
	// through unwrapped. That is why the object getters throw Exception.
	return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    }

    private void add(int type, String name, Object value) {
	// Appends at the end with no name check. The append methods call it with a null name, so
	// unnamed fields never clash.
	fields.add(new Field(type, name, value));
    }

    private Field find(String name) {
	// Scans linearly in field order and skips unnamed fields. A null name therefore never matches.
	for (Field f : fields)
	    if (f.name != null && f.name.equals(name))
		return f;
	return null;
    }

    /**
     * Works like find, except that a missing name throws TipcMsgUnknownFieldException instead of
     * returning null.
     */
    private Field named(String name) throws TipcException {
	Field f = find(name);
	if (f == null)
	    throw new TipcMsgUnknownFieldException("no field named " + name);
	return f;
    }

    /* The value of f, which must be of the given type and hold a value. */
    private static Object value(Field f, int type) throws TipcMsgBadFieldException {
	// The type is checked before the value. An unknown field of the wrong type reports the type
	// mismatch; only a field of the right type with no value reports the missing value.
	if (f.type != type)
	    throw new TipcMsgBadFieldException("field is " + typeName(f.type) + ", not " + typeName(type));
	if (f.value == null)
	    throw new TipcMsgBadFieldException("field of type " + typeName(type) + " has no value");
	return f.value;
    }

    private Object named(String name, int type) throws TipcException {
	return value(named(name), type);
    }

    private Field currentField() throws TipcException {
	// Does not move the position; callers that consume the field advance it themselves.
	if (current >= fields.size())
	    throw new TipcMsgEomException("no field at position " + current);
	return fields.get(current);
    }

    /* The value of the current field, which must be of the given type; then moves past it. */
    private Object next(int type) throws TipcException {
	// current moves only after value returns. A type mismatch or a missing value leaves the
	// position on the same field, so it can be read again with a different next method.
	Object v = value(currentField(), type);
	current++;
	return v;
    }

    private void addNamed(String name, int type, Object value) throws TipcException {
	// A null name is refused because null marks an unnamed field. A duplicate name is refused so
	// that find and named always resolve to exactly one field.
	if (name == null)
	    throw new TipcBadArgumentException("field name is null");
	if (find(name) != null)
	    throw new TipcAlreadyExistsException("field " + name + " already exists");
	add(type, name, value);
    }

    /* Gives the named field, which must be of the given type, a new value. */
    private void update(String name, int type, Object value) throws TipcException {
	// Only an existing field of the same type can be updated; changing a field's type means
	// deleting it and adding it again.
	Field f = named(name);
	if (f.type != type)
	    throw new TipcMsgBadFieldException("field " + name + " is " + typeName(f.type) + ", not " + typeName(type));
	// A new Field replaces the old one at its index, so the field keeps its place and name. Its
	// formats go back to Java's defaults, and an unknown field becomes known.
	fields.set(fields.indexOf(f), new Field(type, name, value));
    }

    public void addNamedBinary(String name, byte[] value, int offset, int length) throws TipcException {
	// copyOfRange copies value[offset..offset+length). For a 10-byte array with offset 2 and
	// length 3, it keeps bytes 2, 3 and 4. A range reaching past the end is padded with zeros, and
	// an offset beyond the array throws.
	addNamed(name, FT_BINARY, Arrays.copyOfRange(value, offset, offset + length));
    }

    public void addNamedBool(String name, boolean value) throws TipcException {
	addNamed(name, FT_BOOL, Boolean.valueOf(value));
    }

    public void addNamedBoolArray(String name, boolean[] values, int offset, int length) throws TipcException {
	addNamed(name, FT_BOOL_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void addNamedByte(String name, byte value) throws TipcException {
	addNamed(name, FT_BYTE, Byte.valueOf(value));
    }

    public void addNamedChar(String name, byte value) throws TipcException {
	// The byte is taken as unsigned: (byte) -23 becomes 233, the char U+00E9, rather than a
	// negative code.
	addNamed(name, FT_CHAR, Character.valueOf((char) (value & 0xff)));
    }

    public void addNamedChar(String name, char value) throws TipcException {
	addNamed(name, FT_CHAR, Character.valueOf(value));
    }

    public void addNamedGuid(String name, byte[] guid, int offset) throws TipcException {
	// Always stores SIZEOF_GUID bytes from offset, whatever the array's length; bytes past its end
	// come out as zeros.
	addNamed(name, FT_GUID, Arrays.copyOfRange(guid, offset, offset + ProtocolConstants.SIZEOF_GUID));
    }

    public void addNamedGuidArray(String name, byte[][] guids, int offset, int length) throws TipcException {
	addNamed(name, FT_GUID_ARRAY, ids(guids, offset, length, ProtocolConstants.SIZEOF_GUID));
    }

    public void addNamedInt2(String name, short value) throws TipcException {
	addNamed(name, FT_INT2, Short.valueOf(value));
    }

    public void addNamedInt2Array(String name, short[] values, int offset, int length) throws TipcException {
	addNamed(name, FT_INT2_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void addNamedInt4(String name, int value) throws TipcException {
	addNamed(name, FT_INT4, Integer.valueOf(value));
    }

    public void addNamedInt4Array(String name, int[] values, int offset, int length) throws TipcException {
	addNamed(name, FT_INT4_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void addNamedInt8(String name, long value) throws TipcException {
	addNamed(name, FT_INT8, Long.valueOf(value));
    }

    public void addNamedInt8Array(String name, long[] values, int offset, int length) throws TipcException {
	addNamed(name, FT_INT8_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void addNamedMsg(String name, TipcMsg msg) throws TipcException {
	// The message is cloned on the way in, so later changes to the caller's message do not reach
	// this field.
	addNamed(name, FT_MSG, msg.clone());
    }

    public void addNamedMsgArray(String name, TipcMsg[] msgs, int offset, int length) throws TipcException {
	addNamed(name, FT_MSG_ARRAY, msgs(msgs, offset, length));
    }

    public void addNamedMsgId(String name, byte[] msgId, int offset) throws TipcException {
	addNamed(name, FT_MSGID, Arrays.copyOfRange(msgId, offset, offset + ProtocolConstants.SIZEOF_MSGID));
    }

    public void addNamedMsgIdArray(String name, byte[][] msgIds, int offset, int length) throws TipcException {
	addNamed(name, FT_MSGID_ARRAY, ids(msgIds, offset, length, ProtocolConstants.SIZEOF_MSGID));
    }

    /**
     * An object travels as a binary field holding its Java serialization.
     */
    public void addNamedObject(String name, Object value) throws TipcException {
	// The object is serialized at once, so later changes to it are not seen. getNamedBinary on the
	// same name returns the serialized bytes.
	addNamed(name, FT_BINARY, serialize(value));
    }

    public void addNamedReal4(String name, float value) throws TipcException {
	addNamed(name, FT_REAL4, Float.valueOf(value));
    }

    public void addNamedReal4Array(String name, float[] values, int offset, int length) throws TipcException {
	addNamed(name, FT_REAL4_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void addNamedReal8(String name, double value) throws TipcException {
	addNamed(name, FT_REAL8, Double.valueOf(value));
    }

    public void addNamedReal8Array(String name, double[] values, int offset, int length) throws TipcException {
	addNamed(name, FT_REAL8_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void addNamedStr(String name, String value) throws TipcException {
	addNamed(name, FT_STR, value);
    }

    public void addNamedStrArray(String name, String[] values, int offset, int length) throws TipcException {
	addNamed(name, FT_STR_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void addNamedTimestamp(String name, double timestamp) throws TipcException {
	addNamed(name, FT_TIMESTAMP, Double.valueOf(timestamp));
    }

    public void addNamedTimestampArray(String name, double[] timestamps) throws TipcException {
	// Takes the whole array, with no offset or length, and stores a copy.
	addNamed(name, FT_TIMESTAMP_ARRAY, timestamps.clone());
    }

    public void addNamedUnknown(String name, int type) throws TipcException {
	// Only a code listed in TYPES is accepted here, whereas codes read off the wire are kept as
	// they come.
	if (Arrays.binarySearch(TYPES, type) < 0)
	    throw new TipcBadArgumentException("invalid field type " + type);
	addNamed(name, type, null);
    }

    public void addNamedUtf8(String name, String value) throws TipcException {
	addNamed(name, FT_UTF8, value);
    }

    public void addNamedUtf8Array(String name, String[] values, int offset, int length) throws TipcException {
	addNamed(name, FT_UTF8_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void addNamedXml(String name, TutXml xml) throws TipcException {
	addNamed(name, FT_XML, xml.clone());
    }

    public void appendBinary(byte[] value) {
	appendBinary(value, 0, value.length);
    }

    public void appendBinary(byte[] value, int offset, int length) {
	// The field is unnamed. Any number of such fields may share a type, and they can be reached
	// only through the position.
	add(FT_BINARY, null, Arrays.copyOfRange(value, offset, offset + length));
    }

    public void appendBool(boolean value) {
	add(FT_BOOL, null, Boolean.valueOf(value));
    }

    public void appendBoolArray(boolean[] values) {
	appendBoolArray(values, 0, values.length);
    }

    public void appendBoolArray(boolean[] values, int offset, int length) {
	add(FT_BOOL_ARRAY, null, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void appendByte(byte value) {
	add(FT_BYTE, null, Byte.valueOf(value));
    }

    public void appendChar(byte value) {
	add(FT_CHAR, null, Character.valueOf((char) (value & 0xff)));
    }

    public void appendChar(char value) {
	add(FT_CHAR, null, Character.valueOf(value));
    }

    public void appendGuid(byte[] guid, int offset) {
	add(FT_GUID, null, Arrays.copyOfRange(guid, offset, offset + ProtocolConstants.SIZEOF_GUID));
    }

    public void appendGuidArray(byte[][] guids, int offset, int length) {
	add(FT_GUID_ARRAY, null, ids(guids, offset, length, ProtocolConstants.SIZEOF_GUID));
    }

    public void appendInt2(short value) {
	add(FT_INT2, null, Short.valueOf(value));
    }

    public void appendInt2Array(short[] values) {
	appendInt2Array(values, 0, values.length);
    }

    public void appendInt2Array(short[] values, int offset, int length) {
	add(FT_INT2_ARRAY, null, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void appendInt4(int value) {
	add(FT_INT4, null, Integer.valueOf(value));
    }

    public void appendInt4Array(int[] values) {
	appendInt4Array(values, 0, values.length);
    }

    public void appendInt4Array(int[] values, int offset, int length) {
	add(FT_INT4_ARRAY, null, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void appendInt8(long value) {
	add(FT_INT8, null, Long.valueOf(value));
    }

    public void appendInt8Array(long[] values) {
	appendInt8Array(values, 0, values.length);
    }

    public void appendInt8Array(long[] values, int offset, int length) {
	add(FT_INT8_ARRAY, null, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void appendMsg(TipcMsg msg) {
	// Cloned like addNamedMsg, so the stored message is independent of msg.
	add(FT_MSG, null, msg.clone());
    }

    public void appendMsgArray(TipcMsg[] msgs) {
	appendMsgArray(msgs, 0, msgs.length);
    }

    public void appendMsgArray(TipcMsg[] msgs, int offset, int length) {
	add(FT_MSG_ARRAY, null, msgs(msgs, offset, length));
    }

    public void appendMsgId(byte[] msgId, int offset) {
	add(FT_MSGID, null, Arrays.copyOfRange(msgId, offset, offset + ProtocolConstants.SIZEOF_MSGID));
    }

    public void appendMsgIdArray(byte[][] msgIds, int offset, int length) {
	add(FT_MSGID_ARRAY, null, ids(msgIds, offset, length, ProtocolConstants.SIZEOF_MSGID));
    }

    public void appendObject(Object value) throws TipcIOException {
	// Read back with nextObject, which deserializes the bytes; nextBinary gives the raw serialized
	// bytes instead.
	add(FT_BINARY, null, serialize(value));
    }

    public void appendReal4(float value) {
	add(FT_REAL4, null, Float.valueOf(value));
    }

    public void appendReal4Array(float[] values) {
	appendReal4Array(values, 0, values.length);
    }

    public void appendReal4Array(float[] values, int offset, int length) {
	add(FT_REAL4_ARRAY, null, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void appendReal8(double value) {
	add(FT_REAL8, null, Double.valueOf(value));
    }

    public void appendReal8Array(double[] values) {
	appendReal8Array(values, 0, values.length);
    }

    public void appendReal8Array(double[] values, int offset, int length) {
	add(FT_REAL8_ARRAY, null, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void appendStr(String value) {
	add(FT_STR, null, value);
    }

    public void appendStrArray(String[] values) {
	appendStrArray(values, 0, values.length);
    }

    public void appendStrArray(String[] values, int offset, int length) {
	add(FT_STR_ARRAY, null, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void appendTimestamp(double timestamp) {
	add(FT_TIMESTAMP, null, Double.valueOf(timestamp));
    }

    public void appendTimestampArray(double[] timestamps) {
	add(FT_TIMESTAMP_ARRAY, null, timestamps.clone());
    }

    /**
     * Appends a field with a type and no value.
     */
    public void appendUnknown(int type) throws TipcException {
	// A null value makes this an unknown field. It is written with its type but without the value
	// bit, and every next method except nextUnknown and nextType throws on it.
	if (Arrays.binarySearch(TYPES, type) < 0)
	    throw new TipcBadArgumentException("invalid field type " + type);
	add(type, null, null);
    }

    public void appendUtf8(String value) {
	add(FT_UTF8, null, value);
    }

    public void appendUtf8Array(String[] values) {
	appendUtf8Array(values, 0, values.length);
    }

    public void appendUtf8Array(String[] values, int offset, int length) {
	add(FT_UTF8_ARRAY, null, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void appendXml(TutXml xml) {
	add(FT_XML, null, xml.clone());
    }

    public void deleteCurrent() throws TipcException {
	// currentField is called only for its check, so deleting at the end throws
	// TipcMsgEomException. current is left as it is, which puts the field that followed at the
	// position.
	currentField();
	fields.remove(current);
    }

    public void deleteField(int index) throws TipcException {
	// Accepts indexes 0 to fields.size() - 1. Deleting a field before the position shifts the
	// position down so it stays on the same field: with current 3, deleting index 1 makes it 2.
	// Deleting the current field leaves current on the field that followed.
	if (index < 0 || index >= fields.size())
	    throw new TipcBadArgumentException("no field at index " + index);
	fields.remove(index);
	if (index < current)
	    current--;
    }

    public void deleteNamedField(String name) throws TipcException {
	// Field has no equals of its own, so indexOf matches the very object that named returned.
	deleteField(fields.indexOf(named(name)));
    }

    public boolean existsNamed(String name) throws TipcException {
	return find(name) != null;
    }

    public int getCurrent() {
	return current;
    }

    public void setCurrent(int index) throws TipcException {
	// fields.size() is allowed; it places the position past the last field, where the next methods
	// throw.
	if (index < 0 || index > fields.size())
	    throw new TipcBadArgumentException("no field at index " + index);
	current = index;
    }

    public int getCurrentFieldCharFormat() throws TipcException {
	// These report the formats the current field's value arrived in, not the form in which it is
	// held now.
	return currentField().charFormat;
    }

    public int getCurrentFieldIntFormat() throws TipcException {
	return currentField().intFormat;
    }

    public int getCurrentFieldRealFormat() throws TipcException {
	return currentField().realFormat;
    }

    public boolean getCurrentFieldKnown() throws TipcException {
	// False for a field added by appendUnknown or addNamedUnknown, or read from a packet without
	// the value bit.
	return currentField().value != null;
    }

    public String getNameCurrent() throws TipcException {
	return currentField().name;
    }

    public void setNameCurrent(String name) throws TipcException {
	Field f = currentField();
	// Renaming a field to its own name passes, since the field found is f itself. A null name
	// makes the field unnamed and is never checked.
	if (name != null && find(name) != null && find(name) != f)
	    throw new TipcAlreadyExistsException("field " + name + " already exists");
	f.name = name;
    }

    public int getNumFields() {
	return fields.size();
    }

    /**
     * Keeps the first numFields fields; it cannot add fields.
     */
    public void setNumFields(int numFields) throws TipcBadArgumentException {
	// Only shrinking is possible: fields from numFields on are removed from the end, and current
	// is clamped. With 5 fields, current 4 and numFields 2, current becomes 2, the end.
	if (numFields < 0 || numFields > fields.size())
	    throw new TipcBadArgumentException("invalid number of fields " + numFields);
	while (fields.size() > numFields)
	    fields.remove(fields.size() - 1);
	current = Math.min(current, numFields);
    }

    public int getTypeNamed(String name) throws TipcException {
	return named(name).type;
    }

    public boolean getNamedFieldKnown(String name) throws TipcException {
	return named(name).value != null;
    }

    /**
     * True for a field with no value; a field that holds a value throws TipcMsgBadFieldException.
     */
    public boolean getNamedUnknown(String name) throws TipcException {
	// Unlike getNamedFieldKnown, this answers only for unknown fields and throws for a field that
	// holds a value.
	Field f = named(name);
	if (f.value != null)
	    throw new TipcMsgBadFieldException("field " + name + " has a value");
	return true;
    }

    public byte[] getNamedBinary(String name) throws TipcException {
	// Each array getter returns a copy, so changing the result leaves the field unchanged.
	return (byte[]) copy(named(name, FT_BINARY));
    }

    public boolean getNamedBool(String name) throws TipcException {
	return ((Boolean) named(name, FT_BOOL)).booleanValue();
    }

    public boolean[] getNamedBoolArray(String name) throws TipcException {
	return (boolean[]) copy(named(name, FT_BOOL_ARRAY));
    }

    public byte getNamedByte(String name) throws TipcException {
	return ((Byte) named(name, FT_BYTE)).byteValue();
    }

    public char getNamedChar(String name) throws TipcException {
	return ((Character) named(name, FT_CHAR)).charValue();
    }

    public byte getNamedCharByte(String name) throws TipcException {
	// Keeps the low 8 bits of the char. U+00E9 returns (byte) -23, and a char above U+00FF loses
	// its high byte.
	return (byte) getNamedChar(name);
    }

    public byte[] getNamedGuid(String name) throws TipcException {
	return (byte[]) copy(named(name, FT_GUID));
    }

    public byte[][] getNamedGuidArray(String name) throws TipcException {
	return (byte[][]) copy(named(name, FT_GUID_ARRAY));
    }

    public short getNamedInt2(String name) throws TipcException {
	return ((Short) named(name, FT_INT2)).shortValue();
    }

    public short[] getNamedInt2Array(String name) throws TipcException {
	return (short[]) copy(named(name, FT_INT2_ARRAY));
    }

    public int getNamedInt4(String name) throws TipcException {
	return ((Integer) named(name, FT_INT4)).intValue();
    }

    public int[] getNamedInt4Array(String name) throws TipcException {
	return (int[]) copy(named(name, FT_INT4_ARRAY));
    }

    public long getNamedInt8(String name) throws TipcException {
	return ((Long) named(name, FT_INT8)).longValue();
    }

    public long[] getNamedInt8Array(String name) throws TipcException {
	return (long[]) copy(named(name, FT_INT8_ARRAY));
    }

    public TipcMsg getNamedMsg(String name) throws TipcException {
	// The nested message is cloned, so a change to the returned message does not alter this field.
	return (TipcMsg) copy(named(name, FT_MSG));
    }

    public TipcMsg[] getNamedMsgArray(String name) throws TipcException {
	return (TipcMsg[]) copy(named(name, FT_MSG_ARRAY));
    }

    public byte[] getNamedMsgId(String name) throws TipcException {
	return (byte[]) copy(named(name, FT_MSGID));
    }

    public byte[][] getNamedMsgIdArray(String name) throws TipcException {
	return (byte[][]) copy(named(name, FT_MSGID_ARRAY));
    }

    public Object getNamedObject(String name) throws Exception {
	// The stored bytes are deserialized directly. Each call builds a new object, so no copy is
	// needed.
	return deserialize((byte[]) named(name, FT_BINARY));
    }

    public float getNamedReal4(String name) throws TipcException {
	return ((Float) named(name, FT_REAL4)).floatValue();
    }

    public float[] getNamedReal4Array(String name) throws TipcException {
	return (float[]) copy(named(name, FT_REAL4_ARRAY));
    }

    public double getNamedReal8(String name) throws TipcException {
	return ((Double) named(name, FT_REAL8)).doubleValue();
    }

    public double[] getNamedReal8Array(String name) throws TipcException {
	return (double[]) copy(named(name, FT_REAL8_ARRAY));
    }

    public String getNamedStr(String name) throws TipcException {
	// Strings are returned as held, since they are immutable.
	return (String) named(name, FT_STR);
    }

    public String[] getNamedStrArray(String name) throws TipcException {
	return (String[]) copy(named(name, FT_STR_ARRAY));
    }

    public double getNamedTimestamp(String name) throws TipcException {
	return ((Double) named(name, FT_TIMESTAMP)).doubleValue();
    }

    public double[] getNamedTimestampArray(String name) throws TipcException {
	return (double[]) copy(named(name, FT_TIMESTAMP_ARRAY));
    }

    public String getNamedUtf8(String name) throws TipcException {
	return (String) named(name, FT_UTF8);
    }

    public String[] getNamedUtf8Array(String name) throws TipcException {
	return (String[]) copy(named(name, FT_UTF8_ARRAY));
    }

    public TutXml getNamedXml(String name) throws TipcException {
	return (TutXml) copy(named(name, FT_XML));
    }

    public byte[] nextBinary() throws TipcException {
	return (byte[]) copy(next(FT_BINARY));
    }

    public int nextBinary(byte[] buffer, int offset) throws TipcException {
	// Returns the number of elements written into buffer from offset.
	return fill(next(FT_BINARY), buffer, offset);
    }

    public boolean nextBool() throws TipcException {
	return ((Boolean) next(FT_BOOL)).booleanValue();
    }

    public boolean[] nextBoolArray() throws TipcException {
	return (boolean[]) copy(next(FT_BOOL_ARRAY));
    }

    public int nextBoolArray(boolean[] buffer, int offset) throws TipcException {
	return fill(next(FT_BOOL_ARRAY), buffer, offset);
    }

    public byte nextByte() throws TipcException {
	return ((Byte) next(FT_BYTE)).byteValue();
    }

    public char nextChar() throws TipcException {
	return ((Character) next(FT_CHAR)).charValue();
    }

    public byte nextCharByte() throws TipcException {
	return (byte) nextChar();
    }

    public byte[] nextGuid() throws TipcException {
	return (byte[]) copy(next(FT_GUID));
    }

    public byte[][] nextGuidArray() throws TipcException {
	return (byte[][]) copy(next(FT_GUID_ARRAY));
    }

    public int nextGuidArray(byte[][] buffer, int offset) throws TipcException {
	return fill(next(FT_GUID_ARRAY), buffer, offset);
    }

    public short nextInt2() throws TipcException {
	return ((Short) next(FT_INT2)).shortValue();
    }

    public short[] nextInt2Array() throws TipcException {
	return (short[]) copy(next(FT_INT2_ARRAY));
    }

    public int nextInt2Array(short[] buffer, int offset) throws TipcException {
	return fill(next(FT_INT2_ARRAY), buffer, offset);
    }

    public int nextInt4() throws TipcException {
	return ((Integer) next(FT_INT4)).intValue();
    }

    public int[] nextInt4Array() throws TipcException {
	return (int[]) copy(next(FT_INT4_ARRAY));
    }

    public int nextInt4Array(int[] buffer, int offset) throws TipcException {
	return fill(next(FT_INT4_ARRAY), buffer, offset);
    }

    public long nextInt8() throws TipcException {
	return ((Long) next(FT_INT8)).longValue();
    }

    public long[] nextInt8Array() throws TipcException {
	return (long[]) copy(next(FT_INT8_ARRAY));
    }

    public int nextInt8Array(long[] buffer, int offset) throws TipcException {
	return fill(next(FT_INT8_ARRAY), buffer, offset);
    }

    public TipcMsg nextMsg() throws TipcException {
	return (TipcMsg) copy(next(FT_MSG));
    }

    public TipcMsg[] nextMsgArray() throws TipcException {
	return (TipcMsg[]) copy(next(FT_MSG_ARRAY));
    }

    public int nextMsgArray(TipcMsg[] buffer, int offset) throws TipcException {
	return fill(next(FT_MSG_ARRAY), buffer, offset);
    }

    public byte[] nextMsgId() throws TipcException {
	return (byte[]) copy(next(FT_MSGID));
    }

    public byte[][] nextMsgIdArray() throws TipcException {
	return (byte[][]) copy(next(FT_MSGID_ARRAY));
    }

    public int nextMsgIdArray(byte[][] buffer, int offset) throws TipcException {
	return fill(next(FT_MSGID_ARRAY), buffer, offset);
    }

    public Object nextObject() throws Exception {
	return deserialize((byte[]) next(FT_BINARY));
    }

    public float nextReal4() throws TipcException {
	return ((Float) next(FT_REAL4)).floatValue();
    }

    public float[] nextReal4Array() throws TipcException {
	return (float[]) copy(next(FT_REAL4_ARRAY));
    }

    public int nextReal4Array(float[] buffer, int offset) throws TipcException {
	return fill(next(FT_REAL4_ARRAY), buffer, offset);
    }

    public double nextReal8() throws TipcException {
	return ((Double) next(FT_REAL8)).doubleValue();
    }

    public double[] nextReal8Array() throws TipcException {
	return (double[]) copy(next(FT_REAL8_ARRAY));
    }

    public int nextReal8Array(double[] buffer, int offset) throws TipcException {
	return fill(next(FT_REAL8_ARRAY), buffer, offset);
    }

    public String nextStr() throws TipcException {
	return (String) next(FT_STR);
    }

    public String[] nextStrArray() throws TipcException {
	return (String[]) copy(next(FT_STR_ARRAY));
    }

    public int nextStrArray(String[] buffer, int offset) throws TipcException {
	return fill(next(FT_STR_ARRAY), buffer, offset);
    }

    public double nextTimestamp() throws TipcException {
	return ((Double) next(FT_TIMESTAMP)).doubleValue();
    }

    public double[] nextTimestampArray() throws TipcException {
	return (double[]) copy(next(FT_TIMESTAMP_ARRAY));
    }

    /**
     * The type of the current field; the position does not move.
     */
    public int nextType() throws TipcException {
	// Also works on an unknown field. A reader can check the type here and then pick nextUnknown
	// or the matching next method.
	return currentField().type;
    }

    /**
     * Moves past a field with no value and returns true; a field that holds a value throws
     * TipcMsgBadFieldException.
     */
    public boolean nextUnknown() throws TipcException {
	// The only next method that accepts a field with no value; it moves the position just as the
	// others do.
	Field f = currentField();
	if (f.value != null)
	    throw new TipcMsgBadFieldException("field of type " + typeName(f.type) + " has a value");
	current++;
	return true;
    }

    public String nextUtf8() throws TipcException {
	return (String) next(FT_UTF8);
    }

    public String[] nextUtf8Array() throws TipcException {
	return (String[]) copy(next(FT_UTF8_ARRAY));
    }

    public int nextUtf8Array(String[] buffer, int offset) throws TipcException {
	return fill(next(FT_UTF8_ARRAY), buffer, offset);
    }

    public TutXml nextXml() throws TipcException {
	return (TutXml) copy(next(FT_XML));
    }

    public void updateNamedBinary(String name, byte[] value, int offset, int length) throws TipcException {
	update(name, FT_BINARY, Arrays.copyOfRange(value, offset, offset + length));
    }

    public void updateNamedBool(String name, boolean value) throws TipcException {
	update(name, FT_BOOL, Boolean.valueOf(value));
    }

    public void updateNamedBoolArray(String name, boolean[] values, int offset, int length) throws TipcException {
	update(name, FT_BOOL_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void updateNamedByte(String name, byte value) throws TipcException {
	update(name, FT_BYTE, Byte.valueOf(value));
    }

    public void updateNamedChar(String name, byte value) throws TipcException {
	update(name, FT_CHAR, Character.valueOf((char) (value & 0xff)));
    }

    public void updateNamedChar(String name, char value) throws TipcException {
	update(name, FT_CHAR, Character.valueOf(value));
    }

    public void updateNamedGuid(String name, byte[] guid, int offset) throws TipcException {
	update(name, FT_GUID, Arrays.copyOfRange(guid, offset, offset + ProtocolConstants.SIZEOF_GUID));
    }

    public void updateNamedGuidArray(String name, byte[][] guids, int offset, int length) throws TipcException {
	update(name, FT_GUID_ARRAY, ids(guids, offset, length, ProtocolConstants.SIZEOF_GUID));
    }

    public void updateNamedInt2(String name, short value) throws TipcException {
	update(name, FT_INT2, Short.valueOf(value));
    }

    public void updateNamedInt2Array(String name, short[] values, int offset, int length) throws TipcException {
	update(name, FT_INT2_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void updateNamedInt4(String name, int value) throws TipcException {
	update(name, FT_INT4, Integer.valueOf(value));
    }

    public void updateNamedInt4Array(String name, int[] values, int offset, int length) throws TipcException {
	update(name, FT_INT4_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void updateNamedInt8(String name, long value) throws TipcException {
	update(name, FT_INT8, Long.valueOf(value));
    }

    public void updateNamedInt8Array(String name, long[] values, int offset, int length) throws TipcException {
	update(name, FT_INT8_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void updateNamedMsg(String name, TipcMsg msg) throws TipcException {
	update(name, FT_MSG, msg.clone());
    }

    public void updateNamedMsgArray(String name, TipcMsg[] msgs, int offset, int length) throws TipcException {
	update(name, FT_MSG_ARRAY, msgs(msgs, offset, length));
    }

    public void updateNamedMsgId(String name, byte[] msgId, int offset) throws TipcException {
	update(name, FT_MSGID, Arrays.copyOfRange(msgId, offset, offset + ProtocolConstants.SIZEOF_MSGID));
    }

    public void updateNamedMsgIdArray(String name, byte[][] msgIds, int offset, int length) throws TipcException {
	update(name, FT_MSGID_ARRAY, ids(msgIds, offset, length, ProtocolConstants.SIZEOF_MSGID));
    }

    public void updateNamedObject(String name, Object value) throws TipcException {
	update(name, FT_BINARY, serialize(value));
    }

    public void updateNamedReal4(String name, float value) throws TipcException {
	update(name, FT_REAL4, Float.valueOf(value));
    }

    public void updateNamedReal4Array(String name, float[] values, int offset, int length) throws TipcException {
	update(name, FT_REAL4_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void updateNamedReal8(String name, double value) throws TipcException {
	update(name, FT_REAL8, Double.valueOf(value));
    }

    public void updateNamedReal8Array(String name, double[] values, int offset, int length) throws TipcException {
	update(name, FT_REAL8_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void updateNamedStr(String name, String value) throws TipcException {
	update(name, FT_STR, value);
    }

    public void updateNamedStrArray(String name, String[] values, int offset, int length) throws TipcException {
	update(name, FT_STR_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void updateNamedTimestamp(String name, double timestamp) throws TipcException {
	update(name, FT_TIMESTAMP, Double.valueOf(timestamp));
    }

    public void updateNamedTimestampArray(String name, double[] timestamps) throws TipcException {
	update(name, FT_TIMESTAMP_ARRAY, timestamps.clone());
    }

    public void updateNamedUtf8(String name, String value) throws TipcException {
	update(name, FT_UTF8, value);
    }

    public void updateNamedUtf8Array(String name, String[] values, int offset, int length) throws TipcException {
	update(name, FT_UTF8_ARRAY, Arrays.copyOfRange(values, offset, offset + length));
    }

    public void updateNamedXml(String name, TutXml xml) throws TipcException {
	update(name, FT_XML, xml.clone());
    }

    /* Header */

    /**
     * The type, or null when no type of the message's number is registered.
     */
    public TipcMt getType() {
	// A null type is looked up again on each call, so a type registered after the message arrived
	// is found. Once found, it is kept.
	if (type == null)
	    type = TipcMtImpl.lookupByNum(typeNum);
	return type;
    }

    /**
     * Changes the type only; the header keeps its values.
     */
    public void setType(TipcMt type) throws TipcBadArgumentException {
	if (type == null)
	    throw new TipcBadArgumentException("message type is null");
	// typeNum follows the new type. Priority, delivery mode and the other header values keep what
	// they had, unlike with the type constructor.
	this.type = type;
	typeNum = type.getNum();
    }

    public String getDest() {
	return dest;
    }

    public void setDest(String dest) {
	this.dest = dest;
    }

    public String getSender() {
	return sender;
    }

    public void setSender(String sender) {
	this.sender = sender;
    }

    public short getPriority() {
	return priority;
    }

    public void setPriority(short priority) {
	this.priority = priority;
    }

    public int getDeliveryMode() {
	return deliveryMode;
    }

    public void setDeliveryMode(int deliveryMode) throws TipcBadArgumentException {
	// Accepts only values from DELIVERY_BEST_EFFORT to DELIVERY_ORDERED inclusive. parse sets this
	// field from the packet without the check.
	if (deliveryMode < DELIVERY_BEST_EFFORT || deliveryMode > DELIVERY_ORDERED)
	    throw new TipcBadArgumentException("invalid delivery mode " + deliveryMode);
	this.deliveryMode = deliveryMode;
    }

    public double getDeliveryTimeout() {
	return deliveryTimeout;
    }

    /**
     * Seconds, or DELIVERY_TIMEOUT_UNSET.
     */
    public void setDeliveryTimeout(double timeout) throws TipcBadArgumentException {
	// The only negative value allowed is DELIVERY_TIMEOUT_UNSET, which is also the default.
	if (timeout < 0 && timeout != DELIVERY_TIMEOUT_UNSET)
	    throw new TipcBadArgumentException("invalid delivery timeout " + timeout);
	deliveryTimeout = timeout;
    }

    public int getLbMode() {
	return lbMode;
    }

    public void setLbMode(int lbMode) throws TipcBadArgumentException {
	// The same inclusive range check, from LB_NONE to LB_SORTED.
	if (lbMode < LB_NONE || lbMode > LB_SORTED)
	    throw new TipcBadArgumentException("invalid lb mode " + lbMode);
	this.lbMode = lbMode;
    }

    public int getUserProp() {
	return userProp;
    }

    public void setUserProp(int userProp) {
	this.userProp = userProp;
    }

    public int getSeqNum() {
	return seqNum;
    }

    public void setSeqNum(int seqNum) {
	this.seqNum = seqNum;
    }

    public boolean getCompression() {
	return compression;
    }

    public void setCompression(boolean compression) {
	this.compression = compression;
    }

    public boolean getLocalDelivery() {
	return localDelivery;
    }

    public void setLocalDelivery(boolean localDelivery) {
	this.localDelivery = localDelivery;
    }

    public String getCorrelationId() {
	return correlationId;
    }

    public void setCorrelationId(String correlationId) throws TipcBadArgumentException {
	this.correlationId = correlationId;
    }

    public String getReplyTo() {
	return replyTo;
    }

    /**
     * A subject, or null for none.
     */
    public void setReplyTo(String replyTo) throws TipcBadArgumentException {
	// null clears the reply-to. Any other value must pass SubjectUtil.hasNonSlashChars, or it is
	// refused.
	if (replyTo != null && !SubjectUtil.hasNonSlashChars(replyTo))
	    throw new TipcBadArgumentException("invalid reply-to subject " + replyTo);
	this.replyTo = replyTo;
    }

    public double getExpiration() {
	return expiration;
    }

    public void setExpiration(double expiration) throws TipcBadArgumentException {
	// Expiration and both timestamps refuse negative values; 0, their default, is allowed.
	if (expiration < 0)
	    throw new TipcBadArgumentException("invalid expiration " + expiration);
	this.expiration = expiration;
    }

    public double getSenderTimestamp() {
	return senderTimestamp;
    }

    public void setSenderTimestamp(double timestamp) throws TipcBadArgumentException {
	if (timestamp < 0)
	    throw new TipcBadArgumentException("invalid sender timestamp " + timestamp);
	senderTimestamp = timestamp;
    }

    public double getArrivalTimestamp() {
	return arrivalTimestamp;
    }

    public void setArrivalTimestamp(double timestamp) throws TipcBadArgumentException {
	if (timestamp < 0)
	    throw new TipcBadArgumentException("invalid arrival timestamp " + timestamp);
	arrivalTimestamp = timestamp;
    }

    public String getMessageId() {
	return messageId;
    }

    /**
     * Gives the message a new, random id.
     */
    public void generateMessageId() {
	// Replaces any earlier id with the string form of a new guid from Tut.createGuid.
	messageId = Tut.guidToStr(Tut.createGuid(), 0);
    }

    public String getStreamID() {
	return streamId;
    }

    public void setStreamID(String streamId) throws TipcException {
	this.streamId = streamId;
    }

    /**
     * No message of this library is read-only.
     */
    public boolean getReadOnly() {
	return false;
    }

    /* Properties */

    private static void checkProp(int prop) throws TipcBadArgumentException {
	// Refuses ids at or below PROP_UNUSED, ids strictly between PROP_SOD_SID_GUID and
	// PROP_JMS_PROPERTIES_FIELD, and every id of 0 or more. The property getters and setters check
	// here first; parse and deleteProp do not.
	if (prop <= PROP_UNUSED || prop > PROP_SOD_SID_GUID && prop < PROP_JMS_PROPERTIES_FIELD || prop >= 0)
	    throw new TipcBadArgumentException("invalid property id " + prop);
    }

    /**
     * Separates an unset property, which throws TipcMsgUnknownFieldException, from one set with
     * another kind, which throws TipcMsgBadFieldException. For example, getPropInt on a property
     * set by setPropShort throws the latter.
     */
    private Object prop(int prop, Class<?> kind) throws TipcException {
	checkProp(prop);
	Object v = props.get(prop);
	if (v == null)
	    throw new TipcMsgUnknownFieldException("property " + prop + " is not set");
	if (!kind.isInstance(v))
	    throw new TipcMsgBadFieldException("property " + prop + " is not a " + kind.getSimpleName());
	return v;
    }

    /**
     * Maps each of the five kinds a property can hold to the field type written before its value.
     * Anything that is not binary, int4, int2 or str is taken to be a String[].
     */
    private static int propType(Object v) {
	if (v instanceof byte[])
	    return FT_BINARY;
	if (v instanceof Integer)
	    return FT_INT4;
	if (v instanceof Short)
	    return FT_INT2;
	return v instanceof String ? FT_STR : FT_STR_ARRAY;
    }

    public byte[] getPropBinary(int prop) throws TipcException {
	return (byte[]) copy(prop(prop, byte[].class));
    }

    public int getPropInt(int prop) throws TipcException {
	return ((Integer) prop(prop, Integer.class)).intValue();
    }

    public short getPropShort(int prop) throws TipcException {
	return ((Short) prop(prop, Short.class)).shortValue();
    }

    public String getPropStr(int prop) throws TipcException {
	return (String) prop(prop, String.class);
    }

    public String[] getPropStrArray(int prop) throws TipcException {
	return (String[]) copy(prop(prop, String[].class));
    }

    public void setPropBinary(int prop, byte[] value, int offset, int length) throws TipcException {
	// Setting an id again replaces both its value and its kind.
	checkProp(prop);
	props.put(prop, Arrays.copyOfRange(value, offset, offset + length));
    }

    public void setPropInt(int prop, int value) throws TipcException {
	checkProp(prop);
	props.put(prop, Integer.valueOf(value));
    }

    public void setPropShort(int prop, short value) throws TipcException {
	checkProp(prop);
	props.put(prop, Short.valueOf(value));
    }

    public void setPropStr(int prop, String value) throws TipcException {
	checkProp(prop);
	props.put(prop, value);
    }

    public void setPropStrArray(int prop, String[] values, int offset, int length) throws TipcException {
	checkProp(prop);
	props.put(prop, Arrays.copyOfRange(values, offset, offset + length));
    }

    public boolean deleteProp(int prop) {
	// Returns whether a value was there; the id is not checked here.
	return props.remove(prop) != null;
    }

    /* Whole message */

    /**
     * A deep copy: fields, properties and header, without the connection.
     */
    public Object clone() {
	TipcMsgImpl m;
	try {
	    // super.clone copies every header field, the position and the references. fields and props
	    // are rebuilt below, so the copy shares neither the lists nor the values.
	    m = (TipcMsgImpl) super.clone();
	} catch (CloneNotSupportedException e) {
	    throw new TipcAssertionException(e.toString());
	}
	m.fields = new ArrayList<Field>();
	for (Field f : fields) {
	    // Each value is deep-copied by copy and its three formats are carried over, so the clone
	    // reports the same formats as the original.
	    Field c = new Field(f.type, f.name, copy(f.value));
	    c.intFormat = f.intFormat;
	    c.realFormat = f.realFormat;
	    c.charFormat = f.charFormat;
	    m.fields.add(c);
	}
	m.props = new TreeMap<Integer, Object>();
	for (Map.Entry<Integer, Object> e : props.entrySet())
	    m.props.put(e.getKey(), copy(e.getValue()));
	// The clone was not read from a connection, so ack on it throws until a connection sets conn.
	m.conn = null;
	return m;
    }

    /**
     * Starts from the first field, which the enumerator then walks.
     */
    public TipcMsgEnumerator getEnumerator() throws TipcException {
	// Resets this message's own position as a side effect, before the enumerator starts.
	current = 0;
	return new TipcMsgEnumerator(this);
    }

    public void destroy() throws TipcException {
	// The header values and the type remain; only the fields, properties, position and connection
	// are cleared.
	fields.clear();
	props.clear();
	current = 0;
	conn = null;
    }

    /**
     * Acknowledges a guaranteed message through the connection it was read from.
     */
    public void ack() throws TipcException {
	// conn is set only by the connection that read the message, and it is cleared by clone and
	// destroy.
	if (conn == null)
	    throw new TipcException("message was not read from a connection");
	conn.gmdMsgAck(this);
    }

    /**
     * An ENCRYPT message with this header whose fields are this message's type number (int4) and
     * its packet encrypted by the type's encrypt function and key (binary).
     */
    public TipcMsg encrypt() throws TipcException {
	// getType may return null for an unregistered number, which leads to the same error as a type
	// with no encrypt function.
	TipcMtImpl mt = (TipcMtImpl) getType();
	MsgCryptoFuncs crypto = mt == null ? null : mt.crypto;
	if (crypto == null || crypto.encryptFunc == null)
	    throw new TipcException("no encrypt function for message type " + typeNum);
	// The whole packet, header included, is what the encrypt function receives along with the
	// type's key and argument.
	byte[] data = crypto.encryptFunc.encrypt_func(toByteArray(), crypto.key, mt.encryptArg);
	// The clone keeps this header and properties but no connection. setType changes only its type
	// number, and its fields are replaced by the two below: the type number first, then the data,
	// which is the order decrypt reads them in.
	TipcMsgImpl m = (TipcMsgImpl) clone();
	m.setType(TipcMtImpl.lookupByNum(TipcMt.ENCRYPT));
	m.fields.clear();
	m.current = 0;
	m.appendInt4(typeNum);
	m.appendBinary(data);
	return m;
    }

    /**
     * The message an ENCRYPT message carries, decrypted with its type's decrypt function and key,
     * with the header of the ENCRYPT message (which may have changed on the way).
     */
    public TipcMsg decrypt() throws TipcException {
	if (typeNum != TipcMt.ENCRYPT)
	    throw new TipcMsgNotEncryptedException("message is not encrypted");
	if (fields.size() < 2)
	    throw new TipcMsgBadFieldException("encrypted message lacks its fields");
	// Fields 0 and 1 are read directly, whatever the position. value throws if either has the
	// wrong type or no value.
	int num = ((Integer) value(fields.get(0), FT_INT4)).intValue();
	byte[] data = (byte[]) value(fields.get(1), FT_BINARY);
	TipcMtImpl mt = (TipcMtImpl) TipcMtImpl.lookupByNum(num);
	MsgCryptoFuncs crypto = mt == null ? null : mt.crypto;
	if (crypto == null || crypto.decryptFunc == null)
	    throw new TipcException("no decrypt function for message type " + num);
	byte[] plain = crypto.decryptFunc.decrypt_func(data, crypto.key, mt.decryptArg);
	// The plaintext is parsed as a packet in Java's formats. Only its type and fields are used;
	// its header is not.
	TipcMsgImpl inner = new TipcMsgImpl(plain, plain.length);
	TipcMsgImpl m = (TipcMsgImpl) clone();
	// The result carries the outer message's header and properties, the inner type and fields, a
	// position at the start and the outer connection, so ack still works on it.
	m.type = inner.type;
	m.typeNum = inner.typeNum;
	m.fields = inner.fields;
	m.current = 0;
	m.conn = conn;
	return m;
    }

    /* Printing */

    public void print() {
	print(Tut.getOut());
    }

    public void print(PrintStream out) {
	// Both print methods build the whole text first, then write it and flush.
	out.print(text(""));
	out.flush();
    }

    public void print(PrintWriter out) {
	out.print(text(""));
	out.flush();
    }

    private String text(String indent) {
	TipcMt t = getType();
	// Label and value pairs, read two at a time below; any label added here needs its value right
	// after it.
	Object[] header = {
	    "type", t == null ? "" + typeNum : t.getName(), "dest", dest, "sender", sender,
	    "priority", priority, "delivery mode", deliveryMode, "delivery timeout", deliveryTimeout,
	    "lb mode", lbMode, "user prop", userProp, "seq num", seqNum, "compression", compression,
	    "local delivery", localDelivery, "correlation id", correlationId, "reply to", replyTo,
	    "expiration", expiration, "sender timestamp", senderTimestamp,
	    "arrival timestamp", arrivalTimestamp, "message id", messageId, "stream id", streamId};
	StringBuilder s = new StringBuilder();
	for (int i = 0; i < header.length; i += 2)
	    s.append(indent).append(header[i]).append(" = ").append(header[i + 1]).append('\n');
	for (Map.Entry<Integer, Object> e : props.entrySet())
	    s.append(indent).append("prop ").append(e.getKey()).append(" = ")
		.append(show(e.getValue(), indent)).append('\n');
	s.append(indent).append("data (").append(fields.size()).append(" fields):\n");
	for (Field f : fields) {
	    // Each field shows its type name, its name when it has one, and its value, or UNKNOWN for
	    // a field without a value. Nested values get a deeper indent.
	    s.append(indent).append("    ").append(typeName(f.type));
	    if (f.name != null)
		s.append(' ').append(f.name);
	    s.append(' ').append(f.value == null ? "UNKNOWN" : show(f.value, indent + "        "));
	    s.append('\n');
	}
	return s.toString();
    }

    private static String show(Object v, String indent) {
	// A nested message prints its full text inside braces, one level of indent deeper, so messages
	// within messages print as a tree.
	if (v instanceof TipcMsgImpl)
	    return "{\n" + ((TipcMsgImpl) v).text(indent + "    ") + indent + "}";
	// Strings are quoted so an empty string stays visible. Arrays print as comma-separated lists,
	// with each element shown by this same method.
	if (v instanceof String)
	    return "\"" + v + "\"";
	if (v instanceof TutXml)
	    return ((TutXml) v).getStr();
	if (v == null || !v.getClass().isArray())
	    return String.valueOf(v);
	StringBuilder s = new StringBuilder("[");
	for (int i = 0; i < Array.getLength(v); i++)
	    s.append(i == 0 ? "" : ", ").append(show(Array.get(v, i), indent));
	return s.append(']').toString();
    }

    /* Wire form */

    /**
     * The packet's size in bytes; a failure to build it (a nested message, compression) is thrown
     * as TipcRuntimeException.
     */
    public int getPacketSize() {
	try {
	    // Builds the whole packet just to measure it, so this costs as much as toByteArray. A
	    // checked failure is rethrown unchecked with the same text.
	    return toByteArray().length;
	} catch (TipcException e) {
	    throw new TipcRuntimeException(e.getMessage());
	}
    }

    /**
     * Writes the packet, getPacketSize() bytes.
     */
    void writeTo(TipcDataOutput out) throws TipcException {
	// The bytes are built fresh on each call, so a message changed after getPacketSize may write a
	// different number of bytes.
	out.write(toByteArray());
    }

    public byte[] toByteArray() throws TipcException {
	// The initial capacity is only a hint. The 64 bytes are reserved so the body starts where it
	// will lie in the packet, and alignment counts from the packet's start.
	WireBlock w = new WireBlock(HEADER_SIZE * 4);
	w.reserve(HEADER_SIZE);
	writeBody(w);
	int bodySize = 0;
	// bodySize records the body's length before deflating, which parse needs to size the inflate
	// buffer and check its result. An uncompressed packet sends 0.
	if (compression) {
	    bodySize = w.length - HEADER_SIZE;
	    // A new block with the same reserved header receives the deflated body. It is then padded,
	    // so the packet size stays a multiple of ALIGN.
	    WireBlock compressed = new WireBlock(w.length);
	    compressed.reserve(HEADER_SIZE);
	    TutCompressor compressor = CompressorPool.acquireDefault();
	    try {
		compressor.compress(compressed, w.data, HEADER_SIZE, bodySize, true);
	    } finally {
		// Released even when compress throws, so the pool does not lose the compressor.
		CompressorPool.release(compressor);
	    }
	    compressed.alignWrite();
	    w = compressed;
	}
	// The header is written last, over the reserved bytes, when the sizes are known.
	int size = w.length;
	// size must be read before this reset. length goes back to 0 so the writes below land on bytes
	// 0 to 63; afterwards length is 64 while the body still sits in data, which is why the final
	// copy uses size.
	w.length = 0;
	// The writes follow the layout exactly: 4 + 2 + 1 + 1 bytes, four int4 from offset 8, two int2
	// at 24 and 26, bodySize at 28, and four real8 from 32 to 64, ending on the reserved boundary.
	w.writeInt(size);
	w.writeShort(ProtocolConstants.PROTOCOL_VERSION);
	// Byte 6 combines the two flags: a compressed message with local delivery writes 1 | 2 = 3.
	w.writeByte((byte) ((compression ? FLAG_COMPRESSED : 0) | (localDelivery ? FLAG_LOCAL_DELIVERY : 0)));
	w.writeByte((byte) deliveryMode);
	w.writeInt(typeNum);
	// The field count travels in the header, so parse knows how many field records to read from
	// the body.
	w.writeInt(fields.size());
	w.writeInt(seqNum);
	w.writeInt(userProp);
	w.writeShort(priority);
	w.writeShort((short) lbMode);
	w.writeInt(bodySize);
	w.writeDouble(deliveryTimeout);
	w.writeDouble(expiration);
	w.writeDouble(senderTimestamp);
	w.writeDouble(arrivalTimestamp);
	// Returns exactly size bytes, since the block's capacity may be larger.
	return Arrays.copyOf(w.data, size);
    }

    private void writeBody(WireBlock w) throws TipcException {
	// The order of this array sets the mask bits, from 1 for dest up to 32 for streamId, and also
	// the order in which the strings are written; parse reads them back in the same order. With
	// only dest and replyTo set, the mask is 1 | 8 = 9.
	String[] strings = {dest, sender, correlationId, replyTo, messageId, streamId};
	int mask = 0;
	for (int i = 0; i < strings.length; i++)
	    if (strings[i] != null)
		mask |= 1 << i;
	w.writeInt(mask);
	// Only non-null strings are written, so the mask is how parse knows which ones follow.
	w.writeInt(props.size());
	for (String s : strings)
	    if (s != null)
		w.writeString(s);
	// Pads after the strings, so the first property or field record starts aligned.
	w.alignWrite();
	// The TreeMap yields the properties in ascending id order.
	for (Map.Entry<Integer, Object> e : props.entrySet()) {
	    w.writeShort(e.getKey().shortValue());
	    w.writeShort((short) propType(e.getValue()));
	    // A zero size word is written first; writeValue patches it once the value's length is
	    // known.
	    int sizeAt = w.length;
	    w.writeInt(0);
	    writeValue(w, propType(e.getValue()), e.getValue(), sizeAt);
	}
	for (Field f : fields) {
	    w.writeShort((short) f.type);
	    // The flags byte and the zero byte after it complete an 8-byte record header together with
	    // the type and the size word.
	    w.writeByte((byte) ((f.name != null ? FIELD_NAMED : 0) | (f.value != null ? FIELD_VALUE : 0)));
	    w.writeByte((byte) 0);
	    int sizeAt = w.length;
	    w.writeInt(0);
	    if (f.name != null) {
		// The name is padded after its terminator, so the value after it starts aligned.
		w.writeString(f.name);
		w.alignWrite();
	    }
	    // An unknown field writes no value, and its size word stays 0.
	    if (f.value != null)
		writeValue(w, f.type, f.value, sizeAt);
	}
    }

    /* Writes v, stores its size at sizeAt, and pads. */
    private static void writeValue(WireBlock w, int type, Object v, int sizeAt) throws TipcException {
	// The stored size counts only the value's bytes, not the padding. An int2 stores 2 and is
	// followed by 6 padding bytes up to the next multiple of 8.
	int start = w.length;
	switch (type) {
	case FT_CHAR: {
	    TipcUtf8Buffer utf8 = Tut.convertUcs2ToUtf8Ex(v.toString());
	    w.write(utf8.buf, utf8.offset, utf8.length - 1);
	    break;
	}
	case FT_STR:
	case FT_UTF8:
	    // str and utf8 are written the same way; only reading treats them differently.
	    w.writeString((String) v);
	    break;
	case FT_XML:
	    w.writeString(((TutXml) v).getStr());
	    break;
	case FT_STR_ARRAY:
	case FT_UTF8_ARRAY:
	    // The element count comes first because the strings have no fixed width. Numeric arrays
	    // need no count, since readValue derives it from the size.
	    w.writeInt(((String[]) v).length);
	    for (String s : (String[]) v)
		w.writeString(s);
	    break;
	case FT_INT2:
	    w.writeShort(((Short) v).shortValue());
	    break;
	case FT_INT2_ARRAY:
	    for (short x : (short[]) v)
		w.writeShort(x);
	    break;
	case FT_INT4:
	    w.writeInt(((Integer) v).intValue());
	    break;
	case FT_INT4_ARRAY:
	    for (int x : (int[]) v)
		w.writeInt(x);
	    break;
	case FT_INT8:
	    w.writeLong(((Long) v).longValue());
	    break;
	case FT_INT8_ARRAY:
	    for (long x : (long[]) v)
		w.writeLong(x);
	    break;
	case FT_REAL4:
	    w.writeFloat(((Float) v).floatValue());
	    break;
	case FT_REAL4_ARRAY:
	    for (float x : (float[]) v)
		w.writeFloat(x);
	    break;
	case FT_REAL8:
	case FT_TIMESTAMP:
	    w.writeDouble(((Double) v).doubleValue());
	    break;
	case FT_REAL8_ARRAY:
	case FT_TIMESTAMP_ARRAY:
	    for (double x : (double[]) v)
		w.writeDouble(x);
	    break;
	case FT_BOOL:
	    // A bool takes 4 bytes, written as T_BOOL_TRUE or T_BOOL_FALSE.
	    w.writeInt(((Boolean) v).booleanValue() ? ProtocolConstants.T_BOOL_TRUE : ProtocolConstants.T_BOOL_FALSE);
	    break;
	case FT_BOOL_ARRAY:
	    for (boolean x : (boolean[]) v)
		w.writeInt(x ? ProtocolConstants.T_BOOL_TRUE : ProtocolConstants.T_BOOL_FALSE);
	    break;
	case FT_BYTE:
	    w.writeByte(((Byte) v).byteValue());
	    break;
	case FT_GUID_ARRAY:
	case FT_MSGID_ARRAY:
	    for (byte[] id : (byte[][]) v)
		w.write(id);
	    break;
	case FT_MSG:
	    // A nested message is written as its whole packet, so toByteArray recurses, and any
	    // failure there passes up through this call.
	    w.write(((TipcMsg) v).toByteArray());
	    break;
	case FT_MSG_ARRAY:
	    w.writeInt(((TipcMsg[]) v).length);
	    // readValue skips this zero int4 that follows the count.
	    w.writeInt(0);
	    for (TipcMsg m : (TipcMsg[]) v)
		w.write(m.toByteArray());
	    break;
	default:	// binary, guid, msgid, and the bytes of a type with no methods
	    w.write((byte[]) v);
	}
	// setInt patches the placeholder without moving the write position. alignWrite then pads, so
	// the next record starts aligned.
	w.setInt(w.length - start, sizeAt);
	w.alignWrite();
    }

    /**
     * Reads one packet, learning its size from its first 4 bytes. intFormat, realFormat and
     * charFormat are the formats it was written in.
     */
    void readFrom(TipcDataInput in, int intFormat, int realFormat, int charFormat) throws TipcException {
	// The size comes first and is decoded in the sender's int format before the rest is read, so
	// the buffer can be sized from it.
	byte[] head = new byte[4];
	in.readFully(head, 0, 4);
	int size = new WireBlock(head, 0, 4).readIntOrdered(intFormat);
	// A size below the header length is refused before anything is allocated.
	if (size < HEADER_SIZE)
	    throw new TipcException("invalid packet size " + size);
	// copyOf keeps the 4 bytes already read and makes room for the rest. For a 96-byte packet, 92
	// more bytes are read into offsets 4 to 95.
	byte[] buf = Arrays.copyOf(head, size);
	in.readFully(buf, 4, size - 4);
	parse(new WireBlock(buf, 0, size), intFormat, realFormat, charFormat);
    }

    /* Replaces the whole message with the packet at the start of w. */
    private void parse(WireBlock w, int intF, int realF, int charF) throws TipcException {
	// Checks that the block holds a header before reading it, and then that the declared size
	// fits, so a truncated packet is refused before its body is read.
	if (w.length < HEADER_SIZE)
	    throw new TipcException("incomplete packet");
	int size = w.readIntOrdered(intF);
	if (size < HEADER_SIZE || size > w.length)
	    throw new TipcException("incomplete packet");
	// A version other than PROTOCOL_VERSION is refused; no conversion between versions is
	// attempted.
	short version = w.readShortOrdered(intF);
	if (version != ProtocolConstants.PROTOCOL_VERSION)
	    throw new TipcProtocolMismatchException("packet of protocol version " + version);
	int flags = w.readByte();
	deliveryMode = w.readByte();
	// The type number is kept even when lookupByNum finds nothing, in which case type is null.
	typeNum = w.readIntOrdered(intF);
	type = TipcMtImpl.lookupByNum(typeNum);
	// Header fields are read in the order toByteArray writes them, with each int converted from
	// intF.
	int numFields = w.readIntOrdered(intF);
	seqNum = w.readIntOrdered(intF);
	userProp = w.readIntOrdered(intF);
	priority = w.readShortOrdered(intF);
	lbMode = w.readShortOrdered(intF);
	int bodySize = w.readIntOrdered(intF);
	// real8 pins each of these reals to its 8 bytes, so the header reads end exactly at offset 64.
	deliveryTimeout = real8(w, intF, realF);
	expiration = real8(w, intF, realF);
	senderTimestamp = real8(w, intF, realF);
	arrivalTimestamp = real8(w, intF, realF);
	compression = (flags & FLAG_COMPRESSED) != 0;
	localDelivery = (flags & FLAG_LOCAL_DELIVERY) != 0;
	// When the packet is compressed, reading continues in a new block that holds the inflated body
	// at offset 64, so the body reads below are the same either way.
	if (compression)
	    w = inflate(w, size, bodySize);

	// Bits 1 to 32 of the mask select which of the six strings follow, in the order writeBody
	// gives them.
	int mask = w.readIntOrdered(intF);
	int numProps = w.readIntOrdered(intF);
	String[] strings = new String[6];
	for (int i = 0; i < strings.length; i++)
	    if ((mask & 1 << i) != 0)
		strings[i] = str(w, charF);
	w.alignRead();
	dest = strings[0];
	sender = strings[1];
	correlationId = strings[2];
	replyTo = strings[3];
	messageId = strings[4];
	streamId = strings[5];
	// Properties and fields are cleared first, so parse replaces, rather than adds to, whatever
	// the message held.
	props.clear();
	for (int i = 0; i < numProps; i++) {
	    int id = w.readShortOrdered(intF);
	    int kind = w.readShortOrdered(intF);
	    int valueSize = w.readIntOrdered(intF);
	    // Ids are stored without checkProp's range check, and a later duplicate id overrides an
	    // earlier one.
	    props.put(id, readValue(w, kind, valueSize, intF, realF, charF));
	}
	fields.clear();
	for (int i = 0; i < numFields; i++) {
	    int fieldType = w.readShortOrdered(intF);
	    int fieldFlags = w.readByte();
	    w.readByte();
	    int valueSize = w.readIntOrdered(intF);
	    String name = null;
	    if ((fieldFlags & FIELD_NAMED) != 0) {
		name = str(w, charF);
		w.alignRead();
	    }
	    // A field without the value bit is kept as unknown, with a null value and no call to
	    // readValue, matching what writeBody writes.
	    Field f = new Field(fieldType, name, (fieldFlags & FIELD_VALUE) == 0 ? null
				: readValue(w, fieldType, valueSize, intF, realF, charF));
	    // The sender's formats are recorded on each field for the getCurrentField*Format methods.
	    f.intFormat = intF;
	    f.realFormat = realF;
	    f.charFormat = charF;
	    fields.add(f);
	}
	// After every parse, the position starts at the first field.
	current = 0;
    }

    /* A block holding the inflated body of a compressed packet from HEADER_SIZE on. */
    private static WireBlock inflate(WireBlock w, int size, int bodySize) throws TipcException {
	// The first 64 bytes of the new block stay unused, so body offsets, and therefore alignment,
	// match those in the packet.
	WireBlock body = new WireBlock(HEADER_SIZE + bodySize);
	int n;
	TutCompressor compressor = CompressorPool.acquireDefault();
	try {
	    // The output buffer comes first, as ZLIB.uncompress takes it.
	    n = compressor.uncompress(body.data, HEADER_SIZE, bodySize, w.data, HEADER_SIZE, size - HEADER_SIZE);
	} finally {
	    CompressorPool.release(compressor);
	}
	// An inflated length other than the bodySize in the header is refused, and nothing is parsed
	// from the body.
	if (n != bodySize)
	    throw new TipcException("compressed packet does not inflate to its size");
	body.length = HEADER_SIZE + bodySize;
	// Reading resumes just after the header, where an uncompressed body would start.
	body.readPos = HEADER_SIZE;
	return body;
    }

    /* decodeDouble and decodeFloat can leave readPos short, so the position is set here. */
    private static double real8(WireBlock w, int intF, int realF) {
	int at = w.readPos;
	double d = w.decodeDouble(intF, realF);
	w.readPos = at + 8;
	return d;
    }

    private static float real4(WireBlock w, int intF, int realF) {
	int at = w.readPos;
	float f = w.decodeFloat(intF, realF);
	w.readPos = at + 4;
	return f;
    }

    private static String str(WireBlock w, int charF) {
	// translateString converts the string at the read position from charF before it is read. utf8
	// values skip this step and are read as they are.
	w.translateString(charF);
	return w.readString();
    }

    /* The nested packet at the read position, then moves past it. */
    private static TipcMsgImpl msgAt(WireBlock w, int intF, int realF, int charF) throws TipcException {
	// Peeks at the nested packet's size through a 4-byte view, without moving the read position.
	int size = new WireBlock(w, w.readPos, 4).readIntOrdered(intF);
	TipcMsgImpl m = new TipcMsgImpl();
	// The nested packet is parsed through a view of exactly its size, using the outer packet's
	// formats; the outer position then skips past it.
	m.parse(new WireBlock(w, w.readPos, size), intF, realF, charF);
	w.skip(size);
	return m;
    }

    /* Reads a value of size bytes and its padding. */
    private static Object readValue(WireBlock w, int type, int size, int intF, int realF, int charF)
	throws TipcException {
	// start lets the position be set from the declared size once the value is read.
	int start = w.readPos;
	Object v;
	switch (type) {
	case FT_CHAR:
	    w.translateString(charF);
	    v = Character.valueOf(w.readChar());
	    break;
	case FT_STR:
	    v = str(w, charF);
	    break;
	case FT_XML:
	    v = new TutXml(str(w, charF));
	    break;
	case FT_UTF8:
	    v = w.readString();
	    break;
	case FT_STR_ARRAY:
	case FT_UTF8_ARRAY: {
	    // String arrays carry their own count. Numeric arrays take their length from the size
	    // instead: an int4_array of size 12 has 3 elements.
	    String[] a = new String[w.readIntOrdered(intF)];
	    for (int i = 0; i < a.length; i++)
		a[i] = type == FT_STR_ARRAY ? str(w, charF) : w.readString();
	    v = a;
	    break;
	}
	case FT_INT2:
	    v = Short.valueOf(w.readShortOrdered(intF));
	    break;
	case FT_INT2_ARRAY: {
	    short[] a = new short[size / 2];
	    for (int i = 0; i < a.length; i++)
		a[i] = w.readShortOrdered(intF);
	    v = a;
	    break;
	}
	case FT_INT4:
	    v = Integer.valueOf(w.readIntOrdered(intF));
	    break;
	case FT_INT4_ARRAY: {
	    int[] a = new int[size / 4];
	    for (int i = 0; i < a.length; i++)
		a[i] = w.readIntOrdered(intF);
	    v = a;
	    break;
	}
	case FT_INT8:
	    v = Long.valueOf(w.readLongOrdered(intF));
	    break;
	case FT_INT8_ARRAY: {
	    long[] a = new long[size / 8];
	    for (int i = 0; i < a.length; i++)
		a[i] = w.readLongOrdered(intF);
	    v = a;
	    break;
	}
	case FT_REAL4:
	    v = Float.valueOf(real4(w, intF, realF));
	    break;
	case FT_REAL4_ARRAY: {
	    float[] a = new float[size / 4];
	    for (int i = 0; i < a.length; i++)
		a[i] = real4(w, intF, realF);
	    v = a;
	    break;
	}
	case FT_REAL8:
	case FT_TIMESTAMP:
	    v = Double.valueOf(real8(w, intF, realF));
	    break;
	case FT_REAL8_ARRAY:
	case FT_TIMESTAMP_ARRAY: {
	    double[] a = new double[size / 8];
	    for (int i = 0; i < a.length; i++)
		a[i] = real8(w, intF, realF);
	    v = a;
	    break;
	}
	case FT_BOOL:
	    // Any value other than T_BOOL_FALSE reads as true.
	    v = Boolean.valueOf(w.readIntOrdered(intF) != ProtocolConstants.T_BOOL_FALSE);
	    break;
	case FT_BOOL_ARRAY: {
	    boolean[] a = new boolean[size / 4];
	    for (int i = 0; i < a.length; i++)
		a[i] = w.readIntOrdered(intF) != ProtocolConstants.T_BOOL_FALSE;
	    v = a;
	    break;
	}
	case FT_BYTE:
	    v = Byte.valueOf(w.readByte());
	    break;
	case FT_GUID_ARRAY:
	case FT_MSGID_ARRAY: {
	    int each = type == FT_GUID_ARRAY ? ProtocolConstants.SIZEOF_GUID : ProtocolConstants.SIZEOF_MSGID;
	    // Each id has the fixed size of its kind, so the element count is size divided by that
	    // size, with any remainder ignored.
	    byte[][] a = new byte[size / each][each];
	    for (int i = 0; i < a.length; i++)
		w.readBytes(a[i]);
	    v = a;
	    break;
	}
	case FT_MSG:
	    v = msgAt(w, intF, realF, charF);
	    break;
	case FT_MSG_ARRAY: {
	    TipcMsg[] a = new TipcMsg[w.readIntOrdered(intF)];
	    // Skips the zero int4 that writeValue puts after the count.
	    w.skip(4);
	    for (int i = 0; i < a.length; i++)
		a[i] = msgAt(w, intF, realF, charF);
	    v = a;
	    break;
	}
	default: {	// binary, guid, msgid, and the bytes of a type with no methods
	    // Types without a case here, including any code not in TYPES, are held as their raw bytes,
	    // size bytes long.
	    byte[] b = new byte[size];
	    w.readBytes(b);
	    v = b;
	}
	}
	// The position is set from the declared size, not from what the decoder read, so a value
	// shorter than its size skips the rest. Padding then brings the position to the next aligned
	// record.
	w.readPos = start + size;
	w.alignRead();
	return v;
    }
}
