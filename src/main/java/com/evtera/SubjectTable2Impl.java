/*
 * Keeps subject-to-value entries in two SmartSubjectTables and chooses a table by the key's first
 * character. Names starting with "/" go to absoluteTable and all other names go to relativeTable.
 * containsKey, get, put, remove and subjectMatches first assert a non-null key through Tut.affirm
 * and then call exactly one table, so a name is only looked up where put stored it. size, keySet
 * and elements combine both tables, with keySet and elements built from collectKeys and
 * collectEntries.
 */
package com.evtera;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
* An implementation of the SubjectTable interface using two 
* SmartSubjecTables.
*
*	one of which contains keys that are absolute pathnames and
* one of which contains keys that are relative pathnames
*
* see SubjectTable, SmartSubjectTable
*/
class SubjectTable2Impl 
	extends SubjectUtil 
	implements SubjectTable {

	/**
	 * Holds only names beginning with "/", while relativeTable holds every other name, so put
	 * never places one key in both tables.
	 */
	private SmartSubjectTable absoluteTable;
	private SmartSubjectTable relativeTable;


	SubjectTable2Impl() {

		absoluteTable = new SmartSubjectTable();
		relativeTable = new SmartSubjectTable();

	}

	public boolean containsKey( String subjectName ) {

		Tut.affirm( subjectName != null, 
			"attempt to search for null key in subject table" );
		
		// Only the first character decides the table: "/a/b" is checked in absoluteTable and "a/b"
		// only in relativeTable.
		if( subjectName.startsWith( "/" ) ) {

		    return( absoluteTable.containsKey( subjectName ) );

		} else {

		    return( relativeTable.containsKey( subjectName ) );

		}

	}

	/* see java.util.Hashtable */
	public Enumeration elements() {

		Vector v = new Vector();

		// The values of both tables are copied into a Vector so that an Enumeration can be
		// returned over them.
		v.addAll( collectEntries() );

	    return( v.elements() );

	}

	/* see java.util.Hashtable */
	public Object get( String key ) {
	
		Tut.affirm( key != null, 
			"attempt to get null key from subject table" );
		
		if( key.startsWith( "/" ) ) {

		    return( absoluteTable.get( key ) );

		} else {

		    return( relativeTable.get( key ) );

		}

	}

	/* see java.util.Hashtable */
	public Set keySet() {

		// Wrapping the result in a HashSet collapses any duplicate names that collectKeys yields.
		return( new HashSet( collectKeys() ) );

	}

	/**
	* Collects the subject names of both tables; relative names
	* are added with their leading slashes stripped.
	*/
	Collection collectKeys(){

		Collection absoluteKeys = absoluteTable.getSubjectNames();

		Collection relativeKeys = relativeTable.getSubjectNames();

		String subjectName;

		// Relative names are added to the collection returned for the absolute table, so that one
		// collection ends up holding names from both tables.
		for( Iterator i = relativeKeys.iterator(); i.hasNext(); ) {

			subjectName = (String)i.next();
			subjectName = stripLeadingSlashes( subjectName );
			absoluteKeys.add( subjectName );

		}

		return( absoluteKeys );

	}

	public Object put( String subjectName, Object ref ) {

		Tut.affirm( subjectName != null, 
			"attempt to put null key in subject table" );
		
		if( subjectName.startsWith( "/" ) ) {

		    return( absoluteTable.put( subjectName, ref ) );

		} else {

		    return( relativeTable.put( subjectName, ref ) );

		}

	}

	public Object remove( String key ) {

		Tut.affirm( key != null, 
			"attempt to remove null key from subject table" );
		
		if( key.startsWith( "/" ) ) {

		    return( absoluteTable.remove( key ) );

		} else {

		    return( relativeTable.remove( key ) );

		}

	}

	public int size() {

		// Each key is stored in only one table, so adding the two sizes counts no entry twice.
		return( absoluteTable.size() + relativeTable.size() );

	}

 	public boolean subjectMatches( String subjectName ){
	
		Tut.affirm( subjectName != null, 
			"attempt to match null subject in subject table" );
		
		if( subjectName.startsWith( "/" ) ) {

		    return( absoluteTable.subjectMatches( subjectName ) );

		} else {

		    return( relativeTable.subjectMatches( subjectName ) );

		}

	}

	/**
	* Collects the values of both tables.
	*/
	Collection collectEntries(){

		Collection absoluteEntries = absoluteTable.getValues();

		// The relative values are appended to the collection obtained from absoluteTable, and that
		// collection is returned as the combined result.
		absoluteEntries.addAll( relativeTable.getValues() );

		return( absoluteEntries );

	}


}
