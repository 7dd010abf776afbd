package com.evtera;

/**
 * Simple unsorted queue with support for prioritized queuing.
 * Items can be inserted at any location in the queue.
 */

class Queue
	implements SortableList {

	/**
	 * Always equals the number of linked items; peek and remove test it instead of head.
	 */
	protected int count = 0;
	protected ListItem	head;
	protected ListItem	tail;

	public Queue () {
		}

	/**
	 * Add item to the tail of the queue.
	 * Not that this operation is synchronized, as well as all other operations.
	 *
	 * @param _obj The object that is added to the queue.
	 */
	public synchronized void add (Object _obj) {
		// In an empty queue the single item is both head and tail.
		if (head == null) { 
			head = tail = new ListItem (_obj, null);
		} else {
			tail.next = new ListItem (_obj, null);
			tail = tail.next;
		}
		count++;
	}

	/**
	 * Add an item to the queue and set the items priority. Items are inserted in 
	 * the queue according to priority; items with a higher priority will be
	 * returned by a remove operation earlier than items with a lower priority.
	 *
	 * @param _obj The object that is added to the queue.
	 * @param _priority The item priority in the queue.
	 */
	public synchronized void add (Object _obj, int _priority) {
		ListItem	current;	
		ListItem	previous;
		int			i;

		// Keeps descending priority order, and a new item goes after existing items of equal
		// priority. For example, adding priority 3 to 5,3,1 gives 5,3,3,1.
		if (head == null) {
			head = tail = new ListItem (_obj, _priority, null);
		} else if (head.priority < _priority) { 
			head = new ListItem (_obj, _priority, head);
		} else if (tail.priority < _priority) {
			current = head.next;
			previous = head;
			// There are count-1 nodes after head, so the walk is bounded by that.
			for (i=0; i<(count-1); i++) {
				if (current.priority < _priority) {
					previous.next = new ListItem (_obj, _priority, current);
					break;
				}
				previous = current;
				current = current.next;
			}
		} else {
			// Priority at or below the tail's goes last; plain add() items carry -1.
			tail.next = new ListItem (_obj, _priority, null);
			tail = tail.next;
		}

		count++;
	}

	/**
	 * Inserts an object in the queue at a specific location. If the location
	 * is out of range, the object is added to the tail of the queue.
	 *
	 * @param _obj the object that is inserted in the queue.
	 * @param _idx the location in the queue where the object is inserted.
	 */
	public synchronized void insertAt(Object _obj, int _idx) {
		ListItem previous = null;
		ListItem current = head;
		int i;

		// An index at or past count, or an empty queue, goes through add() so that tail is kept up
		// to date.
		if (_idx >= count || count == 0) {
			add(_obj);
			return;
		}
		else if (_idx == 0) 
			head = new ListItem(_obj, head);
		else {
			// previous ends on the node before the slot, so the new item takes index _idx. For example,
			// insertAt(x, 2) on a,b,c gives a,b,x,c.
			for (i = 0; i < _idx; i++) {
				previous = current;
				current = current.next;
			}
			previous.next = new ListItem(_obj, current);
		}
		count++;
	}

	/**
	 * Returns a reference to the object on top of the queue without removing it.
	 *
	 * @return A reference to the object at the top of the queue.
	 */
	public synchronized Object peek() {
		// Returns null when the queue is empty, and also when the stored value is null.
		return(count == 0 ? null : head.value);
	}

	/**
	 * Returns a reference to the object at a specific location in the queue,
	 * without affecting the queue content. A bad argument exception is thrown
	 * if the location is out of range.
	 *
	 * @param _idx The location of the object to return.
	 * @return A reference to the object at the specified location.
	 * @throws TipcBadArgumentException
	 */
	public synchronized Object peekAt(int _idx) 
		throws TipcBadArgumentException {
		
		ListItem previous = null;
		ListItem current = head;
		int i;

		if (_idx < 0 || _idx >= count ) 
			throw new TipcBadArgumentException("queue: removeAt");

		for (i = 0; i < _idx; i++) {
			previous = current;
			current = current.next;
		}

		return(current.value);
	}

	/**
	 * Removes the queue item on top of the queue.
	 *
	 * @return A reference to the object at the top of the queue.
	 */
	public synchronized Object remove() {
		Object obj;

		if (count == 0) 
			return(null);
		obj = head.value;
		// Removing the last item clears both ends, so the next add starts from empty.
		if (head.next == null) 
			head = tail = null;
		else {
			if (tail == head)  {
				head = head.next;
			}
			head = head.next;
		}
		count--;

		return(obj);
	}

	/**
	 * Remove an item from a specific position in the queue. A bad argument
	 * exception is thrown if the position is out of range.
	 *
	 * @param _idx The position of the object to remove, starting from 0
	 * @return A reference to the removed object at the specified location.
	 * @throws TipcException
	 */
	public synchronized Object removeAt(int _idx) 
		throws TipcException {

		ListItem previous = null;
		ListItem current = head;
		int i;

		if (_idx < 0 || _idx >= count ) 
			throw new TipcBadArgumentException("queue: removeAt");

		// Index 0 is handed to remove() so that head and tail are handled in one place.
		if (_idx == 0) return(remove());

		for (i = 0; i < _idx; i++) {
			previous = current;
			current = current.next;
		}
		previous.next = current.next;
		// When the last node is removed, its predecessor becomes the tail.
		if (tail == current) tail = previous;
		count--;

		return(current.value);
	}

	/** 
	 * Returns the number of items in the queue.
	 *
	 * @return Number of elements in the queue.
	 */
	public int size() {
		return(count);
	}

	/**
	 * A simple implementation of bubble sort. Can be overloaded to implement a better sorting algorithm.
	 */
	public synchronized void sort() {
		/* This is a bubble sort that should be overloaded for larger lists */
		ListItem	e1;
		ListItem	e2;
		Object		t;
		int			i;
		int			j;
		int			k1;
		int			k2;

		// Swaps values, not nodes, so each node keeps its priority field. Higher keys end nearer
		// the head; for example, keys 1,2,3 end as 3,2,1. Values that are not SortableItem are
		// never compared.
		if (count < 2) return;

		i = 0;
		for (e1 = head; e1 != null; e1 = e1.next) {
			j = 0;
			for (e2 = head; e2 != null; e2 = e2.next) {
				if ( (j != i) && e1.value instanceof SortableItem) {
					k1 = ((SortableItem)e1.value).key();
					if (e2.value instanceof SortableItem) {
						k2 = ((SortableItem)e2.value).key();
						if (j > i) {
							if (k1 < k2) {
								t = e2.value;
								e2.value = e1.value;
								e1.value = t;
							}
						} else {
							if (k1 > k2) {
								t = e2.value;
								e2.value = e1.value;
								e1.value = t;
							}
						}
					}
				}
				j++;
			}
			i++;
		}
	}

	class ListItem {
		Object		value;
		ListItem	next;
		int			priority;

		public ListItem (Object _val, int _pri, ListItem _next) {
			value = _val;
			priority = _pri;
			next = _next;
		}

		public ListItem (Object _val, ListItem _next) {
			value = _val;
			// -1 marks an item added without a priority.
			priority = -1;
			next = _next;
		}

	}

}
