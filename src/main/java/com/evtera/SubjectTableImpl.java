package com.evtera;

import java.util.Enumeration;

/**
*  an adapter that relates a subject table to a hash table
*
* see SubjectTable, HashTableImpl. 
*/
class SubjectTableImpl 
	extends HashTableImpl 
	implements SubjectTable {

	/**
	* @return 
	*  true if the subject is present in or matched by a key of
	*  the subject table
	*/
	public boolean subjectMatches( String subject ) {

		boolean result = false;

		/*
		* we should we faster by finding the partial matches
		* rather than checking every key in the table
		*/

		if( get( subject ) != null ) {

			result = true;

		}else{

			// With no exact hit, every key is tried as a pattern, so the cost grows with the size
			// of the table.
			Enumeration e = keys();

			while( e.hasMoreElements() ) {

				// The assignment keeps the result, and the loop stops at the first key that
				// matches.
				if( result = 
						TipcSvc.matchSubjects(
							( String )e.nextElement(), subject ) ) {

					break;

				}

			}

		}

		return( result );

	}


}
