/*
 * Builds messages with every field type, header value and property, and checks how they print,
 * clone, enumerate and serialize. full() builds one such message that several tests share. Other
 * tests parse packets written by hand in little-endian byte order or EBCDIC characters, and
 * convert DEC and IBM real formats inside a wire block. The rest cover reading packets one at a
 * time from a stream, encryption, compression, a file spool round trip, errors, named fields,
 * reusing a message and setter checks.
 */
package com.evtera;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TipcMsgImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] GUID = new byte[16];
    private static final byte[] MSGID = new byte[24];
    static {
	GUID[1] = 7;
	MSGID[23] = 9;
    }

    /**
     * Renders print output to a string, so whole messages can be compared by their printed form.
     */
    private static String text(TipcMsg m) {
	StringWriter s = new StringWriter();
	m.print(new PrintWriter(s));
	return s.toString();
    }

    private static TipcMsg info() {
	return TipcSvc.createMsg(TipcMt.INFO);
    }

    /* A message with one field of every type, named fields, properties and every header value. */
    private static TipcMsg full() throws Exception {
	TipcMsg inner = info();
	inner.appendStr("inner");
	TipcMsg m = info();
	m.appendChar('\u00e9');
	m.appendBinary(new byte[] {1, 2, 3});
	m.appendStr("h\u20acllo");
	m.appendStrArray(new String[] {"a", "b"});
	m.appendInt2((short) -2);
	m.appendInt2Array(new short[] {1, 2});
	m.appendInt4(-5);
	// Appends 2 elements starting at offset 1, so the field holds {4, 5}.
	m.appendInt4Array(new int[] {9, 4, 5}, 1, 2);
	m.appendInt8(1L << 40);
	m.appendInt8Array(new long[] {7});
	m.appendReal4(1.5f);
	m.appendReal4Array(new float[] {2.5f});
	m.appendReal8(3.25);
	m.appendReal8Array(new double[] {4.5, 5.5});
	m.appendMsg(inner);
	m.appendMsgArray(new TipcMsg[] {inner, inner});
	m.appendGuid(GUID, 0);
	m.appendGuidArray(new byte[][] {GUID, GUID}, 0, 2);
	m.appendMsgId(MSGID, 0);
	m.appendMsgIdArray(new byte[][] {MSGID}, 0, 1);
	m.appendXml(new TutXml("<a/>"));
	m.appendTimestamp(1e9);
	m.appendTimestampArray(new double[] {1, 2});
	m.appendUtf8("\u4e2d");
	m.appendUtf8Array(new String[] {"x", "\u4e2d"});
	m.appendBool(true);
	m.appendBoolArray(new boolean[] {true, false});
	m.appendByte((byte) -7);
	m.appendObject(new ArrayList<Integer>(Arrays.asList(1, 2)));
	m.appendUnknown(TipcMsg.FT_INT4);
	m.addNamedInt4("n4", 44);
	m.addNamedStr("ns", "named");
	m.addNamedUnknown("nu", TipcMsg.FT_STR);
	m.setPropStr(TipcMsg.PROP_APP_STR, "app");
	m.setPropInt(TipcMsg.PROP_LB_MODE_NUM, 3);
	m.setPropShort(TipcMsg.PROP_SQ_1, (short) 5);
	m.setPropBinary(TipcMsg.PROP_SOD_SID_GUID, GUID, 0, 16);
	// Offset 1, count 2 stores only "s2" and "s3".
	m.setPropStrArray(TipcMsg.PROP_SCOPE_STR_ARRAY, new String[] {"s1", "s2", "s3"}, 1, 2);
	m.setDest("/d");
	m.setSender("/s");
	m.setPriority((short) 4);
	m.setDeliveryMode(TipcMsg.DELIVERY_ALL);
	m.setDeliveryTimeout(30);
	m.setLbMode(TipcMsg.LB_SORTED);
	m.setUserProp(8);
	m.setSeqNum(99);
	m.setLocalDelivery(true);
	m.setCorrelationId("c");
	m.setReplyTo("/r");
	m.setExpiration(60);
	m.setSenderTimestamp(1.5);
	m.setArrivalTimestamp(2.5);
	m.generateMessageId();
	m.setStreamID("st");
	return m;
    }

    @Test
    public void buildPrintCloneAndEnumerate() throws Exception {
	TipcMsg m = full();
	String printed = text(m);
	assertTrue(printed, printed.contains("str ns \"named\"") && printed.contains("dest = /d"));

	TipcMsg c = (TipcMsg) m.clone();
	assertEquals(printed, text(c));
	// Changing the clone's fields, header and properties must leave the original printing exactly
	// as before.
	c.updateNamedInt4("n4", 45);
	c.appendStr("more");
	c.setDest("/other");
	c.setPropInt(TipcMsg.PROP_LB_MODE_NUM, 1);
	assertEquals(printed, text(m));
	assertEquals(45, c.getNamedInt4("n4"));

	// The enumerator still starts at index 0 whatever the current field is.
	m.setCurrent(5);
	TipcMsgEnumerator e = m.getEnumerator();
	int i = 0;
	while (e.hasMoreElements()) {
	    TipcMsgEnumeratorElement el = (TipcMsgEnumeratorElement) e.nextElement();
	    assertEquals(i++, el.getIndex());
	    if (el.getType() == TipcMsg.FT_STR && el.isNamed() && !el.isUnknown())
		assertEquals("named", el.getStr());
	    if (el.getType() == TipcMsg.FT_MSG_ARRAY)
		assertEquals("inner", el.getMsgArray()[1].nextStr());
	    if (el.getIndex() == 29)
		assertTrue(el.isUnknown());
	}
	assertEquals(m.getNumFields(), i);
	assertEquals(33, i);
    }

    @Test
    public void bytesParseBackWithEveryValue() throws Exception {
	TipcMsg m = full();
	byte[] bytes = m.toByteArray();
	// The packet size matches the serialized length and is padded to a multiple of ALIGN.
	assertEquals(bytes.length, m.getPacketSize());
	assertEquals(0, bytes.length % ProtocolConstants.ALIGN);
	TipcMsg r = TipcSvc.createMsg(bytes, bytes.length);
	assertEquals(text(m), text(r));
	// Serializing the parsed message gives the same bytes back.
	assertArrayEquals(bytes, r.toByteArray());
	assertEquals(m.getMessageId(), r.getMessageId());

	assertEquals('\u00e9', r.nextChar());
	assertArrayEquals(new byte[] {1, 2, 3}, r.nextBinary());
	assertEquals("h\u20acllo", r.nextStr());
	assertArrayEquals(new String[] {"a", "b"}, r.nextStrArray());
	assertEquals(-2, r.nextInt2());
	assertArrayEquals(new short[] {1, 2}, r.nextInt2Array());
	assertEquals(-5, r.nextInt4());
	int[] buf = new int[4];
	// Writes the 2 elements into buf from index 1 and returns the count; the other slots stay 0.
	assertEquals(2, r.nextInt4Array(buf, 1));
	assertArrayEquals(new int[] {0, 4, 5, 0}, buf);
	assertEquals(1L << 40, r.nextInt8());
	assertArrayEquals(new long[] {7}, r.nextInt8Array());
	assertEquals(1.5f, r.nextReal4(), 0);
	assertArrayEquals(new float[] {2.5f}, r.nextReal4Array(), 0);
	assertEquals(3.25, r.nextReal8(), 0);
	assertArrayEquals(new double[] {4.5, 5.5}, r.nextReal8Array(), 0);
	assertEquals("inner", r.nextMsg().nextStr());
	assertEquals("inner", r.nextMsgArray()[1].nextStr());
	assertArrayEquals(GUID, r.nextGuid());
	assertArrayEquals(GUID, r.nextGuidArray()[1]);
	assertArrayEquals(MSGID, r.nextMsgId());
	assertArrayEquals(MSGID, r.nextMsgIdArray()[0]);
	assertEquals("<a/>", r.nextXml().getStr());
	assertEquals(1e9, r.nextTimestamp(), 0);
	assertArrayEquals(new double[] {1, 2}, r.nextTimestampArray(), 0);
	assertEquals("\u4e2d", r.nextUtf8());
	assertArrayEquals(new String[] {"x", "\u4e2d"}, r.nextUtf8Array());
	assertTrue(r.nextBool());
	assertArrayEquals(new boolean[] {true, false}, r.nextBoolArray());
	assertEquals(-7, r.nextByte());
	assertEquals(Arrays.asList(1, 2), r.nextObject());
	// Field 29 is the unknown INT4: it reports unknown, and nextUnknown steps past it to the named
	// field n4.
	assertFalse(r.getCurrentFieldKnown());
	assertTrue(r.nextUnknown());
	assertEquals("n4", r.getNameCurrent());
	assertEquals(44, r.nextInt4());
	assertEquals(TipcMsg.FT_STR, r.getTypeNamed("nu"));
	assertFalse(r.getNamedFieldKnown("nu"));
	assertArrayEquals(new String[] {"s2", "s3"}, r.getPropStrArray(TipcMsg.PROP_SCOPE_STR_ARRAY));
	assertEquals(5, r.getPropShort(TipcMsg.PROP_SQ_1));
	assertEquals(TipcMsg.INT_BIG_ENDIAN, r.getCurrentFieldIntFormat());
    }

    @Test
    public void littleEndianAndEbcdicPacketsAreReadByReadFrom() throws Exception {
	// The header fills bytes 0 to 63; the dest section then takes 8 bytes, the INT4 field 16 and
	// the named REAL8 field 24, for 120 bytes in all. The asserts below read back type INFO,
	// sequence number 7, priority 3 and sender timestamp 1.25.
	ByteBuffer b = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);
	b.putInt(120).putShort(ProtocolConstants.PROTOCOL_VERSION).put((byte) 0).put((byte) 0);
	b.putInt(TipcMt.INFO).putInt(2).putInt(7).putInt(0).putShort((short) 3).putShort((short) 0).putInt(0);
	b.putDouble(TipcMsg.DELIVERY_TIMEOUT_UNSET).putDouble(0).putDouble(1.25).putDouble(0);
	b.putInt(1).putInt(0).put("/le\0\0\0\0\0".getBytes());	// dest only, no properties
	b.putShort((short) TipcMsg.FT_INT4).put((byte) 2).put((byte) 0).putInt(4).putInt(0x01020304).putInt(0);
	b.putShort((short) TipcMsg.FT_REAL8).put((byte) 3).put((byte) 0).putInt(8);
	b.put("x\0\0\0\0\0\0\0".getBytes()).putDouble(2.5);

	TipcMsgImpl m = new TipcMsgImpl();
	m.readFrom(new WireBlock(b.array(), 0, 120), TipcMsg.INT_LITTLE_ENDIAN, TipcMsg.REAL_IEEE, TipcMsg.CHAR_US_ASCII);
	assertEquals(TipcMt.INFO, m.getType().getNum());
	assertEquals("/le", m.getDest());
	assertEquals(7, m.getSeqNum());
	assertEquals(3, m.getPriority());
	assertEquals(1.25, m.getSenderTimestamp(), 0);
	assertEquals(TipcMsg.INT_LITTLE_ENDIAN, m.getCurrentFieldIntFormat());
	assertEquals(0x01020304, m.nextInt4());
	assertEquals(2.5, m.getNamedReal8("x"), 0);
	// Int format is kept per field: fields read from the packet stay little-endian, while field 2,
	// appended here, is big-endian.
	m.appendInt4(1);
	m.setCurrent(2);
	assertEquals(TipcMsg.INT_BIG_ENDIAN, m.getCurrentFieldIntFormat());

	TipcMsg e = info();	// EBCDIC strings: letters and digits are bytes above 0x7f
	e.setDest("/Ab9");
	e.addNamedStr("Nm", "Zz0");
	byte[] bytes = e.toByteArray();
	String ascii = "/Ab9NmZz0", ebcdic = "\u0061\u00c1\u0082\u00f9\u00d5\u0094\u00e9\u00a9\u00f0";
	// Bytes from 64 on are the dest and fields. Each character found in ascii is replaced by the
	// character at the same index in ebcdic, and readFrom with CHAR_US_EBCDIC must restore the
	// original text.
	for (int i = 64; i < bytes.length; i++)
	    if (ascii.indexOf(bytes[i]) >= 0)
		bytes[i] = (byte) ebcdic.charAt(ascii.indexOf(bytes[i]));
	m.readFrom(new WireBlock(bytes, 0, bytes.length), TipcMsg.INT_BIG_ENDIAN, TipcMsg.REAL_IEEE, TipcMsg.CHAR_US_EBCDIC);
	assertEquals("/Ab9", m.getDest());
	assertEquals("Zz0", m.getNamedStr("Nm"));
	assertEquals(TipcMsg.CHAR_US_EBCDIC, m.getCurrentFieldCharFormat());
    }

    @Test
    public void decAndIbmRealsAreConvertedInPlace() {
	// Each value sits at offset 8 of a 24-byte block; the bytes around it must stay as they are.
	String[] wire = {"b3c0454a5c6dadfa", "9ac52b52e76a68d5", "41c4ccccccccccd0", "c24db33333333334", "0", "c12c0000", "404c0000", "00000000"};
	// Entry i of wire, formats and values belong together. The first five are decoded as 8-byte
	// doubles; the last three are 4-byte floats, shifted into the top half of the long so they
	// start at offset 8.
	int[] formats = {TipcMsg.REAL_DEC_G, TipcMsg.REAL_DEC_D, TipcMsg.REAL_370, TipcMsg.REAL_370, TipcMsg.REAL_DEC_G, TipcMsg.REAL_370, TipcMsg.REAL_370, TipcMsg.REAL_370};
	double[] values = {-1234.5678, -1234.5678, 12.3, -77.7, 0, -2.75, 0.296875, 0};
	for (int i = 0; i < wire.length; i++) {
	    long bits = Long.parseUnsignedLong(wire[i], 16) << (wire[i].length() == 8 ? 32 : 0);
	    // 0xff filler before and after the value must survive decoding, and the block length must
	    // stay 24.
	    ByteBuffer b = ByteBuffer.allocate(24).putLong(0, -1).putLong(8, bits).putLong(16, -1);
	    WireBlock w = new WireBlock(b.array(), 0, 24);
	    w.readPos = 8;
	    double d = i < 5 ? w.decodeDouble(TipcMsg.INT_LITTLE_ENDIAN, formats[i]) : w.decodeFloat(TipcMsg.INT_BIG_ENDIAN, formats[i]);
	    assertEquals(wire[i], values[i], d, 0);
	    ByteBuffer after = ByteBuffer.wrap(w.data);
	    assertEquals(24, w.length);
	    assertEquals(-1, after.getLong(0));
	    assertEquals(-1, after.getLong(16));
	}
    }

    @Test
    public void readFromTakesOnePacketAtATime() throws Exception {
	// The block starts at 16 bytes and has to grow to hold both packets written after each other.
	WireBlock stream = new WireBlock(16);
	TipcMsgImpl a = (TipcMsgImpl) info();
	a.appendStr("first");
	TipcMsgImpl b = (TipcMsgImpl) info();
	b.addNamedInt8Array("l", new long[] {1, 2, 3}, 0, 3);
	a.writeTo(stream);
	b.writeTo(stream);
	assertEquals(a.getPacketSize() + b.getPacketSize(), stream.length);
	TipcMsgImpl r = new TipcMsgImpl();
	// The same format arguments are used for both reads. Each readFrom takes exactly one packet,
	// so the second read sees only b's field, and readPos ends at the stream's length.
	r.readFrom(stream, 1, 2, 437);
	assertEquals("first", r.nextStr());
	r.readFrom(stream, 1, 2, 437);
	assertEquals(1, r.getNumFields());
	assertArrayEquals(new long[] {1, 2, 3}, r.getNamedInt8Array("l"));
	assertEquals(stream.length, stream.readPos);
    }

    @Test
    public void encryptThenDecryptGivesTheOriginal() throws Exception {
	TipcMt mt = TipcSvc.createMt("msgimpl_crypt", 990001, "");
	// XOR with the same key byte is its own inverse, so one function serves both ways.
	TipcMsgEncryptFuncInterface enc = (data, key, arg) -> xor(data, key[0]);
	TipcMsgDecryptFuncInterface dec = (data, key, arg) -> xor(data, key[0]);
	mt.setKey(new byte[] {0x5a});
	mt.setEncryptFunc(enc, null);
	mt.setDecryptFunc(dec, null);
	TipcMsg m = TipcSvc.createMsg(mt);
	m.appendStr("secret");
	m.addNamedReal8("r", 2.5);
	m.setDest("/x");

	TipcMsg e = m.encrypt();
	// The encrypted message has type ENCRYPT but keeps dest in the clear, and its bytes no longer
	// contain the plain text.
	assertEquals(TipcMt.ENCRYPT, e.getType().getNum());
	assertEquals("/x", e.getDest());
	assertFalse(new String(e.toByteArray(), "ISO-8859-1").contains("secret"));
	e.setSender("/via");
	TipcMsg d = e.decrypt();
	assertEquals(mt, d.getType());
	assertEquals("secret", d.nextStr());
	assertEquals(2.5, d.getNamedReal8("r"), 0);
	// A sender set on the encrypted message carries over to the decrypted one.
	assertEquals("/via", d.getSender());
	try {
	    // Decrypting a message that was never encrypted throws TipcMsgNotEncryptedException.
	    m.decrypt();
	    fail();
	} catch (TipcMsgNotEncryptedException x) {
	}
    }

    private static byte[] xor(byte[] data, byte k) {
	byte[] out = data.clone();
	for (int i = 0; i < out.length; i++)
	    out[i] ^= k;
	return out;
    }

    @Test
    public void compressedMessageRoundTrips() throws Exception {
	TipcMt mt = TipcSvc.createMt("msgimpl_zip", 990002, "");
	mt.setCompression(true);
	TipcMsg m = TipcSvc.createMsg(mt);
	assertTrue(m.getCompression());
	char[] text = new char[4000];
	Arrays.fill(text, 'z');
	m.appendStr(new String(text));
	m.addNamedInt4("n", 3);
	byte[] bytes = m.toByteArray();
	// 4000 repeated characters must shrink to under 1000 bytes, and the parsed copy keeps the
	// compression flag.
	assertTrue(bytes.length < 1000);
	TipcMsg r = TipcSvc.createMsg(bytes, bytes.length);
	assertTrue(r.getCompression());
	assertEquals(text(m), text(r));
	assertEquals(new String(text), r.nextStr());
	assertEquals(3, r.getNamedInt4("n"));
    }

    @Test
    public void fileRepositoryReadsSpooledMessagesBack() throws Exception {
	File dir = tmp.newFolder();
	TipcGmdFileRepository repo = new TipcGmdFileRepository("msgspool", dir.getPath());
	repo.init();
	// Indexed by sequence number, so slot 0 stays empty. Message 2 is stored compressed and
	// message 1 is not; both must read back, after reopening, printing the same as what was sent.
	TipcMsg[] sent = new TipcMsg[3];
	for (int i = 1; i <= 2; i++) {
	    sent[i] = full();
	    sent[i].setSeqNum(i);
	    sent[i].setCompression(i == 2);
	    repo.add(sent[i], 30);
	}
	repo.close();
	repo = new TipcGmdFileRepository("msgspool", dir.getPath());
	repo.init();
	assertEquals(2, repo.size());
	for (int i = 1; i <= 2; i++)
	    assertEquals(text(sent[i]), text(repo.get(i).msg));
	repo.close();
    }

    @Test
    public void eomBadFieldAndUnknownFieldErrors() throws Exception {
	TipcMsg m = info();
	m.appendInt4(1);
	try {
	    // Asking for the wrong type throws TipcMsgBadFieldException and leaves the current field
	    // at 0.
	    m.nextStr();
	    fail();
	} catch (TipcMsgBadFieldException x) {
	}
	assertEquals(0, m.getCurrent());
	assertEquals(1, m.nextInt4());
	try {
	    m.nextInt4();
	    fail();
	} catch (TipcMsgEomException x) {
	}
	try {
	    m.getNamedInt4("absent");
	    fail();
	} catch (TipcMsgUnknownFieldException x) {
	}
	try {
	    // ack on a message that was not received from a connection throws.
	    m.ack();
	    fail();
	} catch (TipcException x) {
	}
    }

    @Test
    public void namedFieldsUpdateAndDelete() throws Exception {
	TipcMsg m = info();
	m.appendStr("a");
	m.addNamedInt4("i", 1);
	m.addNamedObject("o", "obj");
	m.appendStr("z");
	// Fields start as a(0), i(1), o(2), z(3). An update must use the field's own type, and adding
	// a name that already exists throws.
	m.updateNamedInt4("i", 2);
	assertEquals(2, m.getNamedInt4("i"));
	m.updateNamedObject("o", Integer.valueOf(7));
	assertEquals(7, m.getNamedObject("o"));
	try {
	    m.updateNamedStr("i", "x");
	    fail();
	} catch (TipcMsgBadFieldException x) {
	}
	try {
	    m.addNamedStr("i", "again");
	    fail();
	} catch (TipcAlreadyExistsException x) {
	}
	m.setCurrent(3);
	// Deleting field 1 while current is 3 shifts the current field down with z, so nextStr still
	// returns "z".
	m.deleteNamedField("i");
	assertFalse(m.existsNamed("i"));
	assertEquals(3, m.getNumFields());
	assertEquals("z", m.nextStr());
	try {
	    m.deleteNamedField("i");
	    fail();
	} catch (TipcMsgUnknownFieldException x) {
	}
	m.setCurrent(0);
	m.setNameCurrent("first");
	assertEquals("a", m.getNamedStr("first"));
	// After the delete the fields are a, o, z; removing field 0 makes o the current field.
	m.deleteCurrent();
	assertEquals("o", m.getNameCurrent());
    }

    @Test
    public void reusedMessageAsTheCacheDoesIt() throws Exception {
	TipcMsg m = info();
	m.appendStr("old");
	m.appendInt4(1);
	m.nextStr();
	m.nextInt4();
	// Truncating to zero fields also resets reading, so the next read returns the newly appended
	// "gmd".
	m.setNumFields(0);
	m.appendStr("gmd");
	m.appendInt4(5);
	assertEquals("gmd", m.nextStr());
	byte[] bytes = m.toByteArray();
	TipcMsg r = TipcSvc.createMsg(bytes, bytes.length);
	assertEquals(2, r.getNumFields());
	assertEquals("gmd", r.nextStr());
	assertEquals(5, r.nextInt4());
    }

    @Test
    public void settersRejectBadValues() throws Exception {
	TipcMsg m = info();
	m.appendInt4(1);
	int rejected = 0;
	// Each of the ten invalid calls must throw TipcBadArgumentException. setNumFields(2) and
	// setCurrent(2) are out of range because the message has one field.
	try { m.setDeliveryMode(7); } catch (TipcBadArgumentException x) { rejected++; }
	try { m.setLbMode(-1); } catch (TipcBadArgumentException x) { rejected++; }
	try { m.setDeliveryTimeout(-2); } catch (TipcBadArgumentException x) { rejected++; }
	try { m.setExpiration(-1); } catch (TipcBadArgumentException x) { rejected++; }
	try { m.setReplyTo("/"); } catch (TipcBadArgumentException x) { rejected++; }
	try { m.setNumFields(2); } catch (TipcBadArgumentException x) { rejected++; }
	try { m.setCurrent(2); } catch (TipcBadArgumentException x) { rejected++; }
	try { m.setType(null); } catch (TipcBadArgumentException x) { rejected++; }
	try { m.appendUnknown(40); } catch (TipcBadArgumentException x) { rejected++; }
	try { m.setPropInt(5, 1); } catch (TipcBadArgumentException x) { rejected++; }
	assertEquals(10, rejected);
	// The rejected calls change nothing: the delivery mode is still BEST_EFFORT and there is still
	// one field.
	m.setDeliveryTimeout(TipcMsg.DELIVERY_TIMEOUT_UNSET);
	assertEquals(TipcMsg.DELIVERY_BEST_EFFORT, m.getDeliveryMode());
	assertEquals(1, m.getNumFields());
    }
}
