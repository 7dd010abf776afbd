/*
 * Pairs the node one lookup step reached with the rest of the subject still to resolve.
 */
package com.evtera;

class ElementLookup {
    
    private final SmartSubjectTable owner;
    String remainder;
    TableNode element;
    
    ElementLookup (SmartSubjectTable table, String remainder, TableNode element) {
        owner = table;
        this.element = element;
        this.remainder = remainder;
    }
}
