/*
 * Keeps no GMD items: every lookup comes back empty, and only the outbound sequence counter moves,
 * once per add.
 */
package com.evtera;

import java.util.Enumeration;

/**
 * Repository that stores no GMD items and only tracks the outbound sequence
 * number.
 */

class TipcGmdNullRepository implements TipcGmdRepository {
	public TipcGmdNullRepository() {
		super();
		this.outboundSeqNum = 1;
	}

	@Override
	public TipcGmdItem add(TipcMsg msg, double timeout) {
		// Advances the counter the same way as advanceSeqNum, stepping over 0, but stores nothing,
		// so callers get null rather than an item.
		this.outboundSeqNum++;
		if (outboundSeqNum == 0)
			outboundSeqNum++;
		return null;
	}

	@Override
	public boolean checkHsnDuplicate(String hsn, int seqNum) {
		// Nothing is recorded here, so no transmission is ever reported as a duplicate.
		return false;
	}

	@Override
	public void close() {
	}

	@Override
	public Enumeration elements() {
		return new NullGmdRepositoryEnumerator();
	}

	@Override
	public TipcGmdItem get(int key) {
		return null;
	}

	@Override
	public long getNextAckTime() {
		return Long.MAX_VALUE;
	}

	@Override
	public int getNextOutboundSeqNum() {
		return this.outboundSeqNum;
	}

	@Override
	public TipcGmdItem remove(int key) {
		return null;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void updateHsn(String hsn, int seqNum) {
	}

	private int outboundSeqNum;
}
