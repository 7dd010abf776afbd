/*
 * One step of the subject tree: the value stored on a pattern (null for a bare path step), the
 * table of deeper levels, and links to stored patterns that match it.
 */
package com.evtera;

import java.util.LinkedList;

class TableNode {
    
    private final SmartSubjectTable owner;
    SmartSubjectTable subtable;
    Object value;
    LinkedList parents;
    
    TableNode (SmartSubjectTable table, Object value) {
        owner = table;
        this.value = value;
        subtable = new SmartSubjectTable();
        parents = new LinkedList();
    }
    
    TableNode (SmartSubjectTable table, Object value, LinkedList parents) {
        owner = table;
        this.value = value;
        subtable = new SmartSubjectTable();
        // Copied, so later additions to the caller's list do not touch this node's links.
        this.parents = new LinkedList(parents);
    }

}
