package com.evtera;

import java.util.Enumeration;

/**
 * GMD Repository interface.
 */
interface TipcGmdRepository {

	/* Interface methods */

	abstract TipcGmdItem add(TipcMsg msg, double timeout) throws TipcException;

	/**
	 * This method checks if this is a duplicate transmission. The checking for
	 * duplicates must handle the wraparound of sequence numbers.
	 * 
	 * @return true only if a sequence number was recorded for the key and it
	 *         is not older than the given sequence number, within the
	 *         wraparound window. Otherwise return false.
	 */
	abstract boolean checkHsnDuplicate(String hsnKey, int value);

	/**
	 * Implementations shown here drop their items. The file repository also closes its open files.
	 */
	abstract void close();

	abstract Enumeration elements();

	abstract TipcGmdItem get(int seqNum) throws TipcException;

	/**
	 * Earliest ackTime of the stored items, or Long.MAX_VALUE when none applies.
	 */
	abstract long getNextAckTime();

	/**
	 * Returns the next outbound sequence number.
	 * 
	 * @return integer representing the next outbound sequence number.
	 * 
	 * @exception TipcException
	 *                if the method fails to retrieve the data.
	 */
	abstract int getNextOutboundSeqNum() throws TipcException;

	/**
	 * The implementations shown here return null when the sequence number is unknown.
	 */
	abstract TipcGmdItem remove(int seqNum) throws TipcException;

	abstract int size();

	abstract void updateHsn(String hsnKey, int value) throws TipcException;
}
