/*
 * Holds a mutable string, and clone builds a new holder that shares the same immutable String.
 */
package com.evtera;

public class TutXml
implements Cloneable
{
    private String str;

    public TutXml(String str) {
        this.str = str;
    }

    public Object clone() {
        return new TutXml( str);
    }

    public String getStr() {
        return this.str;
    }

    public void setStr( String str) {
        this.str = str;
    }
}
