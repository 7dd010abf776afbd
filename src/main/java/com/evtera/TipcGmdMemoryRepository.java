/*
 * Keeps GMD items in memory keyed by sequence number, plus a table from hsn keys to the last
 * sequence number recorded for each. add rejects a sequence number already present, stores a new
 * TipcGmdItem, lowers the earliest pending ack time and advances the outbound counter. remove
 * rescans the remaining items to rebuild that earliest time. TipcGmdFileRepository reuses
 * hsnTable, advanceSeqNum and updateNextAckTime to mirror this state on disk.
 */
package com.evtera;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class that holds current GMD items in memory.
 */

class TipcGmdMemoryRepository implements TipcGmdRepository {
	private Hashtable items;
	protected Hashtable hsnTable;
	private int seqNum; /* Seq numbers start at 1 */
	/**
	 * Long.MAX_VALUE means no pending ack time; updateNextAckTime only ever lowers it, and remove
	 * resets it.
	 */
	private long nextAckTime = Long.MAX_VALUE;

	public TipcGmdMemoryRepository() {
		super();
		this.items = new Hashtable();
		this.hsnTable = new Hashtable();
		this.seqNum = 1;
	}

	@Override
	public TipcGmdItem add(TipcMsg msg, double timeout)
		throws TipcException {
		/* Check for duplicates */
		Integer seqNumObj = new Integer(msg.getSeqNum());
		Object existing = items.get(seqNumObj);
		if (existing != null)
			throw new TipcAlreadyExistsException("GMD sequence number "
					+ msg.getSeqNum() + " already exists");

		TipcGmdItem gmdItem = new TipcGmdItem(msg, timeout);

		items.put(seqNumObj, gmdItem);
		updateNextAckTime(gmdItem.ackTime);
		seqNum = advanceSeqNum(seqNum);

		return gmdItem;
	}

	@Override
	public boolean checkHsnDuplicate(String hsn, int seqNum) {
		Integer prevSeqNum = (Integer) hsnTable.get(hsn);
		if (prevSeqNum == null) {
			return false;
		} else {
			int prevSeqNumVal = prevSeqNum.intValue();
			// The int difference prev minus seqNum must lie from 0 to 999999999. For example, prev
			// 10 with seqNum 7 gives 3, which is a duplicate, while seqNum 11 gives -1, which is
			// not. Because subtraction wraps, the window still holds across overflow.
			return (prevSeqNumVal - seqNum < 1000000000)
					&& ((prevSeqNumVal - seqNum) >= 0);
		}
	}

	@Override
	public void close() {
		this.items = null;
		this.hsnTable = null;
	}

	public Enumeration elements() {
		return this.items.elements();
	}

	/**
	 * Only -1 advances onto 0, so -1 yields 1.
	 */
	protected int advanceSeqNum(int curSeqNum) {
		/* At overflow, skip 0, since that value means "no seq num" */
		if (++curSeqNum == 0)
			curSeqNum++;
		return curSeqNum;
	}

	@Override
	public TipcGmdItem get(int key) throws TipcException {
		return (TipcGmdItem) items.get(new Integer(key));
	}

	@Override
	public long getNextAckTime() {
		return this.nextAckTime;
	}

	@Override
	public int getNextOutboundSeqNum() throws TipcException {
		return this.seqNum;
	}

	/* Logging is disabled. */
	private void log(String str) {
	}

	@Override
	public TipcGmdItem remove(int key) throws TipcException {
		TipcGmdItem gmdItem = (TipcGmdItem) items.remove(new Integer(key));
		// Resets first because the removed item may have held the earliest time; the scan then
		// restores the minimum of the items left.
		this.nextAckTime = Long.MAX_VALUE;

		/* Now update nextEvent time */
		Enumeration enumer = items.elements();

		while (enumer.hasMoreElements()) {
			TipcGmdItem nextItem = (TipcGmdItem) enumer.nextElement();
			updateNextAckTime(nextItem.ackTime);
		}

		return gmdItem;
	}

	@Override
	public int size() {
		return this.items.size();
	}

	@Override
	public void updateHsn(String hsn, int seqNum) throws TipcException {
		hsnTable.put(hsn, new Integer(seqNum));
	}

	protected void updateNextAckTime(long ackTime) {
		// An ackTime of 0 is ignored, as is any time not earlier than the current one.
		if ((ackTime == 0L) || (ackTime >= this.nextAckTime))
			return;
		log("updating nextAckTime to " + ackTime);
		this.nextAckTime = ackTime;
	}

}
