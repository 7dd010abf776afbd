package com.evtera;

import java.util.Enumeration;

/**
 * Interface definition for a string based hash table in which wildcard entries may be
 * stored and matched.
 */

interface SubjectTable extends StringHash {
	Enumeration elements();
	/**
	 * True for an exact stored subject or for any stored pattern that matches it.
	 */
	public boolean subjectMatches(String subject);
}
