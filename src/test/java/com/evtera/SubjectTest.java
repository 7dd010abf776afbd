/*
 * Checks TipcSvc's subject helpers: makeSubjectAbsolute under the ss.default_subject_prefix
 * option, wildcard matching and validity in matchSubjects and validSubject, and the SubjectTable
 * and StringHash that TipcSvc creates.
 */
package com.evtera;

import static org.junit.Assert.*;

import org.junit.Test;

public class SubjectTest {

    @Test
    public void relativeSubjectsTakeTheDefaultPrefix() throws Exception {
	TipcOption prefix = Tut.getOption("ss.default_subject_prefix");
	// The option is process-wide, so its old value is put back in finally for later tests.
	String old = prefix.getValueStr();
	try {
	    // The prefix still has its default value from Tut.DEFAULT_OPTIONS here, and a relative
	    // subject comes back unchanged.
	    assertEquals("a/b", TipcSvc.makeSubjectAbsolute("a/b"));
	    prefix.setValue("/pre");
	    assertEquals("/pre/a/b", TipcSvc.makeSubjectAbsolute("a/b"));
	    prefix.setValue("/pre/");
	    // A prefix ending in a slash is not doubled: "/pre/" with "a" gives "/pre/a".
	    assertEquals("/pre/a", TipcSvc.makeSubjectAbsolute("a"));
	    assertEquals("/x", TipcSvc.makeSubjectAbsolute("/x"));
	    // A prefix not starting with a slash is not applied.
	    prefix.setValue("nopre");
	    assertEquals("a", TipcSvc.makeSubjectAbsolute("a"));
	} finally {
	    prefix.setValue(old);
	}
    }

    @Test
    public void wildcardsMatch() {
	assertTrue(TipcSvc.matchSubjects("/a/...", "/a/b/c"));
	assertTrue(TipcSvc.matchSubjects("/a/*", "/a/b"));
	assertFalse(TipcSvc.matchSubjects("/a/*", "/a/b/c"));
	assertTrue(TipcSvc.matchSubjects("/a/*/c", "/a/b/c"));
	assertTrue(TipcSvc.matchSubjects("/a/.../d", "/a/b/c/d"));
	assertFalse(TipcSvc.matchSubjects("/a/.../d", "/a/b/c/e"));
	// Per this case, matching ignores letter case and the doubled and trailing slashes.
	assertTrue(TipcSvc.matchSubjects("/A//B/", "/a/b"));
	assertFalse(TipcSvc.matchSubjects("/a/b", "/a/c"));
	// A star after text in one component matches nothing here when the subject has only "/a", yet
	// "/a**" matches "/a".
	assertFalse(TipcSvc.matchSubjects("/a*b", "/a"));
	assertFalse(TipcSvc.matchSubjects("/a", "/a*b"));
	assertTrue(TipcSvc.matchSubjects("/a**", "/a"));
	assertTrue(TipcSvc.validSubject("/a"));
	// A component holding only a space makes the subject invalid.
	assertFalse(TipcSvc.validSubject("/ /"));
	assertFalse(TipcSvc.validSubject(null));
    }

    @Test
    public void subjectTableMatchesWildcardKeys() {
	SubjectTable t = TipcSvc.createSubjectTable();
	t.put("/a/*", "star");
	t.put("/b/c", "plain");
	t.put("rel", "relative");
	assertEquals("star", t.get("/a/*"));
	assertTrue(t.subjectMatches("/a/x"));
	assertTrue(t.subjectMatches("/b/c"));
	assertFalse(t.subjectMatches("/b/d"));
	// The key "rel" is kept as given, so it does not match the absolute "/rel".
	assertFalse(t.subjectMatches("/rel"));
	// All three keys count, the relative one included.
	assertEquals(3, t.size());
	assertTrue(t.keySet().contains("/b/c"));
	t.put("/a/b", "b");
	t.put("/a/c", "c");
	t.put("/a/*", "star");	// again, while "/a/b" and "/a/c" also match it
	assertEquals("star", t.remove("/a/*"));
	assertFalse(t.subjectMatches("/a/x"));

	StringHash h = TipcSvc.createStringHash();
	h.put("k", "v");
	assertEquals("v", h.get("k"));
	assertTrue(h.containsKey("k"));
    }
}
