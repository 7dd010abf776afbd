/*
 * Exercises TipcProperties as a child layered over the global properties from Tut. Reads fall
 * through to the parent, so ss.* options are visible in the child, while create, set and remove
 * act on the child's own entries. Each test builds a fresh child with child(), and options it
 * creates live in that child. The tests cover typed getters, flags inherited from a parent, and
 * round trips through list, store and load from streams, files and URLs.
 */
package com.evtera;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TipcPropertiesTest {

    /**
     * The parent is Tut's global properties, which hold the ss.* options read below.
     */
    private TipcProperties child() {
	return new TipcProperties(Tut.getProperties());
    }

    @Test
    public void optionsAreCreatedSetReadAndRemoved() throws Exception {
	TipcProperties p = child();
	// Options are stored as text; getOptionInt parses "12" to 12.
	p.createOption("test.count", "12");
	assertEquals(12, p.getOptionInt("test.count"));
	// On an option the child owns, setOption replaces the text, and "2.5" then reads as a double.
	p.setOption("test.count", "2.5");
	assertEquals(2.5, p.getOptionDouble("test.count"), 0);
	// ss.* options never created in the child are answered from the parent, with their values.
	assertEquals("512", p.getOptionStr("ss.compression_size"));
	assertTrue(p.getOptionBool("ss.tcp_nodelay"));
	assertFalse(p.getOptionBool("ss.compression_stats"));
	// After removal, getOption throws TipcNotFoundException rather than returning null.
	p.removeOption("test.count");
	try {
	    p.getOption("test.count");
	    fail();
	} catch (TipcNotFoundException e) {
	}
    }

    @Test
    public void errorsOfOptions() throws Exception {
	TipcProperties p = child();
	try {
	    // createOption checks the whole chain, so a name held by the parent counts as taken.
	    p.createOption("ss.tcp_nodelay", "false");	// taken in the parent
	    fail();
	} catch (TipcAlreadyExistsException e) {
	}
	try {
	    // setOption needs the name to exist somewhere in the chain; it never creates one.
	    p.setOption("test.nosuch", "1");
	    fail();
	} catch (TipcNotFoundException e) {
	}
	// "abc" cannot be parsed as a number, so both typed getters below throw a TipcException.
	p.createOption("test.word", "abc");
	try {
	    p.getOptionInt("test.word");
	    fail();
	} catch (TipcException e) {
	}
	try {
	    p.getOptionDouble("test.word");
	    fail();
	} catch (TipcException e) {
	}
	try {
	    // removeOption only removes the child's own entries.
	    p.removeOption("ss.tcp_nodelay");	// only in the parent
	    fail();
	} catch (TipcNotFoundException e) {
	}
    }

    @Test
    public void setOptionInheritsTheParentsFlags() throws Exception {
	TipcProperties parent = child();
	// Judging by the checks below, the first flag makes an option required and the second makes it
	// read-only; the third stays false in both calls.
	parent.createOption("test.needed", "1", true, false, false);
	parent.createOption("test.fixed", "1", true, true, false);
	TipcProperties p = new TipcProperties(parent);
	// Setting, in the child, an option held only by the parent gives the child an entry that keeps
	// the parent's required flag, while the parent's value stays "1".
	assertTrue(p.setOption("test.needed", "2").isRequired());
	assertEquals("1", parent.getOptionStr("test.needed"));
	try {
	    // A read-only flag in the parent also blocks setting the option through the child.
	    p.setOption("test.fixed", "3");	// read-only in the parent
	    fail();
	} catch (TipcReadOnlyException e) {
	}
	assertEquals("1", p.getOptionStr("test.fixed"));
    }

    @Test
    public void listStoreAndLoad() throws Exception {
	TipcProperties p = child();
	p.createOption("test.name", "first");
	// A key with a space, '=' and ':', and a value with backslashes and a non-ASCII character,
	// check that storing escapes them and loading reads them back unchanged.
	p.createOption("test.odd key=a:b", "C:\\dir\\x\u20ac");
	ByteArrayOutputStream listed = new ByteArrayOutputStream();
	// list prints name=value lines for the parent's options as well as the child's, so
	// ss.compression appears.
	p.list(new PrintStream(listed, true));
	assertTrue(listed.toString().contains("test.name=first"));
	assertTrue(listed.toString().contains("ss.compression=false"));

	ByteArrayOutputStream stored = new ByteArrayOutputStream();
	// The stored stream is loaded into a fresh child, which gains the saved keys as its own
	// options.
	p.storeOptions(stored, "saved");
	TipcProperties q = child();
	q.loadOptions(new ByteArrayInputStream(stored.toByteArray()));
	assertEquals("first", q.getOptionStr("test.name"));
	assertEquals("C:\\dir\\x\u20ac", q.getOptionStr("test.odd key=a:b"));
	// Loading again overwrites an existing option, and the spaces around '=' are dropped, as in
	// the properties format.
	q.loadOptions(new ByteArrayInputStream("test.name = second\n".getBytes()));
	assertEquals("second", q.getOptionStr("test.name"));
    }

    @Test
    public void loadingFromFilesAndUrls() throws Exception {
	// The temporary file is removed when the JVM exits.
	java.io.File f = java.io.File.createTempFile("opts", ".txt");
	f.deleteOnExit();
	java.nio.file.Files.write(f.toPath(), "test.fromfile=yes\n".getBytes());
	TipcProperties p = child();
	p.loadOptionsFile(f.getPath());
	assertEquals("yes", p.getOptionStr("test.fromfile"));
	TipcProperties q = child();
	// The file's URI gives a file: URL for the same content.
	q.loadOptionsURL(f.toURI().toString());
	assertEquals("yes", q.getOptionStr("test.fromfile"));
	try {
	    // A missing file raises TipcFileNotFoundException.
	    p.loadOptionsFile(f.getPath() + ".missing");
	    fail();
	} catch (TipcFileNotFoundException e) {
	}
	try {
	    // Text with no scheme raises TipcMalformedURLException.
	    p.loadOptionsURL("no scheme at all");
	    fail();
	} catch (TipcMalformedURLException e) {
	}
    }
}
