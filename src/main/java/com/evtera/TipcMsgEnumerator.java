/*
 * Walks a TipcMsg's fields through the message's own read cursor and turns each into a
 * TipcMsgEnumeratorElement holding its type, name, index, unknown flag and the value in the slot
 * matching its type. The constructor and reset load a countdown from getNumFields, hasMoreElements
 * tests only that count, and each successful nextElement lowers it by one. For each field,
 * nextElement reads the type, name and known flag first, then reads or skips the value, so the
 * message cursor and the countdown advance together. Because the cursor belongs to the message,
 * other reads on the same TipcMsg between calls shift which field comes next.
 */
package com.evtera;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Implements the raw Enumeration, so nextElement returns Object and callers cast the result to
 * TipcMsgEnumeratorElement to reach the typed getters.
 */
public class TipcMsgEnumerator implements Enumeration {


	/**
	 * <p> Object has a reference to the TipcMsg
	 */
	TipcMsg msg = null;
	
	/**
	 * <p> Number of fields to really enumerate
	 */
	int remaining = 0;
	
/*
 * Constructor
 */
	
	/**
	 * <p> Create an enumeration of the given message
	 */
	TipcMsgEnumerator (TipcMsg message) {
		
		// The field count is read once here, so fields added to the message later are not counted
		// until reset runs.
		msg = message;	
		remaining = msg.getNumFields();
	}

	
	/**
	 * <p>
	 * Have more elements ?
	 */
	public boolean hasMoreElements () {
		
		// Only the counter is consulted, not the message cursor; nextElement throws at zero before
		// decrementing, so the count cannot go below zero.
		return (remaining != 0);
	}

