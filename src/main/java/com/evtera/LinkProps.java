/*
 * Parses a query string such as a=1&b=2&a=3 into a table mapping each name to a Vector of
 * URL-decoded values, keeping repeats in order. get joins a name's values with ", ", and
 * properties builds a Properties from those joined strings.
 */
package com.evtera;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class that parses name=value pairs separated by '&amp;' into properties.
 */

public class LinkProps {
    
  private Hashtable table;

  public LinkProps(String nameValues) {
      
    table = new Hashtable();
    StringTokenizer pairs = new StringTokenizer(nameValues, "&");
    StringTokenizer pair = null;
    String name = null;
    Vector values = null;
    
    while (pairs.hasMoreTokens()) {
	
      // A pair with no value still records its name with an empty list, so get returns an empty
      // string rather than null; with a=b=c only b is kept.
      pair = new StringTokenizer(pairs.nextToken(), "=");
      name = pair.nextToken();
      
      if ((values = (Vector)table.get(name)) == null) {
	values = new Vector();
	table.put(name, values);
      }
      
      try {
	values.add(URLDecoder.decode(pair.nextToken()));
      } catch (Exception e) { // missing value or URL decoding failed
      }
    }
  } 
    
  public String get(String name) {            
    // For a=1&a=2, get("a") returns "1, 2"; a name never given returns null.
    String retval = new String("");
    Vector values = (Vector)table.get(name);
    if (values == null) { // a name that was not given
      return (null);
    }
    
    for (int x = 0; x < values.size(); x++) {
	if (x > 0) {
	  retval = retval.concat(", ");
	}
	retval = retval.concat((String)values.elementAt(x));
    }
    return (retval);
  }
  
  public Enumeration names() {
      return table.keys();
  }

  public java.util.Properties properties () {
    java.util.Properties retval = new Properties ();
    
    for (Enumeration x = this.names(); x.hasMoreElements(); ) {
      String key = (String)x.nextElement();
      retval.put(key,this.get(key));
    }

    return retval;
  }
}
