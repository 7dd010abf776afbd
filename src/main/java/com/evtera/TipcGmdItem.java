package com.evtera;

import java.io.Serializable;

/**
 * GMD spool item.
 */
class TipcGmdItem implements Serializable {

	/* Headers */

	public int seqNum;
	public long ackTime; /* Absolute time after which to give up on Sending Msg */
	public double sendWallTime; /*
				     * time the GMD entry was added to spool by
				     * the sending component
				     */

	/* Message (serialized for Spools) */

	public transient TipcMsg msg;

	/* Methods */

	public TipcGmdItem(TipcMsg msg, double globalDeliveryTimeout) {
		/* Keep a private copy of the message. */
		this.msg = (TipcMsg)msg.clone();
		// The sequence number comes from the copy, so it is fixed when the item is created.
		seqNum = this.msg.getSeqNum();

    
		double deliveryTimeout = this.msg.getDeliveryTimeout();
		// This value marks a message that has no delivery timeout of its own.
		if (deliveryTimeout == TipcDefs.DELIVERY_TIMEOUT_UNSET) {
			/*
			 * No delivery timeout set on the message, so use the given
			 * global delivery timeout and store it in the message.
			 */
			try {
				this.msg.setDeliveryTimeout(globalDeliveryTimeout);
			} catch (TipcBadArgumentException ex) {
				/* Ignored */
			}
			deliveryTimeout = globalDeliveryTimeout;
		}

		// Timeout is in seconds. For example, 30.0 gives an ackTime 30000 ms from now.
		this.ackTime =
			System.currentTimeMillis() + ((long)(deliveryTimeout * 1000.0));
		this.sendWallTime = Tut.getWallTime();
      
	}
}
