/*
 * Adapts HashMap to StringHash, each String-keyed method passing straight to the inherited
 * Object-keyed HashMap method.
 */
package com.evtera;

import java.util.HashMap;
import java.util.Set;

/**
 *  An implementation of StringHash based on HashMap.
 */
class HashMapImpl extends HashMap implements StringHash {
  /**
   * Without super, a String argument would select this same overload again and recurse.
   */
  public boolean containsKey (String k) {
    return super.containsKey (k);
  }

  public Object get (String k) {
    return super.get (k);
  }

  public Set keySet () {
    return super.keySet ();
  }
  
  public Object put (String k, Object v) {
    return super.put (k, v);
  }
 
  public Object remove (String k) {
    return super.remove (k);
  }
}
