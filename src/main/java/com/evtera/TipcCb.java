package com.evtera;

/**
* An object representation of data needed to manage a  callback.
*
*
*/

public class TipcCb implements SortableItem {

    private Object callback;	    // the callback routine to call
    public  Object target;	    // the target the callback is registered for
    private Object argument;	    // the app argument to use when dispatching
    private int    priority;
    public  String name;
    public boolean disabled;
    public int position;
    /**
     * The list this entry is sorted in, or null. setPriority re-sorts it.
     */
    public SortableList list;

    /**
    * TipcCb constructor.
    * This method is package access only.
    */
    TipcCb(Object callback, Object target, Object argument) {
        this.callback = callback;
        this.target = target;
        this.argument = argument;
        // Priority starts at 0 with no list, so no sort happens until the entry is placed in one.
        this.priority = 0;
        this.list = null;
        this.position = 0;
	this.disabled = false;
    }


    /**
    * Returns true if the other entry has an equal callback and argument.
    */
    boolean sameAs(TipcCb other) {
	// The target is not compared. callback must be non-null; two null arguments count as equal.
	return (callback.equals(other.callback) &&
	        ((argument != null) ?
		 (argument.equals(other.argument))
		 : other.argument == null));
    }

    /**
    * Returns the application argument.
    * @return the callback argument
    */
    public Object getArgument() {return argument;}

    /**
    * Returns the callback object.
    * @return the callback object
    */
    public Object getCb() {return callback;}
    /**
    * Returns the priority of this callback.
    * @return priority of this callback
    */
    public int getPriority() {return priority;}
    /**
    * Returns the priority value of thus callback.
    * @return priority value of thus callback
    */
    public int key() {return priority;}


    /**
    * Returns true if this entry matches the given callback, target and
    * argument; a null target only matches an entry without a target.
    */
    boolean matches(Object normCallback, Object target, Object argument) {
	// An entry with no target matches only a null target. A null target passed in matches an entry
	// with any target.
	if (this.target == null) {
            if (target != null) {
                return false;
            }
        } else if (target != null && !this.target.equals(target)) {
            return false;
        }
	Object cb = getCb();
	// A null callback is treated as a corrupt list; it is warned about and never matched.
	if (cb == null) {
	    Tut.warning("callback list is corrupt");
	    return false;
	}
	if (cb.equals(normCallback)) {
	    // cb is reused to hold the argument, which is compared with null treated as equal only to
	    // null.
	    cb = getArgument();
	    if (cb == null) {
		return (argument == null);
	    } else {
		return (cb.equals(argument));
	    }
	}
	return false;
    }

    /**
    * Sets this callback's argument.
    * @param x an object used as the callback argument.
    */
    public void setArgument(Object x) {argument=x;}
    /**
    * Sets this callback's callback object.
    * @param x the callback object.
    */
    public void setCb(Object x) {callback=x;}
    /**
    * Assigns this callback the priority.
    * @param x the callback priority.
    */
    public void setPriority(int x) { priority=x; if (list != null) list.sort();}


}
