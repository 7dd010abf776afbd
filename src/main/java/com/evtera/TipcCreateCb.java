/*
 * Callback whose single method receives only an untyped argument object.
 */
package com.evtera;

public interface TipcCreateCb {
    public void create(Object arg);
}