	/**
	 * <p>
	 * Return next element.
	 */
	public Object nextElement () throws NoSuchElementException {
		
		// These defaults survive if the reads below fail, e.g. type -1, unknown false and no name,
		// and the element then reaches the switch with those values.
		int fieldType = -1;
		boolean fieldUnknown = false;

		String fieldName = null;
		
	    /* 
	     * Check if there is a next field left.
	     */
        if (remaining == 0) {
        	
        	/*
        	 * No more fields
        	 */
        	throw new NoSuchElementException("No more fields.");
        }
		
	    /*
	     * Get the 'type', 'name' and 'unknown' of the next field.
	     */
	    try {
	    	// nextType comes first and the name and known flag are queried after it, so all three
	    	// describe the same field; a TipcException from any of them is swallowed and leaves
	    	// the defaults above.
	    	fieldType = msg.nextType();
	    	fieldName = msg.getNameCurrent();
	    	fieldUnknown = !msg.getCurrentFieldKnown();
	    } catch (TipcException e) {}
	    
	    /*
	     * Build the element object and store the type, name, index and unknown of 
	     * the current field.
	     */
	    TipcMsgEnumeratorElement element = new TipcMsgEnumeratorElement ();
	    element.type = fieldType;
	    element.unknown = fieldUnknown;
	    // The index is taken after nextType but before the value is read or skipped below.
	    element.index = msg.getCurrent();
	    // When the field has no name the element keeps null, which is what isNamed tests.
	    if (fieldName != null)
	        element.name = fieldName;

	    /* 
	     * Check if the field is unknown and if this is the case, just skip the field.
	     */
	    if (fieldUnknown) {
	    	
		    // An unknown field carries only its metadata; nextUnknown moves past its value and
		    // every value slot in the element keeps its default.
		    try {
				msg.nextUnknown ();
			} catch (TipcException e) {
				
				// Enumeration.nextElement cannot declare checked exceptions, so the TipcException
				// text is carried in the unchecked NoSuchElementException.
				throw new NoSuchElementException(e.toString());				
			}
		    
		    // Unknown fields count toward getNumFields too, so the counter drops here as on the
		    // known path.
		    remaining--;
		    return (element);
	    }

	    /* 
	     * Field is of known type, fill in the data.
	     */
   		switch (element.type) {
   		// Each case code must equal the code the matching getter passes to checkType. For example,
   		// FT_BOOL fills bool and getBool checks FT_BOOL; a mismatch makes the stored value unreachable.
   		case TipcMsg.FT_BINARY: {
		    // Each case reads the value with the next method for its type and stores it in the
		    // matching element slot; a failed read throws before the counter is lowered.
		    try {
			    element.binary = msg.nextBinary ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}

   		case TipcMsg.FT_BOOL: {
		    try {
			    element.bool = msg.nextBool ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   		   			
   		case TipcMsg.FT_BOOL_ARRAY: {
	        try {
			    element.boolArray = msg.nextBoolArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_BYTE: {
	        try {
			    element.byteValue = msg.nextByte ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}

   		case TipcMsg.FT_CHAR: {
	        try {
			    element.character = msg.nextChar ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}

   		case TipcMsg.FT_GUID: {
	        try {
			    element.guid = msg.nextGuid ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_GUID_ARRAY: {
	        try {
			    element.guidArray = msg.nextGuidArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
   		}
   			
   		case TipcMsg.FT_INT2: {
	        try {
			    element.int2 = msg.nextInt2 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_INT2_ARRAY: {
	        try {
			    element.int2Array = msg.nextInt2Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_INT4: {

   			try {
			    element.int4 = msg.nextInt4 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_INT4_ARRAY: {
	        try {
			    element.int4Array = msg.nextInt4Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_INT8: {
	        try {
			    element.int8 = msg.nextInt8 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_INT8_ARRAY: {
	        try {
			    element.int8Array = msg.nextInt8Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_MSG: {
	        try {
			    // This is the element's slot for a nested message, separate from the enumerator's
			    // own msg field that is being walked.
			    element.msg = msg.nextMsg ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_MSG_ARRAY: {
	        try {
			    element.msgArray = msg.nextMsgArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_MSGID: {
	        try {
			    element.msgId = msg.nextMsgId ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_MSGID_ARRAY: {
	        try {
			    element.msgIdArray = msg.nextMsgIdArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_REAL4: {
	        try {
			    element.real4 = msg.nextReal4 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_REAL4_ARRAY: {
	        try {
			    element.real4Array = msg.nextReal4Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_REAL8: {
	        try {
			    element.real8 = msg.nextReal8 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_REAL8_ARRAY: {
	        try {
			    element.real8Array = msg.nextReal8Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
	        break;
  		}
   			
   		case TipcMsg.FT_STR: {
	        try {
			    element.str = msg.nextStr ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_STR_ARRAY: {
	        try {
			    element.strArray = msg.nextStrArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
	 	}
   			
   		case TipcMsg.FT_TIMESTAMP: {
	        try {
			    element.timestamp = msg.nextTimestamp ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}	
	        break;
	    }
   			
   		case TipcMsg.FT_TIMESTAMP_ARRAY: {
	        try {
			    element.timestampArray = msg.nextTimestampArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_UTF8: {
	        try {
			    element.utf8 = msg.nextUtf8 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_UTF8_ARRAY: {
	        try {
			    element.utf8Array = msg.nextUtf8Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case TipcMsg.FT_XML: {
	        try {
			    element.xml = msg.nextXml ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		default: {
   			// No value is read for an unmatched type; the element is returned with only its
   			// metadata and the counter still drops by one.
   			Tut.out ("Unknown field type " + element.type);   			
   		}
   		
   		}

   		// Reached only after a successful read or the default branch, so after a read that throws,
   		// remaining keeps its value and hasMoreElements stays true.
   		remaining--;
   		return (element);
	}

	/**
	 * <p>
	 * Reset enumerator.
	 */
	void reset () {
		
		// Only the counter is reloaded; nothing here calls the message, so its read position stays
		// where the last nextElement left it.
		remaining = msg.getNumFields();
	}

}
