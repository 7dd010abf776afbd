package com.evtera;

/**
 * It has a single abstract method, so a lambda can implement it on Java 8 and later.
 */
public interface TipcMsgFilter {

	/**
	 * <p>
	 * Interface for message filters.
	 */
	public boolean filter(TipcMsg msg);
}
