/*
 * Holds a growable byte buffer for a wire protocol. Write methods append big-endian values, UTF-8
 * strings and padding at length, and read methods consume them from readPos, so one block serves
 * as both TipcDataOutput and TipcDataInput. Bytes arrive through the constructors, which copy from
 * an array, another block or a stream, or through the write methods, which grow data via
 * ensureCapacity. Readers must follow the writer's layout and call alignRead wherever alignWrite
 * padded. The ordered and decode methods rewrite foreign byte orders and real formats in place as
 * big-endian IEEE before reading, so they change data as well as readPos.
 */
package com.evtera;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

final class WireBlock
		implements Cloneable, TipcDataInput, TipcDataOutput
{
	/**
	 * Only the first length bytes hold content; after growth the array can be larger than length.
	 */
	public byte[]  data;
	public int     length;
	/**
	 * Reads index data directly without checking length, so callers must know the layout they are
	 * reading.
	 */
	public int     readPos;
	/**
	 * Padding unit for alignRead and alignWrite, set by every constructor.
	 */
	private int    alignment;

	/* EBCDIC to ASCII translation table */
	static private final
		int[] charTable = {
		0x00, 0x01, 0x02, 0x03, 0xec, 0x09, 0xca, 0x1c,
		0xe2, 0xd2, 0xd3, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f,
		0x10, 0x11, 0x12, 0x13, 0xef, 0x0a, 0x08, 0xcb,
		0x18, 0x19, 0xdc, 0xd8, 0x1a, 0x1d, 0x1e, 0x1f,
		0xb7, 0xb8, 0xb9, 0xbb, 0xc4, 0x0a, 0x17, 0x1b,
		0xcc, 0xcd, 0xcf, 0xd0, 0xd1, 0x05, 0x06, 0x07,
		0xd9, 0xda, 0x16, 0xdd, 0xde, 0xdf, 0xe0, 0x04,
		0xe3, 0xe5, 0xe9, 0xeb, 0xb0, 0xb1, 0x9e, 0x7f,
		0x20, 0xff, 0x83, 0x84, 0x85, 0xa0, 0xf2, 0x86,
		0x87, 0xa4, 0x9b, 0x2e, 0x3c, 0x28, 0x2b, 0x7c,
		0x26, 0x82, 0x88, 0x89, 0x8a, 0xa1, 0x8c, 0x8b,
		0x8d, 0xe1, 0x21, 0x24, 0x2a, 0x29, 0x3b, 0xaa,
		0x2d, 0x2f, 0xb2, 0x8e, 0xb4, 0xb5, 0xb6, 0x8f,
		0x80, 0xa5, 0xb3, 0x2c, 0x25, 0x5f, 0x3e, 0x3f,
		0xba, 0x90, 0xbc, 0xbd, 0xbe, 0xf3, 0xc0, 0xc1,
		0xc2, 0x60, 0x3a, 0x23, 0x40, 0x27, 0x3d, 0x22,
		0xc3, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67,
		0x68, 0x69, 0xae, 0xaf, 0xc6, 0xc7, 0xc8, 0xf1,
		0xf8, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e, 0x6f, 0x70,
		0x71, 0x72, 0xa6, 0xa7, 0x91, 0xce, 0x92, 0xa9,
		0xe6, 0x7e, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78,
		0x79, 0x7a, 0xad, 0xa8, 0xd4, 0xd5, 0xd6, 0xd7,
		0x5e, 0x9c, 0x9d, 0xfa, 0x9f, 0x15, 0x14, 0xac,
		0xab, 0xfc, 0x5b, 0x5d, 0xe4, 0xfe, 0xbf, 0xe7,
		0x7b, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47,
		0x48, 0x49, 0xe8, 0x93, 0x94, 0x95, 0xa2, 0xed,
		0x7d, 0x4a, 0x4b, 0x4c, 0x4d, 0x4e, 0x4f, 0x50,
		0x51, 0x52, 0xee, 0x96, 0x81, 0x97, 0xa3, 0x98,
		0x5c, 0xf6, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58,
		0x59, 0x5a, 0xfd, 0xf5, 0x99, 0xf7, 0xf0, 0xf9,
		0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
		0x38, 0x39, 0xdb, 0xfb, 0x9a, 0xf4, 0xea, 0xc9
	};

    /**
     * Leaves data null; the first write allocates it through ensureCapacity.
     */
    WireBlock()
    {
        alignment = ProtocolConstants.ALIGN;
    }

    WireBlock(int size)
    {
        data = new byte[size];
        alignment = ProtocolConstants.ALIGN;
    }

	/**
	 * Fills the whole block from input before returning, so length equals size.
	 */
	WireBlock(TipcDataInput input, int size)
		throws TipcException
	{
		data = new byte[size];
		alignment = ProtocolConstants.ALIGN;
		input.readFully(data, 0, size);
		length = size;
	}

	WireBlock(WireBlock w, int offset, int count)
	{
		data = new byte[count];
		alignment = ProtocolConstants.ALIGN;
		System.arraycopy(w.data, offset, data, 0, count);
		length = count;
	}

	/**
	 * Performs a single read, so length is the byte count that call returned, which may be less
	 * than size; an IOException and end of stream both surface as TipcIOException.
	 */
	WireBlock(InputStream in, int size)
		throws TipcException
	{
		data = new byte[size];
		alignment = ProtocolConstants.ALIGN;
		int count;
		try {
			count = in.read(data, 0, size);
		} catch (IOException ioex) {
			count = -1;
		}
		if (count < 0)
			throw new TipcIOException("connection dropped.");
		length = count;
	}

	WireBlock(byte[] bytes, int offset, int count)
	{
		data = new byte[count];
		alignment = ProtocolConstants.ALIGN;
		System.arraycopy(bytes, offset, data, 0, count);
		length = count;
	}

	/**
	 * Allocates twice the needed size so repeated small writes do not copy on every call; e.g.
	 * length 10, capacity 12 and extra 4 give a new array of 28 holding the first 10 bytes.
	 */
	private void ensureCapacity(int extra)
	{
		if (data == null)
			data = new byte[2 * extra];
		else if (data.length < length + extra) {
			byte[] grown = new byte[2 * (length + extra)];
			System.arraycopy(data, 0, grown, 0, length);
			data = grown;
		}
	}

    /**
     * Copies the whole backing array, spare capacity included, so the copy has the same capacity
     * and its own positions; later writes to either block do not show in the other.
     */
    public Object clone()
    {
		WireBlock copy = new WireBlock(data.length);
		copy.readPos = readPos;
		copy.length = length;
		copy.alignment = alignment;
		System.arraycopy(data, 0, copy.data, 0, data.length);
		return copy;
    }

	/**
	 * Shifts the tail down over the removed range; e.g. length 10, offset 2 and count 3 copy bytes
	 * 5..9 to 2..6 and leave length 7. readPos is not adjusted.
	 */
	void removeBytes(int offset, int count)
	{
		byte[] bytes = new byte[data.length];
		System.arraycopy(data, 0, bytes, 0, offset);
		System.arraycopy(data, offset + count, bytes, offset, length - count - offset);
		length -= count;
		data = bytes;
	}

	void dump(PrintStream out)
	{
		out.println("offset = " + readPos
						    + " length = " + length
						    + " size = " + data.length
						    + " align = " + alignment);
		// Dumps the whole array, including capacity beyond length.
		Tut.dumpBytes(out, data, 0, data.length);
	}

	byte readByte()
	{
		return data[readPos++];
	}

	void readBytes(byte[] bytes)
	{
		System.arraycopy(data, readPos, bytes, 0, bytes.length);
		readPos += bytes.length;
	}

	/**
	 * Decodes one UTF-8 sequence of up to three bytes into a char: lead nibbles 0-7 take one byte,
	 * 12-13 two and 14 three, and any other lead throws; e.g. 0xC3 0xA9 gives 3 << 6 | 0x29 =
	 * 0xE9.
	 */
	char readChar()
	{
		char c = '\0';
		int lead = data[readPos++] & 0xff;
		switch (lead >> 4) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			c = (char) lead;
			break;
		case 12:
		case 13: {
			int second = data[readPos++] & 0xff;
			// A continuation byte must have the form 10xxxxxx, so its top two bits must equal 128.
			if ((second & 0xc0) != 128)
				throw new TipcAssertionException
				    ("UTF-8 data format error");
			c = (char) ((lead & 0x1f) << 6 | second & 0x3f);
			break;
		}
		case 14: {
			int second = data[readPos++] & 0xff;
			int third = data[readPos++] & 0xff;
			if ((second & 0xc0) != 128 || (third & 0xc0) != 128)
				throw new TipcAssertionException
				    ("UTF-8 data format error");
			c = (char) ((lead & 0xf) << 12 | (second & 0x3f) << 6
				    | third & 0x3f);
			break;
		}
		default:
			throw new TipcAssertionException("UTF-8 data format error");
		}
		return c;
	}

	double readDouble()
	{
		return Double.longBitsToDouble(readLong());
	}

	float readFloat()
	{
		return Float.intBitsToFloat(readInt());
	}

	int readInt()
	{
		// Big-endian: the first byte is the most significant.
		return ((data[readPos++] & 0xff) << 24
			| (data[readPos++] & 0xff) << 16
			| (data[readPos++] & 0xff) << 8
			| data[readPos++] & 0xff);
	}

	long readLong()
	{
		// The low word is masked so its sign does not spread into the high 32 bits; Java evaluates
		// the left readInt first, which keeps the byte order.
		return (long) readInt() << 32 | (long) readInt() & 0xffffffffL;
	}

	short readShort()
	{
		return (short) (((data[readPos++] & 0xff) << 8)
				| data[readPos++] & 0xff);
	}

	/**
	 * Scans for the zero terminator to size the char array, decodes UTF-8 as readChar does but
	 * without checking continuation bytes, then steps readPos past the terminator.
	 */
	String readString()
	{
		int i;
		// Without a zero byte before length, a warning is logged and the string ends at length.
		for (i = readPos; data[i] != 0; ) {
			i++;
			if (i >= length) {
				Tut.warning("unterminated string received");
				if (Tut.getOut() != null)
					dump(Tut.getOut());
				break;
			}
		}
		// The byte count is an upper bound on the char count because each multi-byte sequence
		// yields one char; n records how many were filled.
		char[] cs = new char[i - readPos];
		int n = 0;
		while (n < cs.length && data[readPos] != 0) {
			int lead = data[readPos++] & 0xff;
			switch (lead >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				cs[n] = (char) lead;
				break;
			case 12:
			case 13:
				cs[n] = (char) ((lead & 0x1f) << 6
						    | ((data[readPos++]
							& 0xff) & 0x3f));
				break;
			case 14:
				cs[n] = (char) ((lead & 0xf) << 12
						    | (((data[readPos++] & 0xff)
							& 0x3f)
						       << 6)
						    | ((data[readPos++] & 0xff)
						       & 0x3f));
				break;
			}
			n++;
		}
		String string = new String(cs, 0, n);
		readPos++;
		return string;
	}

	/**
	 * Rounds readPos up to the next multiple of alignment; with alignment 8, 13 becomes 16 and 16
	 * stays.
	 */
	void alignRead()
	{
		int remainder = readPos % alignment;
		if (remainder != 0)
			readPos += alignment - remainder;
	}

	/**
	 * Copies from readPos regardless of length.
	 */
	public void readFully(byte[] bytes, int offset, int count)
	{
		System.arraycopy(data, readPos, bytes, offset, count);
		readPos += count;
	}

	/**
	 * The set methods patch bytes at a fixed position without moving length or readPos.
	 */
	void setByte(byte value, int pos)
	{
		data[pos] = value;
	}

	void setInt(int value, int pos)
	{
		data[pos++] = (byte) (value >> 24);
		data[pos++] = (byte) (value >> 16 & 0xff);
		data[pos++] = (byte) (value >> 8 & 0xff);
		data[pos++] = (byte) (value & 0xff);
	}

	void setShort(short value, int pos)
	{
		data[pos++] = (byte) (value >> 8 & 0xff);
		data[pos++] = (byte) (value & 0xff);
	}

	/**
	 * No bounds check; readPos may pass length.
	 */
	void skip(int count)
	{
		readPos += count;
	}

	/* Converts the double at the read position in place from the given format, then reads it. */
	double decodeDouble(int byteOrder, int format)
	{
		// Each path, including the early zero return, leaves readPos 8 past start, and each
		// conversion overwrites the source bytes with the big-endian IEEE form.
		int start = readPos;
		// No exponent of the DEC or 370 formats gives zero, which is all zero bytes in each.
		if (readLong() == 0)
			return 0.0;
		readPos = start;
		// Reorders the 16-bit words, builds the 11-bit exponent from bytes 1 and 0, rebiases it by
		// -1025 and +1023, and splits it into a high part joined with the sign and a low nibble
		// above the top fraction nibble.
		if (format == TipcDefs.REAL_DEC_G) {
			byte[] bytes = new byte[8];
			bytes[0] = data[readPos + 6];
			bytes[1] = data[readPos + 7];
			bytes[2] = data[readPos + 4];
			bytes[3] = data[readPos + 5];
			bytes[4] = data[readPos + 2];
			bytes[5] = data[readPos + 3];
			bytes[6] = (byte) (data[readPos] & 0xf);
			short exponent = (short) ((data[readPos + 1] & 0x7f) << 4 | (data[readPos] & 0xff) >> 4);
			exponent = (short) (exponent - 1025);
			exponent = (short) (exponent + 1023);
			byte high = (byte) (exponent >> 4);
			byte low = (byte) (exponent & 0xf);
			bytes[6] |= (byte) (low << 4);
			bytes[7] = (byte) (high | data[readPos + 1] & 0x80);
			// bytes was filled least significant first, so it is stored reversed for the
			// big-endian readLong below.
			data[readPos + 0] = bytes[7];
			data[readPos + 1] = bytes[6];
			data[readPos + 2] = bytes[5];
			data[readPos + 3] = bytes[4];
			data[readPos + 4] = bytes[3];
			data[readPos + 5] = bytes[2];
			data[readPos + 6] = bytes[1];
			data[readPos + 7] = bytes[0];
		} else if (format == TipcDefs.REAL_DEC_D) {
			// Each output byte joins the top five bits of one source byte with the low three bits
			// of the next, shifting the fraction right by three bits while reordering words; the
			// 8-bit exponent is rebiased by -129 and then +1023.
			byte[] bytes = new byte[8];
			bytes[0] = ((byte) ((data[readPos + 6] & 0xff) >> 3 | (data[readPos + 7] << 5)));
			bytes[1] = ((byte) ((data[readPos + 7] & 0xff) >> 3 | (data[readPos + 4] << 5)));
			bytes[2] = ((byte) ((data[readPos + 4] & 0xff) >> 3 | (data[readPos + 5] << 5)));
			bytes[3] = ((byte) ((data[readPos + 5] & 0xff) >> 3 | (data[readPos + 2] << 5)));
			bytes[4] = ((byte) ((data[readPos + 2] & 0xff) >> 3 | (data[readPos + 3] << 5)));
			bytes[5] = ((byte) ((data[readPos + 3] & 0xff) >> 3 | (data[readPos] << 5)));
			bytes[6] = (byte) (data[readPos] >> 3 & 0xf);
			short exponent = (short) (byte) (((data[readPos] & 0xff) >> 7 | (data[readPos + 1] & 0x7f) << 1) - 127 - 2);
			exponent = (short) (exponent + 1023);
			byte high = (byte) (exponent >> 4);
			bytes[6] |= (byte) (exponent << 4);
			bytes[7] = (byte) (high | data[readPos + 1] & 0x80);
			data[readPos + 0] = bytes[7];
			data[readPos + 1] = bytes[6];
			data[readPos + 2] = bytes[5];
			data[readPos + 3] = bytes[4];
			data[readPos + 4] = bytes[3];
			data[readPos + 5] = bytes[2];
			data[readPos + 6] = bytes[1];
			data[readPos + 7] = bytes[0];
		} else if (format == TipcDefs.REAL_370) {
			// Normalizes by the highest set bit among the top four mantissa bits: shift right 3,
			// 2, 1 or 0 so that bit becomes the implicit bit dropped by the 0xfffff mask, with the
			// exponent lowered by 1 to 4. E.g. first byte 0x41 with mantissa 0x100000... gives 257
			// * 4 - 1 - 4 = 1023 and a zero fraction, the IEEE pattern of 1.0.
			byte sign = (byte) (data[readPos] & 0x80);
			short exponent = (short) (((short) (data[readPos] & 0x7f) + 192) << 2);
			exponent = (short) (exponent - 1);
			int mantissaHigh = ((data[readPos + 1] & 0xff) << 16
				      | (data[readPos + 2] & 0xff) << 8
				      | data[readPos + 3] & 0xff);
			// Byte 4 needs no mask because the shift by 24 discards its sign extension.
			int mantissaLow = (data[readPos + 4] << 24
				      | (data[readPos + 5] & 0xff) << 16
				      | (data[readPos + 6] & 0xff) << 8
				      | data[readPos + 7] & 0xff);
			if ((mantissaHigh & 0x800000) != 0) {
				mantissaLow = mantissaLow >>> 3 | (mantissaHigh & 0x7) << 29;
				mantissaHigh = mantissaHigh >> 3 & 0xfffff;
				exponent--;
			} else if ((mantissaHigh & 0x400000) != 0) {
				mantissaLow = mantissaLow >>> 2 | (mantissaHigh & 0x3) << 30;
				mantissaHigh = mantissaHigh >> 2 & 0xfffff;
				exponent -= 2;
			} else if ((mantissaHigh & 0x200000) != 0) {
				mantissaLow = mantissaLow >>> 1 | (mantissaHigh & 0x1) << 31;
				mantissaHigh = mantissaHigh >> 1 & 0xfffff;
				exponent -= 3;
			} else if ((mantissaHigh & 0x100000) != 0) {
				mantissaHigh = mantissaHigh & 0xfffff;
				exponent -= 4;
			}
			// Packs the sign, 11-bit exponent and 52-bit fraction in big-endian IEEE double
			// layout.
			data[readPos + 0] = (byte) (sign | exponent >> 4 & 0x7f);
			data[readPos + 1] = (byte) (exponent << 4 | mantissaHigh >> 16 & 0xf);
			data[readPos + 2] = (byte) (mantissaHigh >> 8 & 0xff);
			data[readPos + 3] = (byte) (mantissaHigh & 0xff);
			data[readPos + 4] = (byte) (mantissaLow >> 24 & 0xff);
			data[readPos + 5] = (byte) (mantissaLow >> 16 & 0xff);
			data[readPos + 6] = (byte) (mantissaLow >> 8 & 0xff);
			data[readPos + 7] = (byte) (mantissaLow & 0xff);
		} else if (format == TipcDefs.REAL_IEEE) {
			// IEEE values only need their byte order fixed, done in place before the reread below.
			readLongOrdered(byteOrder);
		}
		readPos = start;
		long l = readLong();
		return Double.longBitsToDouble(l);
	}

	/* Converts the float at the read position in place from the given format, then reads it. */
	float decodeFloat(int byteOrder, int format)
	{
		int start = readPos;
		// The zero test covers only the four bytes; the two 16-bit words are then swapped, the
		// byte now at position 3 is decremented, and the byte order is fixed in place.
		if (format == TipcDefs.REAL_DEC_G || format == TipcDefs.REAL_DEC_D) {
			int zeros;
			for (zeros = 0;
			     zeros < 4 && data[zeros + readPos] == 0;
			     zeros++) {
			}
			if (zeros == 4)
				return 0.0F;
			byte saved1 = data[readPos + 1];
			byte saved0 = data[readPos];
			data[readPos + 1] = data[readPos + 3];
			data[readPos] = data[readPos + 2];
			data[readPos + 3] = saved1;
			data[readPos + 2] = saved0;
			data[readPos + 3]--;
			readIntOrdered(byteOrder);
		} else if (format == TipcDefs.REAL_IEEE) {
			readIntOrdered(byteOrder);
		} else if (format == TipcDefs.REAL_370) {
			// Brings the bytes to big-endian order before the zero test and field extraction.
			if (byteOrder != TipcDefs.INT_BIG_ENDIAN)
				readIntOrdered(byteOrder);
			readPos = start;
			if (readInt() == 0)
				return 0.0F;
			readPos = start;
			// Clamping the 7-bit exponent to 33..96 keeps (e - 32) * 4 - 1 within 3..255, an 8-bit
			// field, before normalization lowers it by 1 to 4. E.g. 0x41 with mantissa 0x100000
			// gives 131 - 4 = 127 and mantissa shifted to 0x800000, which the mask reduces to 0:
			// 1.0f.
			byte exponent = (byte) (data[readPos] & 0x7f);
			if (exponent < 33)
				exponent = (byte) 33;
			else if (exponent > 96)
				exponent = (byte) 96;
			byte biased = (byte) ((exponent - 32 << 2) - 1);
			int mantissa = readInt() & 0xffffff;
			// readInt advanced readPos, so it steps back to the value before the rewrite.
			readPos -= 4;
			if ((mantissa & 0x800000) != 0) {
				biased--;
			} else if ((mantissa & 0x400000) != 0) {
				mantissa <<= 1;
				biased -= 2;
			} else if ((mantissa & 0x200000) != 0) {
				mantissa <<= 2;
				biased -= 3;
			} else if ((mantissa & 0x100000) != 0) {
				mantissa <<= 3;
				biased -= 4;
			}
			byte sign = (byte) (data[readPos] & 0x80);
			// Writes the 23-bit fraction, ORs the low exponent bit into bit 7 of byte 1, and puts
			// the sign and upper seven exponent bits in byte 0.
			setInt(mantissa & 0x7fffff, readPos);
			data[readPos + 1] |= (byte) (biased << 7);
			data[readPos] = (byte) (sign | (biased & 0xff) >> 1);
		}
		// Rereads the rewritten bytes, so readPos ends four past start.
		readPos = start;
		return Float.intBitsToFloat(readInt());
	}

	/* Reads an int; unless byteOrder is 1, its bytes are first swapped in place. */
	int readIntOrdered(int byteOrder)
	{
		int value;
		if (byteOrder == TipcDefs.INT_BIG_ENDIAN)
			value = ((data[readPos++] & 0xff) << 24
				 | (data[readPos++] & 0xff) << 16
				 | (data[readPos++] & 0xff) << 8
				 | data[readPos++] & 0xff);
		else {
			// The swap is written back into data, so plain reads of the same bytes later see
			// big-endian order, as decodeFloat relies on; swapping the same position twice
			// restores the original bytes.
			int b0 = data[readPos] & 0xff;
			int b1 = data[readPos + 1] & 0xff;
			int b2 = data[readPos + 2] & 0xff;
			int b3 = data[readPos + 3] & 0xff;
			data[readPos++] = (byte) b3;
			data[readPos++] = (byte) b2;
			data[readPos++] = (byte) b1;
			data[readPos++] = (byte) b0;
			value
			    = b3 << 24 | b2 << 16 | b1 << 8 | b0;
		}
		return value;
	}

	/* Reads a long; unless byteOrder is 1, its bytes are first swapped in place. */
	long readLongOrdered(int byteOrder)
	{
		long l;
		if (byteOrder == TipcDefs.INT_BIG_ENDIAN)
			l = ((long) (data[readPos++] & 0xff) << 56
			     | (long) (data[readPos++] & 0xff) << 48
			     | (long) (data[readPos++] & 0xff) << 40
			     | (long) (data[readPos++] & 0xff) << 32
			     | (long) (data[readPos++] & 0xff) << 24
			     | (long) (data[readPos++] & 0xff) << 16
			     | (long) (data[readPos++] & 0xff) << 8
			     | (long) (data[readPos++] & 0xff));
		else {
			// Like readIntOrdered: the reversed bytes stay in data, and the value takes the
			// original last byte as its most significant.
			int b0 = data[readPos] & 0xff;
			int b1 = data[readPos + 1] & 0xff;
			int b2 = data[readPos + 2] & 0xff;
			int b3 = data[readPos + 3] & 0xff;
			int b4 = data[readPos + 4] & 0xff;
			int b5 = data[readPos + 5] & 0xff;
			int b6 = data[readPos + 6] & 0xff;
			int b7 = data[readPos + 7] & 0xff;
			data[readPos++] = (byte) b7;
			data[readPos++] = (byte) b6;
			data[readPos++] = (byte) b5;
			data[readPos++] = (byte) b4;
			data[readPos++] = (byte) b3;
			data[readPos++] = (byte) b2;
			data[readPos++] = (byte) b1;
			data[readPos++] = (byte) b0;
			l = (long) b7 << 56 | (long) b6 << 48 | (long) b5 << 40 | (long) b4 << 32
			    | (long) b3 << 24 | (long) b2 << 16 | (long) b1 << 8 | (long) b0;
		}
		return l;
	}

	/* Reads a short; unless byteOrder is 1, its bytes are first swapped in place. */
	short readShortOrdered(int byteOrder)
	{
		int value;
		if (byteOrder == TipcDefs.INT_BIG_ENDIAN)
			value = (data[readPos++] & 0xff) << 8 | data[readPos++] & 0xff;
		else {
			// The two bytes are swapped in data as well as in the returned value.
			int b0 = data[readPos] & 0xff;
			int b1 = data[readPos + 1] & 0xff;
			data[readPos++] = (byte) b1;
			data[readPos++] = (byte) b0;
			value = b1 << 8 | b0;
		}
		return (short) value;
	}

	/**
	 * Converts the string in place, then leaves readPos on its terminator, not past it as
	 * readString does.
	 */
	void translateAndSkip(int charFormat)
	{
		translateString(charFormat);
		skipString();
	}

	void translateString(int charFormat)
	{
		// Only EBCDIC is translated; bytes are replaced by their table entries in place, up to the
		// first zero byte or length.
		if (charFormat == TipcDefs.CHAR_US_EBCDIC) {
			for (int pos = readPos; pos < length && data[pos] != 0; pos++) {
				int ch = data[pos] & 0xff;
				if (ch < WireBlock.charTable.length && ch >= 0)
					data[pos] = (byte) WireBlock.charTable[ch];
				else
					data[pos] = (byte) 32;
			}
		}
	}

	/**
	 * Stops with readPos on the zero byte; without one before length, it warns and stops at
	 * length.
	 */
	void skipString()
	{
		int i;
		for (i = 0; data[i + readPos] != 0; ) {
			i++;
			if (i + readPos >= length) {
				Tut.warning("unterminated string received");
				if (Tut.getOut() != null)
					dump(Tut.getOut());
				break;
			}
		}
		readPos += i;
	}

	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	/**
	 * Appends at length after growing; readPos is unaffected.
	 */
	public void write(byte[] bytes, int offset, int count)
	{
		ensureCapacity(count);
		System.arraycopy(bytes, offset, data, length, count);
		length += count;
	}

	/**
	 * Pads length up to a multiple of alignment without writing the pad bytes; e.g. length 13 with
	 * alignment 8 adds 3 to reach 16.
	 */
	void alignWrite()
	{
		int remainder = length % alignment;
		if (remainder != 0) {
			int pad = alignment - remainder;
			ensureCapacity(pad);
			length += pad;
		}
	}

	void writeByte(byte value)
	{
		ensureCapacity(1);
		data[length++] = value;
	}

	/**
	 * Stores the IEEE bit pattern big-endian, the inverse of readDouble.
	 */
	void writeDouble(double d)
	{
		ensureCapacity(8);
		writeLong(Double.doubleToLongBits(d));
	}

	void writeFloat(float f)
	{
		ensureCapacity(4);
		writeInt(Float.floatToIntBits(f));
	}

	void writeInt(int value)
	{
		ensureCapacity(4);
		data[length++] = (byte) (value >> 24);
		data[length++] = (byte) (value >> 16 & 0xff);
		data[length++] = (byte) (value >> 8 & 0xff);
		data[length++] = (byte) (value & 0xff);
	}

	void writeLong(long l)
	{
		ensureCapacity(8);
		data[length++] = (byte) (int) (l >> 56);
		data[length++] = (byte) (int) (l >> 48 & 0xffL);
		data[length++] = (byte) (int) (l >> 40 & 0xffL);
		data[length++] = (byte) (int) (l >> 32 & 0xffL);
		data[length++] = (byte) (int) (l >> 24 & 0xffL);
		data[length++] = (byte) (int) (l >> 16 & 0xffL);
		data[length++] = (byte) (int) (l >> 8 & 0xffL);
		data[length++] = (byte) (int) (l & 0xffL);
	}

	/**
	 * Advances length without writing, leaving room that setByte, setShort or setInt can fill
	 * later.
	 */
	void reserve(int count)
	{
		ensureCapacity(count);
		length += count;
	}

	void writeShort(short value)
	{
		ensureCapacity(2);
		data[length++] = (byte) (value >> 8);
		data[length++] = (byte) (value & 0xff);
	}

	/**
	 * Copies the converted buffer's bytes from its offset; readString ends a string at a zero
	 * byte, so one must be present in these bytes or written after them.
	 */
	void writeString(String string)
	{
		TipcUtf8Buffer utf8 = Tut.convertUcs2ToUtf8Ex(string);
		ensureCapacity(utf8.length);
		System.arraycopy(utf8.buf, utf8.offset,
				 data, length, utf8.length);
		length += utf8.length;
    }
}
