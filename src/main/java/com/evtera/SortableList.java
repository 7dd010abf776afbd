/*
 * Implemented by Queue, whose sort swaps item values by key.
 */
package com.evtera;

interface SortableList {
	void sort();
}
