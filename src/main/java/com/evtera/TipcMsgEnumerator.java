package com.evtera;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks a message's fields once, returning one TipcMsgEnumeratorElement per field as an Object, so
 * callers must cast. Only the count of fields left is kept here.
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
	TipcMsgEnumerator (TipcMsg x) {
		
		msg = x;	
		// The field count is taken once, here, so fields added to the message later are not
		// counted.
		remaining = msg.getNumFields();
	}

	
	/**
	 * <p>
	 * Have more elements ?
	 */
	public boolean hasMoreElements () {
		
		// This depends only on the count, never on the message, so a message with zero fields
		// gives false at once.
		return (remaining != 0);
	}

	/**
	 * <p>
	 * Return next element.
	 */
	public Object nextElement () throws NoSuchElementException {
		
		// These defaults stay if the reads below fail: type -1, field known, no name.
		int x_type = -1;
		boolean x_unknown = false;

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
	    	// A TipcException here is swallowed. Values read before it are kept and the rest keep
	    	// their defaults. If nextType itself fails, the type stays -1 and the element ends in
	    	// the default branch with no value.
	    	x_type = msg.nextType();
	    	fieldName = msg.getNameCurrent();
	    	x_unknown = !msg.getCurrentFieldKnown();
	    } catch (TipcException e) {}
	    
	    /*
	     * Build the element object and store the type, name, index and unknown of 
	     * the current field.
	     */
	    TipcMsgEnumeratorElement x = new TipcMsgEnumeratorElement ();
	    x.type = x_type;
	    x.unknown = x_unknown;
	    x.index = msg.getCurrent();
	    // A null name stays null, so isNamed reports false for this element.
	    if (fieldName != null)
	        x.name = fieldName;

	    /* 
	     * Check if the field is unknown and if this is the case, just skip the field.
	     */
	    if (x_unknown) {
	    	
		    try {
				// An unknown field keeps only its type, name and index; its value is skipped, not
				// stored.
				msg.nextUnknown ();
			} catch (TipcException e) {
				
				// On failure the count is not lowered, so hasMoreElements still reports this field
				// as pending.
				throw new NoSuchElementException(e.toString());				
			}
		    
		    remaining--;
		    return (x);
	    }

	    /* 
	     * Field is of known type, fill in the data.
	     */
   		switch (x.type) {
   		// Each case code must equal the code the matching getter passes to checkType. For example,
   		// 75 fills bool and getBool checks 75; a mismatch makes the stored value unreachable.
   		case 2: {
		    try {
			    x.binary = msg.nextBinary ();
			} catch (TipcException e) {
			    // Every read failure is rethrown as NoSuchElementException carrying only the
			    // cause's text, and the count stays unchanged.
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}

   		case 75: {
		    try {
			    x.bool = msg.nextBool ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   		   			
   		case 76: {
	        try {
			    x.boolArray = msg.nextBoolArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 77: {
	        try {
			    x.byteValue = msg.nextByte ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}

   		case 1: {
	        try {
			    x.character = msg.nextChar ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}

   		case 64: {
	        try {
			    x.guid = msg.nextGuid ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 65: {
	        try {
			    x.guidArray = msg.nextGuidArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
   		}
   			
   		case 5: {
	        try {
			    x.int2 = msg.nextInt2 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 6: {
	        try {
			    x.int2Array = msg.nextInt2Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 7: {

   			try {
			    x.int4 = msg.nextInt4 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 8: {
	        try {
			    x.int4Array = msg.nextInt4Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 9: {
	        try {
			    x.int8 = msg.nextInt8 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 10: {
	        try {
			    x.int8Array = msg.nextInt8Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 17: {
	        try {
			    x.msg = msg.nextMsg ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 18: {
	        try {
			    x.msgArray = msg.nextMsgArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 66: {
	        try {
			    x.msgId = msg.nextMsgId ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 67: {
	        try {
			    x.msgIdArray = msg.nextMsgIdArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 11: {
	        try {
			    x.real4 = msg.nextReal4 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 12: {
	        try {
			    x.real4Array = msg.nextReal4Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 13: {
	        try {
			    x.real8 = msg.nextReal8 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 14: {
	        try {
			    x.real8Array = msg.nextReal8Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
	        break;
  		}
   			
   		case 3: {
	        try {
			    x.str = msg.nextStr ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 4: {
	        try {
			    x.strArray = msg.nextStrArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
	 	}
   			
   		case 71: {
	        try {
			    x.timestamp = msg.nextTimestamp ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}	
	        break;
	    }
   			
   		case 72: {
	        try {
			    x.timestampArray = msg.nextTimestampArray ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 73: {
	        try {
			    x.utf8 = msg.nextUtf8 ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 74: {
	        try {
			    x.utf8Array = msg.nextUtf8Array ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		case 70: {
	        try {
			    x.xml = msg.nextXml ();
			} catch (TipcException e) {
			    throw new NoSuchElementException(e.toString());
			}
			break;
  		}
   			
   		default: {
   			// An unmatched type is logged, still counted, and returned with no value set. Every
   			// typed getter then throws for it, since the case codes and the getter codes are the
   			// same set.
   			Tut.out ("Unknown field type " + x.type);   			
   		}
   		
   		}

   		// This is reached only after a successful read, so any throw above leaves the count as it
   		// was.
   		remaining--;
   		return (x);
	}

	/**
	 * <p>
	 * Reset enumerator.
	 */
	void reset () {
		
		// This restores the count only; the message itself is not touched here.
		remaining = msg.getNumFields();
	}

}
