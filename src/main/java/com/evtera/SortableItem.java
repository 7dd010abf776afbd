/*
 * Supplies the integer key by which Queue.sort orders items.
 */
package com.evtera;

interface SortableItem {
	int key();
}
