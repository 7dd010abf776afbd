package com.evtera;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 *  An Enumeration over an empty GMD repository; it never has any elements.
 *
 * @internal
 */
class NullGmdRepositoryEnumerator implements Enumeration {

  //--------------------------------------------------------------------------
  // Constructor
  
 
  public NullGmdRepositoryEnumerator () {

  } 


  
  //--------------------------------------------------------------------------
  // Member functions

  /**
   * Implements the method of the same name in Enumeration
   * @return always false.
   */
  public boolean hasMoreElements () {
      return false;
  }


  /**
   * Implements the method of the same name in Enumeration
   * @throws NoSuchElementException always.
   */
  public Object nextElement () {
      throw new NoSuchElementException ("NullGmdRepositoryEnumerator");
  }
   
 
}
