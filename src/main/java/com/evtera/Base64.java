package com.evtera;

/**
 *  A class that handles Base64 encoding and decoding.
 */
public class Base64 {
    private static char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

    private static byte[] decodeTable = new byte[256];

    static {
        for (int i = 0; i < 256; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            decodeTable[i] = (byte)(i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++) {
            decodeTable[i] = (byte)(26 + i - 'a');
        }
        for (int i = '0'; i <= '9'; i++) {
            decodeTable[i] = (byte)(52 + i - '0');
        }
        decodeTable['+'] = (byte)62;
        decodeTable['/'] = (byte)63;
    }

    /**
       Decodes a Base64-encoded string.

       @param in the array of characters to be decoded.

       @return the decoded byte array.
    */
    public static byte[] decode(char[] in) {

        int outlen = ((in.length + 3) / 4) * 3;

        if (in.length > 0 && in[in.length - 1] == '=') outlen--;

        if (in.length > 1 && in[in.length - 2] == '=') outlen--;

        byte[] out = new byte[outlen];

        int index = 0;

        int bits = 0;

        int bitCount = 0;

        for (int i = 0; i < in.length; i++) {
            int b = decodeTable[in[i] & 255];

            if (b >= 0) {
                bits <<= 6;
                bitCount += 6;
                bits |= b;
                if (bitCount >= 8) {
                    bitCount -= 8;
                    out[index++] = (byte)((bits >> bitCount) & 255);
                }
            }
        }

        // check to see if we were long enough
        if (index != out.length) {
            throw new TipcAssertionException("miscalculated length in " + "Base64 decode");
        }

        return out;
    }

    /**
       Encodes a byte array as a string using Base64 encoding.

       @param in the byte array to be encoded.

       @return the encoded character array.  Note that the calling method
       can use the java String(char[]) constructor to create a String from
       the returned array.
    */
    public static char[] encode(byte[] in) {
            

        int outlen = ((in.length + 2) / 3) * 4;
        char[] out = new char[outlen];
        int index = 0;
        for (int i = 0; i < in.length; i += 3) {
            int granules = 0;
            int bytes = 0;
            int accum = (in[i] & 255) << 8;
            if ((i + 1) < in.length) {
                bytes++;
                accum |= (in[i + 1] & 255);
            }
            accum <<= 8;
            if ((i + 2) < in.length) {
                bytes++;
                accum |= (in[i + 2] & 255);
            }
            out[index + 3] = alphabet[((bytes <= 1) ? 64 : (accum & 63))];
            accum >>= 6;
            out[index + 2] = alphabet[((bytes == 0) ? 64 : (accum & 63))];
            accum >>= 6;
            out[index + 1] = alphabet[(accum) & 63];
            accum >>= 6;
            out[index + 0] = alphabet[(accum) & 63];

            index += 4;
        }
        return out;
    }

}
