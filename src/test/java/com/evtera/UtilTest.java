package com.evtera;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;

public class UtilTest {

    @Test
    public void versionProgramPrintsTheVersion() throws Exception {
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				       System.getProperty("java.class.path"), "com.evtera.Version")
	    .redirectErrorStream(true).start();
	String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
	assertEquals(0, p.waitFor());
	assertEquals("EvteRa Version 6.5.1 [GA] 2004/06/22 11:33", line);
    }

    @Test
    public void compressorRoundTrip() {
	byte[] data = new byte[4000];
	for (int i = 0; i < data.length; i++)
	    data[i] = (byte) (i % 7);
	TutCompressor c = new TutCompressor(null, null);
	WireBlock out = new WireBlock();
	int n = c.compress(out, data, 0, data.length, true);
	assertEquals(n, out.length);
	assertTrue(n < data.length);
	byte[] back = new byte[data.length];
	assertEquals(data.length, c.uncompress(back, 0, back.length, out.data, 0, n));
	assertArrayEquals(data, back);
	// Level 0 stores the data uncompressed.
	assertTrue(new TutCompressor(null, "0").compress(new WireBlock(), data, 0, data.length, true) > data.length);
    }

    @Test
    public void compressorPoolHandsOutAReleasedCompressor() {
	TutCompressor c = CompressorPool.acquireDefault();
	CompressorPool.release(c);
	assertSame(c, CompressorPool.acquireDefault());
	assertNotSame(c, CompressorPool.acquireDefault());
	CompressorPool.release(c);
	assertTrue(CompressorPool.acquire(OtherCompressor.class.getName(), null).compressor instanceof OtherCompressor);
    }

    public static class OtherCompressor extends ZLIB {
    }

    @Test
    public void base64AndErrorTexts() {
	byte[] data = "any bytes\u0000\u00ff".getBytes();
	assertArrayEquals(data, Base64.decode(Base64.encode(data)));
	assertEquals("authentication failed", TutError.toString(4010));
	assertEquals("4011", TutError.toString(4011));
    }

    @Test
    public void utf8EncodingReadsBackThroughWireBlock() {
	String s = "a\u00e9\u20ac\u0000z";
	WireBlock w = new WireBlock();
	w.writeString(s);
	w.writeString("next");
	assertEquals(10 + 5, w.length);
	assertEquals(s, w.readString());
	assertEquals("next", w.readString());
	byte[] guid = new byte[17];
	for (int i = 0; i < guid.length; i++)
	    guid[i] = (byte) (i + 0xf0);
	assertEquals("f1f2f3f4-f5f6-f7f8-f9fa-fbfcfdfeff00", Tut.guidToStr(guid, 1));
	assertFalse(Arrays.equals(Tut.createGuid(), Tut.createGuid()));
    }
}
